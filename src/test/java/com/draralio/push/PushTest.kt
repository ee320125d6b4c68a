package com.draralio.push

import android.content.Intent
import com.draralio.ace.AppRule
import com.draralio.ace.await
import com.draralio.ace.pass
import com.draralio.stubserver.StubServer
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    @get:Rule val app = AppRule()

    /** link → the action started and its extra ("" when none). */
    private val routes = listOf(
            "https://page.invalid/event" to ("com.draralio.ace.common.WebActivity" to "URL=https://page.invalid/event"),
            "ace://video/v9" to ("com.draralio.ace.videoList.VideoListActivity" to "VIDEO_ID=v9"),
            "ace://user/u3" to ("com.draralio.ace.main.mine.mineActivity.MineActivity" to "USER_ID=u3"),
            "ace://challenge/c1" to ("com.draralio.ace.challenge.ChallengeActivity" to "CHALLENGE_ID=c1"),
            "ace://message/similar_user" to ("com.draralio.ace.main.MainActivity" to "FRAGMENT=FRAGMENT_MESSAGE"),
            "ace://elsewhere/1" to ("com.draralio.ace.main.MainActivity" to ""))

    /**
     * The payload is a JSON object with a single "link" field. The extras key differs by SDK
     * ("extra" for Xiaomi, "extraMap" for Alibaba), and setPackage limits the broadcast to this
     * app.
     */
    private fun broadcast(action: String, extras: String, link: String) =
            app.app.sendBroadcast(Intent(action).setPackage(app.app.packageName).putExtra(extras, """{"link":"$link"}"""))

    /**
     * A clicked notification of either push service, and the popup the system notification opens, route the link
     * the same way, to registered actions (unresolved starts throw here); a video's arrival and click are reported.
     */
    @Test
    fun notificationsRouteTheirLink() {
        app.consent()
        shadowOf(app.app).checkActivities(true)
        for ((link, route) in routes) {
            val opened = mutableListOf<Intent>()
            broadcast("com.xiaomi.mipush.sdk.NOTIFICATION_CLICKED", "extra", link)
            broadcast("com.alibaba.sdk.android.push.NOTIFICATION_CLICKED_WITH_NO_ACTION", "extraMap", link)
            pass(100)
            // The two broadcasts should have started two activities, read back in order. If one
            // started none, nextStartedActivity gives null and reading its action below throws.
            opened += listOf(shadowOf(app.app).nextStartedActivity, shadowOf(app.app).nextStartedActivity)
            app.open(Intent(app.app, AliPushActivity::class.java).putExtra("extraMap", """{"link":"$link"}"""))
            opened += shadowOf(app.app).nextStartedActivity
            for (intent in opened) {
                // The link is the assertion message, so a failure names the route that broke.
                assertEquals(link, route.first, intent.action)
                // Padding with "" keeps two parts even for an empty route: "VIDEO_ID=v9" gives
                // ("VIDEO_ID", "v9"), while "" gives ("", ""), which skips the extra check.
                // take(2) would drop anything after a second "=".
                val (key, value) = route.second.split("=").plus("").take(2)
                if (key.isNotEmpty()) assertEquals(link, value, intent.getStringExtra(key))
            }
        }
        // A clicked notice that carries no extras opens the main screen.
        app.app.sendBroadcast(Intent("com.alibaba.sdk.android.push.NOTIFICATION_CLICKED_WITH_NO_ACTION").setPackage(app.app.packageName))
        pass(100)
        // The Alibaba click broadcast here has no "extraMap", so the receiver gets "" for it.
        assertEquals("com.draralio.ace.main.MainActivity", shadowOf(app.app).nextStartedActivity.action)
        broadcast("com.xiaomi.mipush.sdk.NOTIFICATION_ARRIVED", "extra", "ace://video/v9")
        broadcast("com.alibaba.sdk.android.push.NOTIFICATION", "extraMap", "ace://video/v9")
        await { StubServer.events.count { it.first == "event/ugcaction" } == 5 }
        // Sorting makes the check independent of the order in which the server received the
        // reports.
        assertEquals(listOf("push_click:v9", "push_click:v9", "push_click:v9", "push_receive:v9", "push_receive:v9"),
                StubServer.events.filter { it.first == "event/ugcaction" }.map { "${it.second["action"]}:${it.second["param1"]}" }.sorted())
    }
}
