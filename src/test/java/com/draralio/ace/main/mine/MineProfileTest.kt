/*
 * Robolectric tests of the own "me" tab and of other users' MineActivity pages, run against
 * StubServer state after login. A page comes from one of two helpers: me, which taps the mine tab
 * of the main screen, or profile, which starts MineActivity with the given extras. Both return a
 * MineFragment only after loaded has seen a nickname and a stat retcode of "200", so assertions
 * never read an empty header. tap, tab and item click a view and then call pass(100). started pops
 * the next started activity, so its calls must follow the order in which activities were started.
 */
package com.draralio.ace.main.mine

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.draralio.ace.all
import com.draralio.ace.windows
import com.draralio.ace.draft.DraftActivity
import com.draralio.dblib.dao.insertOrUpdateDraft
import com.draralio.dblib.entity.DraftEntity
import com.draralio.ace.AppRule
import com.draralio.ace.R
import com.draralio.ace.await
import com.draralio.ace.click
import com.draralio.ace.findText
import com.draralio.ace.login.LoginActivity
import com.draralio.ace.main.MainActivity
import com.draralio.ace.main.MainFragment
import com.draralio.ace.main.mine.follow.FollowListActivity
import com.draralio.ace.main.mine.mineActivity.MineActivity
import com.draralio.ace.main.mine.mineFragment.MineFragment
import com.draralio.ace.pass
import com.draralio.ace.report.ReportActivity
import com.draralio.ace.utils.ArgumentKey
import com.draralio.ace.utils.ArgumentValue
import com.draralio.ace.videoList.VideoListActivity
import com.draralio.common.entity.UserEntity
import com.draralio.net.entity.UserInfoEntity
import com.draralio.net.rest.CommonRest
import com.draralio.stubserver.StubServer
import org.jetbrains.anko.internals.AnkoInternals
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.EventType
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Calendar

