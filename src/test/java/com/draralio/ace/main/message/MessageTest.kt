/*
 * Robolectric tests of the message tab, run against the StubServer's in-memory state. Each test
 * seeds that state, either by adding messages directly or through act, which runs a server route
 * as another user. It then reaches the message page through messagePage, taps views, and checks
 * two things: the Intent the app started, and what the server recorded (seen, read, follow,
 * similarOff). started pops the next started activity from the shadow application, so each call
 * uses up one intent, and the calls must follow the order in which the app started activities.
 * app.open turns such an intent into a live activity when that screen's views are needed.
 */
package com.draralio.ace.main.message

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.draralio.ace.AppRule
import com.draralio.ace.R
import com.draralio.ace.all
import com.draralio.ace.await
import com.draralio.ace.challenge.ChallengeActivity
import com.draralio.ace.click
import com.draralio.ace.common.WebActivity
import com.draralio.ace.findText
import com.draralio.ace.main.MainActivity
import com.draralio.ace.main.message.messageList.MessageListActivity
import com.draralio.ace.main.message.messageSetting.DiscoverHelperActivity
import com.draralio.ace.main.message.messageSetting.MessageSettingActivity
import com.draralio.ace.main.mine.mineActivity.MineActivity
import com.draralio.ace.pass
import com.draralio.ace.settle
import com.draralio.ace.utils.ArgumentKey
import com.draralio.ace.utils.ArgumentValue
import com.draralio.ace.videoList.VideoListActivity
import com.draralio.common.PreferenceKey
import com.draralio.common.get
import com.draralio.common.put
import com.draralio.net.entity.MessageCategoryEntity
import com.draralio.net.report.EventPage
import com.draralio.stubserver.Message
import com.draralio.stubserver.Req
import com.draralio.stubserver.StubServer
import com.draralio.stubserver.now
import com.draralio.stubserver.routes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Each test gets a fresh AppRule, and each reads StubServer.state only through the state getter.
 */
@RunWith(RobolectricTestRunner::class)
class MessageTest {
    @get:Rule val app = AppRule()
    /**
     * A getter, not a stored value, so every use reads whatever StubServer.state holds at that
     * moment.
     */
    private val state get() = StubServer.state

    /** Another user calls the server as the app would. */
    private fun act(user: String, path: String, vararg p: Pair<String, String>) = routes[path]!!(Req(mapOf(*p), emptyMap(), state.user(user), ""))

    /** The activity the app started last, checked by class; with its extras. */
    private fun started(c: Class<*>): Intent = shadowOf(app.app).nextStartedActivity!!.also { assertEquals(c.name, it.component!!.className) }
    /**
     * extras!! fails the test if the started intent carries no extras at all; the key is looked up
     * by its value string.
     */
    private fun Intent.extra(k: ArgumentKey) = extras!!.get(k.value)

