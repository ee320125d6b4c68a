/*
 * Tests TagVideoActivity, which lists videos in two columns for whichever of the TAG,
 * CHALLENGE_INFO or THINK_TYPE extras it is started with. grid sets up wifi, consent and login,
 * then opens the screen with a single serializable extra. ids reads the video IDs from the
 * adapter's data, so each test can wait for the server's answer to fill the grid.
 */
package com.draralio.ace.main.home.tagVideo

import android.content.Intent
import com.draralio.ace.AppRule
import com.draralio.ace.await
import com.draralio.ace.utils.ArgumentKey
import com.draralio.common.entity.ThinkEntity
import com.draralio.net.entity.ChallengeListEntity
import com.draralio.net.entity.VideoListEntity
import com.draralio.stubserver.StubServer
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The two-column grid of a tag's, a challenge's or an idea's videos. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class TagVideoTest {
    @get:Rule val app = AppRule()

    private fun grid(extra: Pair<String, java.io.Serializable>): TagVideoActivity {
        app.wifi()
        app.consent()
        app.login()
        return app.open(Intent(app.app, TagVideoActivity::class.java).putExtra(extra.first, extra.second)).get() as TagVideoActivity
    }

    private fun ids(grid: TagVideoActivity) = grid.videoAdapter.data.orEmpty().map { (it as VideoListEntity.Item).videoID }

    @Test
    fun tagGridOpensTheTappedVideoInTheListPlayer() {
        // as the discover page and the video list open it
        val grid = grid(ArgumentKey.TAG.value to VideoListEntity.TagInfo("音乐"))
        await { ids(grid).size == 2 }
        assertEquals("音乐", grid.titleView.titleText.text.toString())
        // Play count of the second video, taken before it is opened from the grid.
        val plays = StubServer.state.video(ids(grid)[1])!!.plays
        grid.recycle.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // The tap starts the list player, which counts one play for that video.
        app.follow()
        await { StubServer.state.video(ids(grid)[1])!!.plays == plays + 1 }
    }

    @Test
    fun pullToRefreshStopsWhenNothingComes() {
        val grid = grid(ArgumentKey.TAG.value to VideoListEntity.TagInfo("没有视频"))
        // The refreshing flag is set by hand and onRefresh is called directly; a tag with no
        // videos must still stop the spinner.
        grid.swipeRefreshLayout.isRefreshing = true
        grid.presenter.onRefresh()
        await { !grid.swipeRefreshLayout.isRefreshing }
    }

    @Test
    fun challengeAndIdeaGridsListTheirVideos() {
        // nothing in the app opens these two: started with the extras the screen reads
        val challenge = grid(ArgumentKey.CHALLENGE_INFO.value to ChallengeListEntity.Item("ch3").apply { title = "鸡蛋立起来" })
        await { ids(challenge).toSet() == setOf("v7", "v8") }
        // Gives v2 a count under the idea key with type 1, the same type the idea screen is opened
        // with, so v2 is expected as its only video.
        StubServer.state.counts["idea|v2|1"] = 3
        // Opened directly instead of through grid, because wifi, consent and login are already set
        // up.
        val idea = app.open(Intent(app.app, TagVideoActivity::class.java)
                .putExtra(ArgumentKey.THINK_TYPE.value, ThinkEntity.Item().apply { type = 1; title = "想学" })).get() as TagVideoActivity
        await { ids(idea) == listOf("v2") }
        assertEquals("想学", idea.titleView.titleText.text.toString())
    }
}
