/*
 * Checks the main screen's tab bar, double back exit, deep links and pushes, upload progress and
 * the unread badge against the stub server. Tests store consent, launch through the splash and
 * read the activities and services the app starts through the shadow application. Where a test
 * needs other answers it adds server state or wraps a route in StubServer's routes map before the
 * screen asks. After each tap pass(100) runs the looper so handlers and posted work finish before
 * checks.
 */
package com.draralio.ace

import android.content.Intent
import android.net.Uri
import android.view.View
import com.draralio.ace.buildVideo.DraftInfo
import com.draralio.ace.challenge.ChallengeActivity
import com.draralio.ace.login.LoginActivity
import com.draralio.ace.main.MainActivity
import com.draralio.ace.main.MainFragment
import com.draralio.ace.main.home.HomeFragment
import com.draralio.ace.main.home.tagVideo.TagVideoActivity
import com.draralio.ace.main.mine.mineActivity.MineActivity
import com.draralio.ace.main.mine.mineFragment.MineFragment
import com.draralio.ace.main.uploadVideo.UploadService
import com.draralio.ace.utils.ArgumentKey
import com.draralio.ace.utils.BroadcastAction
import com.draralio.ace.videoList.VideoListActivity
import com.draralio.common.PreferenceKey
import com.draralio.common.get
import com.draralio.net.entity.VideoListEntity
import com.draralio.net.report.EventPage
import com.draralio.stubserver.StubServer
import com.draralio.stubserver.Message
import com.draralio.stubserver.now
import com.draralio.stubserver.routes
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule val app = AppRule()

    private fun tabs(main: MainActivity) = main.supportFragmentManager.fragments.filterIsInstance<MainFragment>().single()
    /**
     * The listener sits on the icon's parent container, not on the icon.
     */
    private fun tap(tabIcon: View) {
        (tabIcon.parent as View).performClick()
        pass(100)
    }
    private fun started() = shadowOf(app.app).nextStartedActivity

    /** A guest tapping "me" or messages goes to login; logged in, "me" shows the profile; home tapped again reloads the feed. */
    @Test
    fun tabsCheckLoginAndHomeRetapRefreshes() {
        app.consent()
        val main = app.launch() as MainActivity
        val tabs = tabs(main)
        tap(tabs.mineContainer)
        assertEquals(LoginActivity::class.java.name, started().component!!.className)
        // A guest's tap on "me" opens login without switching: the selected tab stays 0.
        assertEquals(0, tabs.tabLayout.selectIndex)
        main.findViewById<View>(R.id.home_fragment_message)!!.performClick()
        pass(100)
        assertEquals(LoginActivity::class.java.name, started().component!!.className)

        app.login()
        tap(tabs.mineContainer)
        // Logged in, the same tap selects index 2, the "me" tab.
        assertEquals(2, tabs.tabLayout.selectIndex)
        assertTrue(tabs.childFragmentManager.fragments.single { it is MineFragment }.isVisible)
        // Entering the profile is reported with param1 set to the mine page's value.
        await { StubServer.events.any { it.first == "event/ugcaction" && it.second["param1"] == EventPage.MINE_PAGE.value } }
        tap(tabs.homeContainer)
        assertTrue(tabs.childFragmentManager.fragments.single { it is HomeFragment }.isVisible)
        // Titles are matched in the form state.plain(title) returns, which is the text the feed
        // rows show.
        await { StubServer.state.videos.any { findText(StubServer.state.plain(it.title)) != null } }
        val shown = StubServer.state.videos.first { findText(StubServer.state.plain(it.title)) != null }
        // Marked deleted, the video drops out of the server's next feed; tapping home again
        // reloads it, so its title disappears.
        shown.deleted = true
        tap(tabs.homeContainer)
        await { findText(StubServer.state.plain(shown.title)) == null }
    }

    /** Back once shows a hint; back again within 2 s reports system/exit and closes the main screen. */
    @Test
    fun doubleBackExits() {
        app.consent()
        val main = app.launch()
        // The first back only shows the hint; the screen keeps running.
        main.onBackPressed()
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
        // Exiting clears IS_FIRST, so it reads false instead of the default true.
        assertFalse(app.app.get(PreferenceKey.IS_FIRST, true))
        // usetm is the use time sent with system/exit, checked only to be non-negative.
        await { StubServer.events.any { it.first == "system/exit" && it.second["usetm"]!!.toLong() >= 0 } }
    }

    /** Links handed to the main screen open the user, video, challenge and tag screens; a message push opens the message page. */
    @Test
    fun linkAndPushJumps() {
        app.consent()
        val links = mapOf("user/u2" to Pair(MineActivity::class.java, ArgumentKey.USER_ID),
                "video/v1" to Pair(VideoListActivity::class.java, ArgumentKey.VIDEO_ID),
                "challenge/ch1" to Pair(ChallengeActivity::class.java, ArgumentKey.CHALLENGE_ID))
        // Each link starts a new main screen; the expected extra is the part after the slash, e.g.
        // "video/v1" gives "v1" under VIDEO_ID.
        links.forEach { (link, target) ->
            app.open(Intent(app.app, MainActivity::class.java).setData(Uri.parse("ace://$link")))
            val next = started()
            assertEquals(target.first.name, next.component!!.className)
            assertEquals(link.substringAfter('/'), next.getStringExtra(target.second.value))
        }
        // A tag link carries a name, not an id, and arrives as a TagInfo whose title is that name.
        app.open(Intent(app.app, MainActivity::class.java).setData(Uri.parse("ace://tag_video/舞蹈")))
        val tag = started()
        assertEquals(TagVideoActivity::class.java.name, tag.component!!.className)
        assertEquals("舞蹈", (tag.getSerializableExtra(ArgumentKey.TAG.value) as VideoListEntity.TagInfo).title)

        app.login()
        // A push clicked without its own action arrives as this broadcast; the link in extraMap
        // leads the app to start the main screen again.
        app.app.sendBroadcast(Intent("com.alibaba.sdk.android.push.NOTIFICATION_CLICKED_WITH_NO_ACTION")
                .putExtra("extraMap", """{"link":"ace://message/similar_user"}"""))
        pass(100)
        // The started main screen is built, and waits until page 0 shows.
        val main = app.follow() as MainActivity
        await { main.viewPager.currentItem == 0 }
    }

    /** A release hands the draft back to the main screen, which starts UploadService; its broadcasts show progress and the result. */
    @Test
    fun uploadProgressFromUploadServiceBroadcasts() {
        app.consent()
        val main = app.launch() as MainActivity
        val draft = DraftInfo().apply { coverPath = "/sdcard/cover.png" }
        // Delivered to the running main screen as a new intent, as a release hands the draft back.
        app.controllers.last().newIntent(Intent(app.app, MainActivity::class.java).putExtra(ArgumentKey.DRAFT.value, draft))
        val service = shadowOf(app.app).nextStartedService
        assertEquals(UploadService::class.java.name, service.component!!.className)
        assertEquals(draft.draftID, (service.getSerializableExtra(ArgumentKey.DRAFT.value) as DraftInfo).draftID)
        val upload = (tabs(main).childFragmentManager.fragments.single { it is HomeFragment } as HomeFragment).uploadView
        pass(100)
        assertEquals(View.VISIBLE, upload.visibility)

        // The progress broadcast's percent, 42 here, is copied to the upload view as is.
        main.sendBroadcast(Intent(BroadcastAction.ACTION_UPLOADING.name).putExtra(ArgumentKey.UPLOAD_PERCENT.value, 42))
        pass(100)
        assertEquals(42, upload.percent)
        main.sendBroadcast(Intent(BroadcastAction.ACTION_UPLOAD_SUCCESS.name).putExtra(ArgumentKey.UPLOAD_PERCENT_MESSAGE.value, "发布成功"))
        pass(100)
        assertEquals(View.GONE, upload.visibility)
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, main.uploadToShare.visibility)
    }

    /** On resume the tab bar's count asks the server for a logged-in user only: 99+ past 99, hidden once the messages are read. */
    @Test
    fun unreadCountShownOnResumeWhenLoggedIn() {
        // Counts the calls to user/unread/count while passing them on to the stub's own answer.
        val asked = AtomicInteger()
        val count = routes["user/unread/count"]!!
        routes["user/unread/count"] = { asked.incrementAndGet(); count(it) }
        app.consent()
        val main = app.launch() as MainActivity
        val badge = tabs(main).messageCount
        // Lets startup calls finish; a guest's resume asks nothing, so the count stays 0.
        settle()
        assertEquals(0, asked.get())
        // 100 unread messages for u2 exceed 99, so the badge shows "99+".
        repeat(100) { StubServer.state.messages.add(Message("m$it", "u2", "like", "u3", now())) }
        app.login()
        app.controllers.last().pause().resume()
        await { badge.isShown && badge.text == "99+" }

        main.findViewById<View>(R.id.home_fragment_message)!!.performClick()
        // Opening messages tells the server they were read; the test waits for that before the
        // next resume.
        await { StubServer.state.seen["u2|5"] != null }
        app.controllers.last().pause().resume()
        // With nothing unread, the resumed screen hides the badge.
        await { badge.visibility == View.GONE }
    }
}
