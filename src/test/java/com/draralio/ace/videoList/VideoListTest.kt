/*
 * Robolectric tests for VideoListActivity's playback and paging. One test opens the player on a
 * handed-over profile page and follows playback and play reports as the list is scrolled. The
 * other hands over a one-video page for each list type and checks that the next page comes from
 * that type's endpoint. It also checks a null list of the mask type, and a single VIDEO_ID that
 * continues with the hot feed saved to the local database.
 */
package com.draralio.ace.videoList

import android.os.Environment
import com.draralio.ace.AppRule
import com.draralio.ace.await
import com.draralio.ace.pass
import com.draralio.ace.utils.ArgumentKey
import com.draralio.ace.utils.ArgumentValue
import com.draralio.dblib.dao.getVideoByID
import com.draralio.net.entity.VideoListEntity
import com.draralio.player.PlayerState
import com.draralio.stubserver.StubServer
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class VideoListTest {
    @get:Rule val app = AppRule()

    /**
     * Gives the row's URL only while its player is in PLAY, otherwise an empty string, so endsWith
     * checks fail until playback has really started.
     */
    private fun VideoListActivity.playing() = row?.media?.takeIf { it.state == PlayerState.PLAY }?.nowUrl ?: ""
    /**
     * True once StubServer.events holds a video/videoplay entry for that id.
     */
    private fun reported(id: String) = StubServer.events.any { it.first == "video/videoplay" && it.second["videoid"] == id }

    /** Job 1: the profile grid opens the player at the tapped video, which plays and is reported; a swipe plays the next. */
    @Test
    fun playsTheTappedVideoThenTheOneSwipedTo() {
        app.consent()
        val me = app.login()
        app.wifi()
        val mine = page("user/videolist/v3", "user_id" to me.userID, "last_video_id" to "0")
        assertEquals(listOf("v8", "v7", "v1"), mine.data.items.map { it.videoID })
        // Position 1 of [v8, v7, v1] is v7, which must play first.
        val player = app.openPlayer(mine, ArgumentValue.VIDEO_TYPE_MINE, 1, ArgumentKey.USER_ENTITY.value to me)
        await { player.playing().endsWith("files/v7.mp4") }
        await { reported("v7") }
        // Scrolling to position 2 should switch playback to v1 and report it.
        player.recycleView.smoothScrollToPosition(2)
        await { player.playing().endsWith("files/v1.mp4") }
        await { reported("v1") }
    }

    private fun VideoListActivity.ids() = presenter.model.videoList.data.items.map { it.videoID }

    /** Hands over the endpoint's first video alone, opens the player on it and checks what it pages on with. */
    private fun pagesOn(type: ArgumentValue, path: String, vararg params: Pair<String, String>, extras: Array<Pair<String, Any?>> = arrayOf()) {
        val full = page(path, *params).data.items.map { it.videoID }
        // A second fetch, cut down to the first video and marked lastPage 0, so the player has to
        // page on for the rest.
        val handed = page(path, *params).apply { data.items.retainAll { it.videoID == full[0] }; data.lastPage = 0 }
        val player = app.openPlayer(handed, type, 0, *extras)
        // cursor lists ask for what follows their last video; paged lists for the handed-over page (1 here), then the next
        val paged = params.any { it.first == "pg" }
        // For a full list [a, b, c], paged types expect [a, a, b, c], since page 1 is fetched
        // again after the handed copy; cursor types expect [a, b, c].
        val expected = if (paged) listOf(full[0]) + full else full
        await { player.ids().size >= expected.size }
        // type.name in the message shows which list type failed.
        assertEquals(type.name, expected, player.ids())
        // After loading page 1 again, the paged list's counter has moved to 2.
        if (paged) assertEquals(type.name, 2, player.presenter.model.videoList.page)
        pass(300)
        // Closing each player lets the next pagesOn call start with a fresh screen.
        player.finish()
    }

    /** The next page comes from the list type's endpoint; a single VIDEO_ID is followed by the hot feed, kept as watch history. */
    @Test
    fun nextPageComesFromTheListTypesEndpoint() {
        app.consent()
        val me = app.login()
        val u = arrayOf<Pair<String, Any?>>(ArgumentKey.USER_ENTITY.value to me)
        pagesOn(ArgumentValue.VIDEO_TYPE_SAME, "feed/video/similar/v2", "audio_id" to "a2", "last_video_id" to "0")
        pagesOn(ArgumentValue.VIDEO_TYPE_FOLLOW, "user/other/video/updatelist/v3", "last_object_id" to "0")
        pagesOn(ArgumentValue.VIDEO_TYPE_MINE, "user/videolist/v3", "user_id" to me.userID, "last_video_id" to "0", extras = u)
        pagesOn(ArgumentValue.VIDEO_TYPE_LIKE, "user/video/likelist/v3", "user_id" to me.userID, "last_object_id" to "0", extras = u)
        pagesOn(ArgumentValue.VIDEO_TYPE_SEARCH, "search/video", "title" to "小", "order" to "2", "pg" to "1",
                extras = arrayOf(ArgumentKey.VIDEO_SEARCH_TITLE.value to "小"))
        pagesOn(ArgumentValue.VIDEO_TYPE_TAG, "tag/videolist/all", "tag_title" to "音乐", "order" to "2", "pg" to "1",
                extras = arrayOf(ArgumentKey.VIDEO_TAG.value to VideoListEntity.TagInfo("音乐")))
        pagesOn(ArgumentValue.VIDEO_TYPE_CHALLENGE, "challenge/videolist/v2", "challenge_id" to "ch3", "order" to "2", "pg" to "1")
        pagesOn(ArgumentValue.VIDEO_TYPE_SHOP, "poi/videolist", "region_id" to "p1", "order" to "1", "pg" to "1")
        // Handed a null list, the mask player fetches its first page itself.
        val mask = app.openPlayer(null, ArgumentValue.VIDEO_TYPE_MASK, 0)
        await { mask.ids() == page("mask/video/list", "last_video_id" to "0").data.items.map { it.videoID } }

        // Storage is mounted and given StatFs figures before the single video is opened.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 100, 100)
        val single = app.openVideo("v4")
        val hot = page("feed/video/hotest/v3", "last_video_id" to "0", "type" to "0").data.items.map { it.videoID }
        // The single video comes first, followed by the hot feed; only the set of hot ids is
        // compared, not their order.
        await { single.ids().size == 1 + hot.size }
        assertEquals("v4", single.ids().first())
        assertEquals(hot.toSet(), single.ids().drop(1).toSet())
        // Each hot video must be saved to the local database; runCatching treats a lookup that
        // throws as not yet saved.
        await { hot.all { id -> runCatching { app.app.getVideoByID(id).videoID == id }.getOrDefault(false) } }
    }
}
