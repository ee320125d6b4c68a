/*
 * Tests the music detail page when it is opened with only an audio id, using the music device
 * setup and StubServer's state. It waits for three adapter items and checks the head view's title.
 * It then taps the first video row, the collect icon and the bubble in turn, reading each outcome
 * from a started intent or the server's collect state.
 */
package com.draralio.ace.sameStyle

import android.content.Intent
import android.widget.TextView
import com.draralio.ace.AppRule
import com.draralio.ace.R
import com.draralio.ace.await
import com.draralio.ace.buildVideo.DraftInfo
import com.draralio.ace.buildVideo.record.RecordActivity
import com.draralio.ace.selectMusic.musicDevice
import com.draralio.ace.utils.ArgumentKey
import com.draralio.ace.videoList.VideoListActivity
import com.draralio.stubserver.StubServer.state
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SameStyleTest {
    @get:Rule val app = AppRule()

    /** Opened as a video's music opens it (VideoListPresenter: the audio id only). */
    @Test
    fun musicInfoAndItsVideosShowAVideoPlaysCollectAndShootWithTheMusic() {
        app.musicDevice()
        val a = app.open(Intent(app.app, SameStyleActivity::class.java).putExtra(ArgumentKey.AUDIO_ID.value, "a1")).get() as SameStyleActivity
        // Three items in the adapter; position 1 opens the player at index 0, so the video rows
        // start one position after the first item.
        await { a.recycleView.adapter!!.itemCount == 3 }
        assertEquals("微风乐队-夏日微风", a.headView.findViewById<TextView>(R.id.same_item_head_music_name)!!.text.toString())

        await { a.recycleView.findViewHolderForAdapterPosition(1) != null }
        a.recycleView.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // Read without waiting, because the row's click starts the player straight away.
        val player = shadowOf(app.app).nextStartedActivity
        assertEquals(VideoListActivity::class.java.name, player.component!!.className)
        assertEquals(0, player.getIntExtra(ArgumentKey.VIDEO_SELECT_POSITION.value, -1))

        a.collectionImage.performClick()
        // The collect request completes asynchronously, so the server's collect state for u2 and
        // a1 is polled.
        await { state.collect.has("u2", "a1") }

        a.bubbleView.performClick()
        await { shadowOf(app.app).peekNextStartedActivity() != null }
        val record = shadowOf(app.app).nextStartedActivity
        assertEquals(RecordActivity::class.java.name, record.component!!.className)
        val music = (record.getSerializableExtra(ArgumentKey.DRAFT.value) as DraftInfo).musicInfo
        // Contents are compared, so the draft may point at any local copy as long as it matches
        // a1.mp3 in the server directory.
        assertEquals(File(state.dir, "a1.mp3").readText(), File(music.musicPath).readText())
    }
}
