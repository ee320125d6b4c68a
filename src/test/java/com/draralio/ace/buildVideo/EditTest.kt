/*
 * Drives the video editing flow on the device set up by VideoDevice. It covers picking and
 * trimming a gallery video, editing it, going back to recording, and previewing a draft from the
 * publish screen. Intents are peeked when the caller still needs follow() into the activity, and
 * taken with started(), which consumes them, when the test only inspects them. draft() reaches the
 * editor's DraftInfo through its lazily built presenter.
 */
package com.draralio.ace.buildVideo

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_UP
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import com.draralio.ace.AppRule
import com.draralio.ace.R
import com.draralio.ace.all
import com.draralio.ace.await
import com.draralio.ace.buildVideo.edit.EditVideoActivity
import com.draralio.ace.buildVideo.localVideo.LocalEditActivity
import com.draralio.ace.buildVideo.record.RecordActivity
import com.draralio.ace.buildVideo.record.local.LocalVideoFragment
import com.draralio.ace.buildVideo.release.PreviewActivity
import com.draralio.ace.buildVideo.release.ReleaseVideoActivity
import com.draralio.ace.click
import com.draralio.ace.pass
import com.draralio.ace.utils.ArgumentKey
import com.draralio.ace.utils.ArgumentValue
import com.draralio.ace.widget.AudioWaveView
import com.draralio.ace.windows
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.EventType
import com.draralio.common.utils.audioRecordPath
import com.google.gson.Gson
import com.meicam.sdk.NvsAudioTrack
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EditTest {
    @get:Rule val app = AppRule()

    @Before fun device() = VideoDevice.setUp()

    private fun started() = shadowOf(app.app).nextStartedActivity
    private fun RecyclerView.tapItem(position: Int) {
        // measure(0, 0) passes UNSPECIFIED specs, and the layout over 1080×1920 creates the item
        // views, so getChildAt finds the row to tap.
        measure(0, 0)
        layout(0, 0, 1080, 1920)
        getChildAt(position).performClick()
        pass(50)
    }
    /**
     * A property declared by lazy keeps a Lazy in a field named presenter$delegate; its value is
     * the presenter the activity uses.
     */
    private fun EditVideoActivity.draft() = ReflectionHelpers.getField<Any>(this, "presenter\$delegate")
            .let { (it as Lazy<*>).value as com.draralio.ace.buildVideo.edit.EditVideoPresenter }.editVideoModel.draftInfo

    /** "上传" on the recording screen lists the gallery's videos of 6 s or more; the trimmed pick goes to the editor. */
    private fun localEditor(): Intent {
        val beach = VideoDevice.media("beach.mp4", 8000)
        // Of the two gallery videos only beach.mp4 reaches 6 s, so the picker below lists exactly
        // one item.
        VideoDevice.gallery(beach to 8000, VideoDevice.media("short.mp4", 3000) to 3000)
        val rec = app.recordScreen()
        click("上传")
        val picker = rec.supportFragmentManager.fragments.single() as LocalVideoFragment
        pass(600) // the list loads again when the enter animation (300 ms) ends
        await { picker.recycleView.adapter!!.itemCount == 1 }
        picker.recycleView.tapItem(0)
        val trim = app.follow() as LocalEditActivity
        // Picking closes the picker fragment inside the recording screen.
        assertTrue(rec.supportFragmentManager.fragments.isEmpty())
        // The range is in microseconds: 1 000 000 to 7 000 000 becomes trimIn 1000 and trimOut
        // 7000 in ms, as the first test asserts.
        trim.videoCutView.rangeChange!!(1_000_000L, 7_000_000L)
        trim.findViewById<View>(R.id.record_next)!!.performClick()
        pass(50)
        // Peeked, not consumed, so callers can still follow() into the editor.
        return shadowOf(app.app).peekNextStartedActivity()
    }

    @Test
    fun localVideoIsPickedTrimmedThenEdited() {
        val draft = localEditor().getSerializableExtra(ArgumentKey.DRAFT.value) as DraftInfo
        assertEquals(1, draft.isLocal)
        val clip = draft.videoInfoList.single()
        assertEquals(listOf("beach.mp4", 1000L, 7000L), listOf(File(clip.videoPath).name, clip.trimIn, clip.trimOut))
    }

    /** Volume, a voice-over with its wave data saved, a cover, music picked and cut, then next makes cover and GIF and opens publish. */
    @Test
    fun editorVolumeVoiceCoverMusicThenPublish() {
        localEditor()
        val edit = app.follow() as EditVideoActivity
        click("音量")
        val volume = windows().first().all()
        (volume.first { it.id == R.id.edit_volume_seek_original } as SeekBar).progress = 15
        pass(50)
        volume.filterIsInstance<ImageView>().first { shadowOf(it.drawable).createdFromResId == R.mipmap.icon_ok_gray }.performClick()
        pass(50)
        // SeekBar progress 15 is stored as 1.5f, a tenth of the progress.
        assertEquals(1.5f, edit.draft().originalVolume)

        click("录音")
        val record = edit.audioRecordView.all().first { it.id == R.id.edit_audio_record }
        // One down/up pair starts the voice-over and the next pair, 4 s later, stops it.
        VideoDevice.touch(record, ACTION_DOWN, ACTION_UP)
        pass(4000)
        VideoDevice.touch(record, ACTION_DOWN, ACTION_UP)
        edit.audioRecordView.all().first { it.id == R.id.edit_audio_ok }.performClick()
        // The wave data file is named after the draft's ID inside audioRecordPath.
        val data = File(audioRecordPath, edit.draft().draftID + ".json")
        await { data.exists() && edit.draft().audioInfo.dataPath == data.path }

        click("选封面")
        edit.coverView.all().first { it.id == R.id.edit_video_cover_ok }.performClick()
        pass(50)
        assertEquals(View.GONE, edit.coverView.visibility)

        click("选音乐")
        assertEquals(ArgumentValue.EDIT, started().getSerializableExtra(ArgumentKey.FRAGMENT_SELECT_MUSIC_FROM.value))
        val song = VideoDevice.media("song.mp3", 12000)
        EventBus.getDefault().post(EventMessage(EventType.MUSIC_BACK_EDIT, MusicInfo("海风", "a1", song.path)))
        // The music end comes out as 6000 ms, the trimmed clip's length (7000 − 1000), not the
        // song's 12 000.
        await { edit.draft().musicInfo.musicPath to edit.draft().musicInfo.end == song.path to 6000L }
        click("剪音乐")
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        ShadowDialog.getLatestDialog().dismiss()
        pass(50)

        click(edit.getString(R.string.record_next))
        await { shadowOf(app.app).peekNextStartedActivity() != null }
        val release = started()
        assertEquals(ReleaseVideoActivity::class.java.name, release.component!!.className)
        val draft = release.getSerializableExtra(ArgumentKey.DRAFT.value) as DraftInfo
        // length() > 3 makes sure the GIF file holds at least the three bytes read next, which
        // must be the ASCII signature GIF that starts every GIF file.
        await { File(draft.coverPath).length() > 0 && File(draft.dynamicCover).length() > 3 }
        assertEquals("GIF", String(File(draft.dynamicCover).readBytes(), 0, 3, Charsets.US_ASCII))
    }

    /** Back from the editor of a recorded draft opens the recording screen again with that draft. */
    @Test
    fun backFromTheEditorReturnsToRecording() {
        val rec = app.recordScreen()
        VideoDevice.touch(rec.recordView, ACTION_DOWN, ACTION_UP)
        // 7 s of recording between the two taps gives the draft a clip to edit.
        pass(7000)
        VideoDevice.touch(rec.recordView, ACTION_DOWN, ACTION_UP)
        rec.nextImage.performClick()
        pass(50)
        val edit = app.follow() as EditVideoActivity
        edit.onBackPressed()
        pass(50)
        val back = started()
        assertEquals(RecordActivity::class.java.name, back.component!!.className)
        // The same draft returns to recording, matched by draftID.
        assertEquals(rec.presenter.recordModel.draftInfo.draftID, (back.getSerializableExtra(ArgumentKey.DRAFT.value) as DraftInfo).draftID)
        assertTrue(edit.isFinishing)
    }

    /** The publish screen's cover opens the preview, which plays the draft with its voice-over and story audio. */
    @Test
    fun previewPlaysTheDraftWithVoiceAndStoryAudio() {
        app.consent()
        app.launch()
        val voice = VideoDevice.media("voice.mp3", 2000)
        val storyVoice = VideoDevice.media("story.mp3", 2000)
        val draft = DraftInfo().apply {
            videoInfoList = mutableListOf(VideoInfo(8000, VideoDevice.media("beach.mp4", 8000).path, isLocal = true))
            // voice.json maps one voice file to its wave lines and story.json lists one story
            // clip, so the preview's audio track should end with two clips.
            audioInfo = AudioInfo(File(app.app.filesDir, "voice.json").apply { writeText(Gson().toJson(mapOf(voice.path to listOf(AudioWaveView.LineData(0f, 1f, 1_000_000))))) }.path,
                    File(app.app.filesDir, "story.json").apply { writeText(Gson().toJson(listOf(StoryAudioItem(2_000_000, storyVoice.path)))) }.path)
        }
        val release = app.open(Intent(app.app, ReleaseVideoActivity::class.java).putExtra(ArgumentKey.ACTIVITY_RELEASE_FROM.value, ArgumentValue.EDIT.name)
                .putExtra(ArgumentKey.DRAFT.value, draft)).get() as ReleaseVideoActivity
        release.coverImage.performClick()
        pass(50)
        val preview = app.follow() as PreviewActivity
        await { ReflectionHelpers.getField<NvsAudioTrack>(preview, "audioTrack").clipCount == 2 }
        assertEquals(View.GONE, preview.coverImage.visibility)
    }
}
