/*
 * Tests the feed of followed users' videos on a fixed 360 by 640 dp screen, so the rows lay out
 * the same on every run. It waits for the list and the strip of followed users and checks that the
 * server counts a play for v5. It then likes and shares from the row at adapter position 1.
 */
package com.draralio.ace.main.follow

import android.content.Intent
import android.view.View
import com.draralio.ace.AppRule
import com.draralio.ace.R
import com.draralio.ace.await
import com.draralio.ace.base.BaseActivity
import com.draralio.ace.click
import com.draralio.ace.pass
import com.draralio.stubserver.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The feed of followed users' videos; nothing in the app starts MyFollowActivity, so it is started directly. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class FollowFeedTest {
    @get:Rule val app = AppRule()

    @Test
    fun followFeedPlaysTheCentredVideoLikesAndShares() {
        app.wifi()
        app.consent()
        app.login()
        val plays = StubServer.state.video("v5")!!.plays
        val activity = app.open(Intent(app.app, MyFollowActivity::class.java)).get() as BaseActivity
        val feed = activity.supportFragmentManager.fragments.filterIsInstance<FollowFragment>().single()
        // 小林 follows 阿杰 and Momo: their four videos, newest first, under a strip of the two users
        await { feed.recycleView.adapter!!.itemCount == 6 && feed.headView.userAdapter.itemCount == 2 }
        // Once the video in view starts, v5 gets exactly one more play on the server.
        await { StubServer.state.video("v5")!!.plays == plays + 1 }

        val row = feed.recycleView.findViewHolderForAdapterPosition(1)!!.itemView
        row.findViewById<View>(R.id.shop_item_like_image)!!.performClick()
        // u2 likes v5 in the seed, so the click removes the like.
        await { !StubServer.state.like.has("u2", "v5") }
        row.findViewById<View>(R.id.shop_item_share_image)!!.performClick()
        await { feed.shareDialog.isShowing }
        click("微信")
        pass(500)
        // Picking a platform in the dialog ends with a success toast, and the shared link points
        // at v5.
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast())
        assertTrue(feed.shareDialog.entity!!.shareUrl.endsWith("share/video/v5"))
    }
}
