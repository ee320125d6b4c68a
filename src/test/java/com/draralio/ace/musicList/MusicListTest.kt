/*
 * Tests the genre music list with Robolectric. It opens MusicListActivity with a genre, a source
 * tab, a draft id and challenge info, and waits for the first two rows before working on row 0.
 * Tapping that row expands it and starts a preview, which the test checks through the show and
 * buffer events StubServer records. Collect, more and confirm-use then act on the same row; the
 * more and confirm-use actions are read back as started intents. All controllers are closed and
 * the looper settled before the report pool is checked, so reports returned at teardown are
 * counted.
 */
package com.draralio.ace.musicList

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.draralio.ace.AppRule
import com.draralio.ace.R
import com.draralio.ace.await
import com.draralio.ace.buildVideo.DraftInfo
import com.draralio.ace.buildVideo.record.RecordActivity
import com.draralio.ace.sameStyle.SameStyleActivity
import com.draralio.ace.selectMusic.musicDevice
import com.draralio.ace.settle
import com.draralio.ace.utils.ArgumentKey
import com.draralio.ace.utils.ArgumentValue
import com.draralio.net.entity.AudioEntity
import com.draralio.net.entity.ChallengeInfoEntity
import com.draralio.net.entity.MusicGenreEntity
import com.draralio.net.report.EventPool
import com.draralio.stubserver.StubServer
import com.draralio.stubserver.StubServer.state
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MusicListTest {
    @get:Rule val app = AppRule()

    /** Nothing starts the genre list: it is opened with the extras the picker's genre header hands over, from the home tab. */
    @Test
    fun genreSongsPreviewCollectOpenTheSameMusicPageAndRecordWithTheDownload() {
        // Called before the activity opens, so whatever it prepares is in place when the list
        // first loads.
        app.musicDevice()
        val genre = MusicGenreEntity().apply { genreID = "g1"; genreName = "流行" }
        val a = app.open(Intent(app.app, MusicListActivity::class.java).putExtra(ArgumentKey.MUSIC_LIST_DATA.value, genre)
                .putExtra(ArgumentKey.FRAGMENT_SELECT_MUSIC_FROM.value, ArgumentValue.MAIN)
                .putExtra(ArgumentKey.DRAFT_ID.value, "d1").putExtra(ArgumentKey.CHALLENGE_INFO.value, ChallengeInfoEntity())).get() as MusicListActivity
        // Returns null until position i has been laid out, so each caller waits on it or asserts
        // it before dereferencing.
        fun row(i: Int) = a.recycleView.findViewHolderForAdapterPosition(i)?.itemView
        // Android tells a shown window it is visible (rows report being seen only then); Robolectric leaves that to the test
        ReflectionHelpers.callInstanceMethod<Any>(ReflectionHelpers.callInstanceMethod<Any>(a.window.decorView, "getViewRootImpl"),
                "dispatchAppVisibility", ReflectionHelpers.ClassParameter.from(Boolean::class.javaPrimitiveType, true))
        // A non-null row 1 means at least two rows are bound, which the title assertion on
        // positions 0 and 1 needs.
        await { row(1) != null }
        assertEquals(listOf("夏日微风", "青石巷"), (0..1).map { row(it)!!.findViewById<TextView>(R.id.music_recycle_item_name)!!.text.toString() })

        row(0)!!.performClick()
        await { row(0)?.findViewById<View>(R.id.music_recycle_confirm_use)?.isShown == true }
        // The rows shown and the preview's buffering are reported
        await { StubServer.events.any { it.first == "audio/audioshow" && it.second["audioid"] == "a3" } }
        // Buffer "0" for a1 ties the preview to the row just clicked.
        await { StubServer.events.any { it.first == "audio/audiobuffer" && it.second["audioid"] == "a1" && it.second["buffer"] == "0" } }
        row(0)!!.findViewById<View>(R.id.music_recycle_item_collect)!!.performClick()
        // Polls StubServer's collect state for user u2 and audio a1, because the collect request
        // completes asynchronously.
        await { state.collect.has("u2", "a1") }

        row(0)!!.findViewById<View>(R.id.music_recycle_item_more)!!.performClick()
        // nextStartedActivity removes the intent from the queue, so the confirm-use step below
        // waits for a fresh intent instead of reading this one again.
        val same = shadowOf(app.app).nextStartedActivity
        assertEquals(SameStyleActivity::class.java.name, same.component!!.className)
        assertEquals("a1", (same.getSerializableExtra(ArgumentKey.AUDIO_ENTITY.value) as AudioEntity).audioID)

        row(0)!!.findViewById<View>(R.id.music_recycle_confirm_use)!!.performClick()
        // Confirm-use starts the record screen only after asynchronous work, so the test waits for
        // the intent before taking it.
        await { shadowOf(app.app).peekNextStartedActivity() != null }
        val record = shadowOf(app.app).nextStartedActivity
        assertEquals(RecordActivity::class.java.name, record.component!!.className)
        val music = (record.getSerializableExtra(ArgumentKey.DRAFT.value) as DraftInfo).musicInfo
        assertEquals("a1", music.musicID)
        // File contents are compared rather than paths, so any local copy passes as long as it
        // holds the same text as a1.mp3 in the server directory.
        assertEquals(File(state.dir, "a1.mp3").readText(), File(music.musicPath).readText())
        // Closing every controller runs the activities' ending lifecycle, and settle() lets queued
        // work finish before the pool is inspected.
        app.controllers.forEach { it.close() }
        settle()
        // each report went back to the pool once: one handed out twice would carry two events' data
        assertEquals(EventPool.reportQueue.size, EventPool.reportQueue.distinct().size)
    }
}