    /** From the launcher, logged in as u2, to the message page (page 0 of the main pager). */
    private fun messagePage(): MessageFragment {
        // The order is consent, then launch, then login on the MainActivity that is already
        // running, then a tap on the message tab.
        app.consent()
        val main = app.launch() as MainActivity
        app.login()
        main.findViewById<View>(R.id.home_fragment_message)!!.performClick()
        // The fragment is looked up only once the pager has reached page 0.
        await { main.viewPager.currentItem == 0 }
        // single() fails if the fragment manager holds no MessageFragment or more than one.
        return main.supportFragmentManager.fragments.filterIsInstance<MessageFragment>().single()
    }
    /**
     * Only shown TextViews count, in the order all() yields them. A badge that is hidden drops out
     * of the list instead of reading "0", so after the like column is cleared the list loses its
     * "99+" entry.
     */
    private fun MessageFragment.counts() = headView!!.all().filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }.toList()
    /**
     * Taps a head column, requires the started intent to be for MessageListActivity, opens it and
     * returns the live list activity.
     */
    private fun list(page: MessageFragment, column: Int) = page.headView!!.findViewById<View>(column)!!.performClick().let {
        pass(100)
        app.open(started(MessageListActivity::class.java)).get() as MessageListActivity
    }

    /** Unread badges (99+ past 99) and totals, clearing a column's unread on tap, reloading on return; categories open the @ list (the mention shown) and the system list. */
    @Test
    fun messagePageCountsClearingAndCategories() {
        // u5 becomes a fan of u2, which gives the fans column its unread entry.
        act("u5", "user/other/like", "object_id" to "u2", "type" to "1")
        // u4 comments on v1 and mentions u2 in the stored @[id:name] form.
        act("u4", "comment/addcomment", "video_id" to "v1", "type" to "1", "content" to "好看 @[u2:小林]")
        // 100 unread likes to u2; any count past 99 is shown as "99+".
        repeat(100) { state.messages.add(Message("l$it", "u2", "like", "u3", now(), videoIds = listOf("v7"))) }
        val page = messagePage()
        await { page.counts() == listOf("99+", "赞 2", "1", "评论 3", "1", "粉丝 3") }

        // Tapping the like column starts the list but does not open it; only the intent and the
        // server-side clearing are checked.
        page.headView!!.findViewById<View>(R.id.message_fragment_head_like)!!.performClick()
        pass(100)
        assertEquals(ArgumentValue.MESSAGE_PAGE_LIKE, started(MessageListActivity::class.java).extra(ArgumentKey.MESSAGE_PAGE_TYPE))
        // The server marks the like column seen for u2 under the key "u2|1", after which its badge
        // is hidden.
        await { state.seen["u2|1"] != null }
        assertEquals(listOf("赞 2", "1", "评论 3", "1", "粉丝 3"), page.counts())

        // A new comment arrives while the page is already loaded, so only a reload can show it.
        act("u3", "comment/addcomment", "video_id" to "v7", "type" to "1", "content" to "厉害")
        page.view!!.findViewById<View>(R.id.title_view_rightImage)!!.performClick()
        pass(100)
        val main = page.activity as MainActivity
        // The title's right image moves the main pager to page 1.
        assertEquals(1, main.viewPager.currentItem)
        main.findViewById<View>(R.id.home_fragment_message)!!.performClick()
        // Coming back to the message tab reloads the counts: unread comments go from 1 to 2 and
        // the total from 3 to 4.
        await { page.counts() == listOf("赞 2", "2", "评论 4", "1", "粉丝 3") }

        click("@我的")
        // The @ category's intent must carry MESSAGE_PAGE_CALL before it is opened.
        app.open(started(MessageListActivity::class.java).also { assertEquals(ArgumentValue.MESSAGE_PAGE_CALL, it.extra(ArgumentKey.MESSAGE_PAGE_TYPE)) })
        // The stored mention @[u2:小林] is shown as "@小林".
        await { findText("好看 @小林") != null }
        click("Ace官方")
        val system = started(MessageListActivity::class.java)
        assertEquals(ArgumentValue.MESSAGE_PAGE_SYSTEM, system.extra(ArgumentKey.MESSAGE_PAGE_TYPE))
        // The system category hands over its whole MessageCategoryEntity.Data, and its sender must
        // be u1.
        assertEquals("u1", (system.extra(ArgumentKey.MESSAGE_PAGE_SYSTEM_CATEGORY) as MessageCategoryEntity.Data).sender!!.userID)
    }

    /** The fans list pages on as it scrolls; follow back; a row tap marks the message read and opens the fan's profile. */
    @Test
    fun fansListPagesFollowsBackAndMarksRead() {
        repeat(11) { state.messages.add(Message("f$it", "u2", "fans", "u3", 1700000000L + it)) }
        act("u5", "user/other/like", "object_id" to "u2", "type" to "1")
        val fans = list(messagePage(), R.id.message_fragment_head_fans)
        await { fans.messageAdapter.itemCount == 10 }

        // The first "关注" button found belongs to row 0, which the next lines show to be u5 (老王),
        // the latest fan.
        click("关注")
        await { state.follow.has("u2", "u5") }
        assertEquals("已关注", fans.recycle.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<Button>(R.id.message_list_follow)!!.text)
        click("老王")
        assertEquals("u5", started(MineActivity::class.java).extra(ArgumentKey.USER_ID))
        // The last message addressed to u2 is the one act added for u5's follow, and tapping the
        // row marks it read.
        await { state.read.has("u2", state.messages.last { it.to == "u2" }.id) }

        // Scrolling far past the end is what triggers loading the next page.
        fans.recycle.scrollBy(0, 5000)
        await { fans.messageAdapter.itemCount == 12 }
    }

    /** @user and #challenge links in a message's text; comment rows open the video; system links by type: web, challenge, video, user. */
    @Test
    fun textLinksAndSystemLinksRouteByType() {
        // One comment carries both an @ mention of u3 and a # challenge ch1; on screen they read
        // "@阿杰" and "#一起跳舞".
        act("u4", "comment/addcomment", "video_id" to "v1", "type" to "1", "content" to "好看 @[u3:阿杰] #[ch1:一起跳舞]")
        // Four system links, one of each kind: a web URL on the stub server, and the challenge,
        // video and user schemes.
        val links = listOf("活动" to "${StubServer.baseUrl}share/video/v4", "挑战" to "ace://challenge/ch2", "推荐" to "ace://video/v4", "官方" to "ace://user/u1")
        links.forEachIndexed { i, (title, link) ->
            state.messages.add(Message("s$i", "*", "system", "u1", 1700000600L + i, title, "看看", link, videoIds = listOf("v4")))
        }
        val page = messagePage()
        list(page, R.id.message_fragment_head_comment)
        await { findText("好看 @阿杰 #一起跳舞") != null }
        val text = findText("好看 @阿杰 #一起跳舞")!!
        // The indexes assume the @ span comes before the # span, matching their order in the text.
        val spans = (text.text as Spanned).getSpans(0, text.length(), ClickableSpan::class.java)
        spans[0].onClick(text)
        assertEquals("u3", started(MineActivity::class.java).extra(ArgumentKey.USER_ID))
        spans[1].onClick(text)
        assertEquals("ch1", started(ChallengeActivity::class.java).extra(ArgumentKey.CHALLENGE_ID))
        // A tap on the row text outside the spans opens the commented video, reported as
        // MESSAGE_COMMENT.
        click("好看 @阿杰 #一起跳舞")
        val video = started(VideoListActivity::class.java)
        assertEquals(listOf("v1", EventPage.MESSAGE_COMMENT.value), listOf(video.extra(ArgumentKey.VIDEO_ID), video.extra(ArgumentKey.REPORT_PAGE)))

        app.controllers.last().pause().stop()
        click("Ace官方")
        val system = app.open(started(MessageListActivity::class.java)).get() as MessageListActivity
        // The system list shows the challenge message's title with a leading "#".
        await { findText("#挑战") != null }
        click("#挑战")
        assertEquals("ch2", started(ChallengeActivity::class.java).extra(ArgumentKey.CHALLENGE_ID))
        click("推荐")
        assertEquals("v4", started(VideoListActivity::class.java).extra(ArgumentKey.VIDEO_ID))
        click("官方")
        assertEquals("u1", started(MineActivity::class.java).extra(ArgumentKey.USER_ID))
        // "活动" carries the oldest time of the four and is looked for only after this scroll.
        system.recycle.scrollBy(0, 5000)
        await { findText("活动") != null }
        click("活动")
        val web = started(WebActivity::class.java)
        // The web link opens WebActivity, with the message's link as URL and its title as TITLE.
        assertEquals(listOf(links[0].second, "活动"), listOf(web.extra(ArgumentKey.URL), web.extra(ArgumentKey.TITLE)))
        await { (0..3).all { state.read.has("u2", "s$it") } }
    }

    /** Same-feeling messages follow the categories on the message page: the row opens the video, the avatar the user. */
    @Test
    fun similarMessagesOnMessagePage() {
        // The notification text begins with a space, so the same text is used in every search
        // below.
        state.notify("u2", "similar", "u3", "用了和你相同的音乐", v = state.video("v2"))
        messagePage()
        await { findText(" 用了和你相同的音乐") != null }
        click(" 用了和你相同的音乐")
        val video = started(VideoListActivity::class.java)
        // Opening from the message page is reported as MESSAGE_PAGE, not MESSAGE_COMMENT.
        assertEquals(listOf("v2", EventPage.MESSAGE_PAGE.value), listOf(video.extra(ArgumentKey.VIDEO_ID), video.extra(ArgumentKey.REPORT_PAGE)))
        await { state.read.has("u2", state.messages.last().id) }
        var row: View = findText(" 用了和你相同的音乐")!!
        // Climbs from the text to the direct child of the RecyclerView, which is the row, so the
        // avatar is found within that row only.
        while (row.parent !is RecyclerView) row = row.parent as View
        row.findViewById<View>(R.id.message_list_avatar)!!.performClick()
        assertEquals("u3", started(MineActivity::class.java).extra(ArgumentKey.USER_ID))
    }

    /** Started directly: the switch shows the stored setting, then the server's; switching sends it and stores it; the help page opens. */
    @Test
    fun similarSwitchChecksAndSwitches() {
        // Locally the setting is on (0), while the server holds it off (1).
        app.app.put(PreferenceKey.SIMILAR_DISABLE, 0)
        state.user("u2")!!.similarOff = 1
        app.login()
        val setting = app.open(Intent(app.app, MessageSettingActivity::class.java)).get() as MessageSettingActivity
        // The default 0 cannot satisfy "== 1", so only a value written from the server passes.
        await { !setting.switch.isChecked && app.app.get(PreferenceKey.SIMILAR_DISABLE, 0) == 1 }
        settle() // the switch set from the server's value sends it back (as a tap would); its answer is stored before the tap's

        setting.switch.performClick()
        // Here the default is 1, so a missing key cannot satisfy "== 0"; both the server and the
        // preference must read 0.
        await { state.user("u2")!!.similarOff == 0 && app.app.get(PreferenceKey.SIMILAR_DISABLE, 1) == 0 }
        assertTrue(setting.switch.isChecked)

        setting.findViewById<View>(R.id.title_view_rightImage)!!.performClick()
        pass(100)
        app.open(started(DiscoverHelperActivity::class.java))
        // The help page is found by a line of its text.
        assertFalse(findText("有同感，不孤单") == null)
    }
}