/** Jobs 1 to 6: the "me" tab, another user's page (MineActivity), fans/follows/blacklist, badges, the share card and the own page's menus. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")
class MineProfileTest {
    /**
     * Each test gets a fresh AppRule, and the server is read through a getter on every use.
     */
    @get:Rule val app = AppRule()

    private val server get() = StubServer.state
    /**
     * Pops the next started intent, or null if there is none; each started intent can be read
     * once.
     */
    private fun started() = shadowOf(app.app).nextStartedActivity

    /** The page once the user's info and counts have arrived. */
    private fun MineFragment.loaded() = also { f -> await { f.headView.nickName.text.isNotEmpty() && f.presenter.mineModel.stat.retcode == "200" } }
    /**
     * Finds the view in the fragment's own view, so ids in the header and body both work.
     */
    private fun MineFragment.tap(id: Int) = view!!.findViewById<View>(id)!!.performClick().also { pass(100) }
    /**
     * Tabs are addressed by their index among the tab container's children.
     */
    private fun MineFragment.tab(i: Int) = headView.tabLayout.tabContainer.getChildAt(i).performClick().also { pass(100) }
    private fun MineFragment.item(i: Int) {
        // The holder may not be bound yet, so the test waits for it before clicking.
        await { recycleView.findViewHolderForAdapterPosition(i + 1) != null }
        recycleView.findViewHolderForAdapterPosition(i + 1)!!.itemView.performClick()
        pass(100)
    }
    /** The follow button on the shown list row of this user. */
    private fun row(name: String) = findText(name)?.let { t -> generateSequence(t as View) { it.parent as? View }.mapNotNull { it.findViewById<Button>(R.id.follow_button) }.firstOrNull() }
    /**
     * The cast fails for any activity other than MineActivity, and single() fails unless there is
     * exactly one MineFragment.
     */
    private fun Activity.mine() = (this as MineActivity).supportFragmentManager.fragments.filterIsInstance<MineFragment>().single().loaded()

    /** The "me" tab of the main screen. */
    private fun me(): MineFragment {
        // The MineFragment sits inside MainFragment's child fragment manager, so it is looked up
        // there.
        val tabs = (app.launch() as MainActivity).supportFragmentManager.fragments.filterIsInstance<MainFragment>().single()
        (tabs.mineContainer.parent as View).performClick()
        pass(100)
        return tabs.childFragmentManager.fragments.filterIsInstance<MineFragment>().single().loaded()
    }

    /**
     * Each pair becomes an intent extra, and the page is returned only once loaded.
     */
    private fun profile(vararg extras: Pair<String, Any?>) =
            app.open(AnkoInternals.createIntent(app.app, MineActivity::class.java, arrayOf(*extras))).get().mine()

    @Test
    fun meTabShowsProfileTabsAndOpensAWork() {
        app.consent()
        app.login()
        val me = me()
        val head = me.headView
        // The age is the current year minus 1998, so the expected string follows the clock.
        assertEquals(listOf("小林", "爱跳舞", "北京", "${Calendar.getInstance().get(Calendar.YEAR) - 1998}"),
                listOf(head.nickName, head.signatureText, head.locationText, head.ageText).map { it.text.toString() })
        assertTrue(head.account.text.endsWith("xiaolin01"))
        assertEquals(listOf("2 被赞", "2 关注", "2 粉丝"), listOf(head.likeNumText, head.followNumText, head.fanNumText).map { it.text.toString() })
        assertEquals(View.VISIBLE, head.myViewContainer.visibility)
        // u2's works, newest first by created time; the page must list exactly these ids in this
        // order.
        val works = server.videos.filter { it.userId == "u2" }.sortedByDescending { it.created }.map { it.id }
        await { me.presenter.mineModel.videoList.data.items.map { it.videoID } == works }

        me.tab(1)
        assertEquals("喜欢 2", findText("喜欢 2")!!.text)
        // The liked ids must match the server's like list in the same order.
        await { me.presenter.mineModel.likeVideoList.data.items.map { it.videoID } == server.like.of("u2") && me.recycleView.adapter!!.itemCount == 3 }

        me.tab(0)
        // item(1) is the second work, at adapter position 2.
        me.item(1)
        val player = started()
        assertEquals(VideoListActivity::class.java.name, player.component!!.className)
        assertEquals(ArgumentValue.VIDEO_TYPE_MINE, player.getSerializableExtra(ArgumentKey.VIDEO_ENTITY_TYPE.value))
        // The selected position is the list index 1, not the adapter position.
        assertEquals(1, player.getIntExtra(ArgumentKey.VIDEO_SELECT_POSITION.value, -1))
        // The player receives the whole works list through the application's videoList.
        assertEquals(works, app.app.videoList!!.data.items.map { it.videoID })
    }

    /** Callers open MineActivity with USER_ID, USER_ENTITY or both; the own id shows the own toolbar, another's the follow/more one. */
    @Test
    fun everyCallersWayOpensTheRightPage() {
        app.consent()
        app.login()
        // Fetches u4's UserEntity from user/info/v1 and waits for the callback, so the USER_ENTITY
        // extra holds real server data.
        val momo = CommonRest.instance.run { var u: UserEntity? = null; getData<UserInfoEntity>("user/info/v1", mapOf("user_id" to "u4"), { u = it.data }); await { u != null }; u!! }
        // USER_ID alone, USER_ENTITY alone and both together must each show the same page for
        // another user.
        for (page in listOf(profile(ArgumentKey.USER_ID.value to "u4"), profile(ArgumentKey.USER_ENTITY.value to momo),
                profile(ArgumentKey.USER_ID.value to "u4", ArgumentKey.USER_ENTITY.value to momo))) {
            assertEquals("Momo", page.headView.nickName.text)
            assertEquals(View.GONE, page.headView.myViewContainer.visibility)
            assertEquals(View.VISIBLE, page.headView.otherViewContainer.visibility)
        }
        // u2 is the logged-in user, so its id gives the own toolbar.
        val own = profile(ArgumentKey.USER_ID.value to "u2")
        assertEquals(View.VISIBLE, own.headView.myViewContainer.visibility)
        assertEquals(View.GONE, own.headView.otherViewContainer.visibility)
    }

    @Test
    fun followUnfollowAndReportAnotherUser() {
        app.consent()
        app.login()
        val page = profile(ArgumentKey.USER_ID.value to "u5")
        val head = page.headView
        // u5 starts out not followed: the follow button shows and unfollow is hidden.
        assertEquals(View.VISIBLE, head.shareOrFollow.visibility)
        assertEquals(View.GONE, head.unFollow.visibility)
        page.tap(R.id.mine_head_share_follow)
        await { head.unFollow.visibility == View.VISIBLE }
        assertTrue(server.follow.has("u2", "u5"))
        assertEquals(View.GONE, head.shareOrFollow.visibility)
        // u5's fan count goes from 0 to 1 with this follow and back to 0 after the unfollow.
        assertEquals("1 粉丝", head.fanNumText.text.toString())

        page.tap(R.id.mine_head_share_follow_already)
        await { head.shareOrFollow.visibility == View.VISIBLE }
        assertFalse(server.follow.has("u2", "u5"))
        assertEquals("0 粉丝", head.fanNumText.text.toString())

        page.tap(R.id.mine_head_more_set)
        click("举报用户")
        val report = started()
        assertEquals(ReportActivity::class.java.name, report.component!!.className)
        // The report screen is told both the kind (REPORT_USER) and the id of the user reported.
        assertEquals(ArgumentValue.REPORT_USER, report.getSerializableExtra(ArgumentKey.REPORT.value))
        assertEquals("u5", report.getStringExtra(ArgumentKey.REPORT_ID.value))
    }

    /** Blocking from the more menu ends the follows both ways; a blocked user can't be followed until unblocked. */
    @Test
    fun blockedUserCanNotBeFollowedUntilUnblocked() {
        app.consent()
        app.login()
        val page = profile(ArgumentKey.USER_ID.value to "u4")
        val head = page.headView
        // u2 already follows u4 when the test starts.
        assertEquals(View.VISIBLE, head.unFollow.visibility)
        page.tap(R.id.mine_head_more_set)
        click("拉黑")
        click("OK")
        await { server.block.has("u2", "u4") && head.fanNumText.text.toString() == "1 粉丝" }
        // Blocking removes the follow in both directions.
        assertFalse(server.follow.has("u2", "u4") || server.follow.has("u4", "u2"))
        assertEquals(View.VISIBLE, head.shareOrFollow.visibility)

        // A follow tap while u4 is blocked changes nothing: the button stays and no follow is
        // recorded.
        page.tap(R.id.mine_head_share_follow)
        await { head.shareOrFollow.visibility == View.VISIBLE }
        assertFalse(server.follow.has("u2", "u4"))

        page.tap(R.id.mine_head_more_set)
        click("取消拉黑")
        await { !server.block.has("u2", "u4") }
        page.tap(R.id.mine_head_share_follow)
        // After unblocking, the same tap records the follow.
        await { server.follow.has("u2", "u4") }
    }

    /** A guest tapping follow on a profile is sent to login. */
    @Test
    fun guestFollowGoesToLogin() {
        app.consent()
        // The app is launched but never logged in.
        app.launch()
        val page = profile(ArgumentKey.USER_ID.value to "u4")
        page.tap(R.id.mine_head_share_follow)
        assertEquals(LoginActivity::class.java.name, started().component!!.className)
        assertFalse(server.follow.has("", "u4"))
    }

    /** Job 6: the own page's QR code, settings and personal info; another's avatar opens full screen. */
    @Test
    fun ownMenusAndFullScreenAvatar() {
        app.consent()
        app.login()
        val me = me()
        me.tap(R.id.mine_head_code)
        // Targets are compared by class name strings.
        assertEquals("com.draralio.ace.qrCode.QRCodeActivity", started().component!!.className)
        me.tap(R.id.mine_head_setting)
        assertEquals("com.draralio.ace.setting.SettingActivity", started().component!!.className)
        me.tap(R.id.mine_head)
        assertEquals("com.draralio.ace.personalInfo.PersonalInfoActivity", started().component!!.className)
        me.tap(R.id.mine_head_feedback)

        val other = profile(ArgumentKey.USER_ID.value to "u4")
        other.tap(R.id.mine_head)
        // On another user's page the avatar opens avatarDialog instead of starting an activity.
        assertTrue(other.avatarDialog.isShowing)
    }

    /** Job 1: a draft saved (the release screen's event) heads the works as the drafts cell (DraftActivity once storage is granted); a video under review with no draft shows as under review. */
    @Test
    fun draftsCellAndVideosUnderReview() {
        app.consent()
        app.login()
        // Long.MAX_VALUE keeps v1 under review for the whole test.
        server.videos.first { it.id == "v1" }.reviewUntil = Long.MAX_VALUE
        val me = me()
        val items = me.presenter.mineModel.videoList.data.items
        // Every work of u2 except v1 is shown as not under review.
        await { items.count { !it.isAudit } == server.videos.count { it.userId == "u2" } - 1 }
        pass(500)
        var saved = false
        // The draft is saved through the database helper, and the test waits for its callback
        // before posting the event.
        app.app.insertOrUpdateDraft(DraftEntity(videoDesc = "草稿一", createTime = 1)) { saved = true }
        await { saved }
        // Posts the same event the release screen sends, so the page reloads its drafts.
        EventBus.getDefault().post(EventMessage(EventType.UPDATE_DRAFTS_CHANGE))
        await { items.firstOrNull()?.isDraft == true && items.lastOrNull()?.isAudit == true }
        // The under-review entry at the end of the list does not carry v1's id.
        assertFalse(items.any { it.videoID == "v1" })
        // The permission is granted first, so tapping the drafts cell goes straight to
        // DraftActivity.
        shadowOf(app.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        me.item(0)
        await { shadowOf(app.app).peekNextStartedActivity() != null }
        val drafts = started()
        assertEquals(DraftActivity::class.java.name, drafts.component!!.className)
        // The drafts travel as a serializable list of DraftEntity.
        assertEquals(listOf("草稿一"), (drafts.getSerializableExtra(ArgumentKey.DRAFTS.value) as List<*>).map { (it as DraftEntity).videoDesc })
        me.item(items.size - 1)
        // Tapping the under-review entry only shows a toast.
        assertEquals("视频审核中", ShadowToast.getTextOfLatestToast())
    }

    /** Job 3: a fan not followed back follows back from the fans list and shows in the follows list; the blacklist (from settings) unblocks. */
    @Test
    fun fansFollowBackAndBlacklistUnblocks() {
        app.consent()
        // This login is u4, as the follow checks with "u4" below show.
        app.login("13800000004")
        // u4 blocks u3 so that the blacklist has an entry to unblock.
        server.block.set("u4", "u3", true)
        val me = me()
        me.tap(R.id.mine_head_num_fans)
        app.follow()
        await { row("老王") != null && row("小林") != null }
        // u2 (小林) is already followed back; u5 (老王) is not.
        assertEquals(listOf("已关注", "关注"), listOf(row("小林")!!.text, row("老王")!!.text))
        row("老王")!!.performClick()
        await { server.follow.has("u4", "u5") }
        assertEquals("已关注", row("老王")!!.text)
        me.tap(R.id.mine_head_num_follow)
        val follows = app.follow() as FollowListActivity
        assertEquals("我的关注", follows.titleView.titleText.text.toString())
        // After following u5 back, the follows list holds 2 users.
        await { follows.recycleView.adapter!!.itemCount == 2 }

        me.tap(R.id.mine_head_setting)
        app.follow().findViewById<View>(R.id.setting_black_list)!!.performClick()
        pass(100)
        app.follow()
        // The blacklist row for u3 (阿杰) offers "取消拉黑"; tapping it removes the block.
        await { row("阿杰")?.text == "取消拉黑" }
        row("阿杰")!!.performClick()
        await { !server.block.has("u4", "u3") }
    }

    /** Job 4: unlocked badges come first; a locked one opens its progress, an unlocked one is worn and the header shows it. */
    @Test
    fun badgesTabWearsAnUnlockedBadge() {
        app.consent()
        app.login()
        // Bumps one counter on the server before the page loads.
        server.inc("act|u2|1")
        val me = me()
        me.tab(2)
        val badges = me.presenter.mineModel.badgeListEntity.data
        // The page lists one entry more than the server's badges, and that extra entry's name is
        // empty.
        await { badges.size == server.badges.size + 1 }
        assertEquals(listOf("初次观看", ""), badges.take(2).map { it.name })
        // The tab label counts only unlocked badges: 1.
        assertEquals("徽章 1", me.headView.tabLayout.tabContainer.getChildAt(2).all().filterIsInstance<TextView>().first().text.toString())
        me.item(2)
        // A locked badge opens a window that shows its rarity.
        assertTrue(windows().first().all().any { (it as? TextView)?.text?.startsWith("徽章稀有度: ") == true })
        me.item(0)
        click("设定为称号")
        // Wearing badge b1 is stored on the server, and the header shows its name in parentheses.
        await { server.user("u2")!!.badge == "b1" && me.headView.badge.text == "(初次观看)" }
    }

    /** Job 5: the card waits for all-files access; the settings result reaches MineFragment, the poster is saved as a JPEG and a share is reported. */
    @Test
    fun shareCardAfterStorageAccess() {
        app.consent()
        app.login()
        val me = me()
        // The external dir must exist for the poster to be saved.
        ShadowEnvironment.addExternalDir("sdcard")
        val ops = shadowOf(app.app.getSystemService(AppOpsManager::class.java))
        // The op constant is read by reflection as a static int field.
        val op = AppOpsManager::class.java.getField("OP_MANAGE_EXTERNAL_STORAGE").getInt(null)
        // With access denied, tapping share offers "去设置" instead of showing the card.
        ops.setMode(op, app.app.applicationInfo.uid, app.app.packageName, AppOpsManager.MODE_ERRORED)
        me.tap(R.id.mine_head_share)
        click("去设置")
        val request = shadowOf(me.activity).nextStartedActivityForResult.intent
        // The request goes out through startActivityForResult from the fragment's activity.
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, request.action)
        // Access is allowed before the result is delivered, so the check that runs on return
        // passes.
        ops.setMode(op, app.app.applicationInfo.uid, app.app.packageName, AppOpsManager.MODE_ALLOWED)
        shadowOf(me.activity).receiveResult(request, Activity.RESULT_OK, null)
        assertTrue(me.shareDialog.isShowing)
        await { me.shareDialog.imagePath != null }
        // The poster must be a non-empty .jpg file on disk.
        assertTrue(me.shareDialog.imagePath!!.endsWith(".jpg") && File(me.shareDialog.imagePath!!).length() > 0)
        click("朋友圈")
        // Sharing to 朋友圈 is reported to the server once and confirmed with a toast.
        await { server.user("u2")!!.shares == 1 && ShadowToast.getTextOfLatestToast() == "分享成功" }
    }
}
