/*
 * Robolectric tests of the recording screen: three tests reach RecordActivity through recordScreen
 * (consent, launch, login, open the challenge link, join), and one checks that joining is refused.
 * The tests drive the screen with simulated touches, clicks on its Chinese labels and events on
 * the default EventBus. They then check the draft the presenter holds, the intent that starts the
 * editor, toasts and a saved preference. pass(ms) lets time and queued work advance between steps,
 * so a step's result is only checked after it.
 */
package com.draralio.ace.buildVideo

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.support.v7.app.AlertDialog
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_UP
import android.view.View
import android.widget.SeekBar
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import org.robolectric.util.ReflectionHelpers
import com.draralio.ace.AppRule
import com.draralio.ace.R
import com.draralio.ace.all
import com.draralio.ace.await
import com.draralio.ace.buildVideo.edit.EditVideoActivity
import com.draralio.ace.buildVideo.record.RecordActivity
import com.draralio.ace.click
import com.draralio.ace.main.MainActivity
import com.draralio.ace.pass
import com.draralio.ace.utils.ArgumentKey
import com.draralio.ace.utils.ArgumentValue
import com.draralio.ace.windows
import com.draralio.common.AppConfig
import com.draralio.common.PreferenceKey
import com.draralio.common.entity.InitConfig
import com.draralio.common.get
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.EventType
import com.draralio.stubserver.StubServer
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RecordTest {
    @get:Rule val app = AppRule()

    @Before fun device() = VideoDevice.setUp()
    /**
     * The negative-length test changes the server config, so the app's config is reset after each
     * test to keep it from reaching the next one.
     */
    @After fun config() { AppConfig.initConfig = InitConfig() }

    /**
     * Robolectric removes the intent it returns here, so each call yields the next started
     * activity, or null when none was started.
     */
    private fun started() = shadowOf(app.app).nextStartedActivity

    /**
     * The draft the presenter builds while shooting; the editor receives it as the DRAFT extra.
     */
    private fun RecordActivity.draft() = presenter.recordModel.draftInfo

    /** Tap and long-press segments at two speeds, camera flip, flash, beauty, delete the last one, "next" opens the editor. */
    @Test
    fun shootsSegmentsAndNextOpensTheEditor() {
        // The device reports a flash before the screen opens, and the later 闪光灯 click expects the
        // flash to turn on.
        shadowOf(app.app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true)
        val rec = app.recordScreen()
        assertEquals("ch1", rec.draft().challengeInfo.data.challengeID)
        // In tap mode one tap starts a clip and the next tap, 3000 ms later, ends it. That is why
        // clip 0 must last 2900..3100 ms, a margin that covers the 20 ms each touch step adds.
        VideoDevice.touch(rec.recordView, ACTION_DOWN, ACTION_UP)
        pass(3000)
        VideoDevice.touch(rec.recordView, ACTION_DOWN, ACTION_UP)
        // 极慢 sets speed 0.3 for the next clip, and 长按拍摄 makes a clip last only while the finger is
        // down.
        click("极慢")
        click("长按拍摄")
        VideoDevice.touch(rec.recordView, ACTION_DOWN)
        pass(4000)
        VideoDevice.touch(rec.recordView, ACTION_UP)
        val clips = rec.draft().videoInfoList
        assertEquals(listOf(1f, 0.3f), clips.map { it.speed })
        assertTrue(clips.all { File(it.videoPath).exists() } && clips[0].videoTime in 2900..3100)

        click("翻转")
        // The default of 1 makes a missing key fail, so the flip must have stored camera 0.
        assertEquals(0, app.app.get<Int>(PreferenceKey.CAMERA_INDEX, 1).toInt())
        click("闪光灯")
        assertTrue(rec.presenter.streamContext.isFlashOn)
        click("滤镜")
        click("美颜")
        (windows().flatMap { it.all().toList() }.first { it.id == R.id.record_beauty_seek_strength } as SeekBar).progress = 80
        pass(50)
        assertEquals(0.8, rec.draft().recordInfo.strength, 0.0)
        // Closing this dialog lets the delete confirmation below be the latest dialog.
        ShadowDialog.getLatestDialog().dismiss()

        // The path is kept before deletion, because the clip leaves the list and its file should
        // leave the disk.
        val last = File(clips[1].videoPath)
        rec.deleteImage.performClick()
        pass(50)
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        pass(100)
        // clips is the draft's own list captured earlier, so it shrinks from 2 to 1 once the
        // positive button confirms the delete.
        assertEquals(1, clips.size)
        // The file is removed later than the list entry, so the test waits for it.
        await { !last.exists() }

        VideoDevice.touch(rec.recordView, ACTION_DOWN)
        pass(4000)
        VideoDevice.touch(rec.recordView, ACTION_UP)
        rec.nextImage.performClick()
        pass(50)
        val edit = started()
        assertEquals(EditVideoActivity::class.java.name, edit.component!!.className)
        // The clip kept after the delete plus the one just held make 2.
        assertEquals(2, (edit.getSerializableExtra(ArgumentKey.DRAFT.value) as DraftInfo).videoInfoList.size)
    }

    /** Music picked in the picker comes back over EventBus: the take is capped at its length, and reaching it opens the editor. */
    @Test
    fun pickedMusicCapsTheTakeAndTheEndOpensTheEditor() {
        val rec = app.recordScreen()
        click("选音乐")
        assertEquals(ArgumentValue.RECORD, started().getSerializableExtra(ArgumentKey.FRAGMENT_SELECT_MUSIC_FROM.value))
        val song = VideoDevice.media("song.mp3", 8000)
        // The picker is not run; its result is posted as it would arrive, an 8000 ms song.
        EventBus.getDefault().post(EventMessage(EventType.MUSIC_BACK_RECORD, MusicInfo("海风", "a1", song.path)))
        pass(200)
        assertEquals("只能拍摄8秒的视频", ShadowToast.getTextOfLatestToast())
        // The progress bar's maximum becomes the song's length in ms.
        assertEquals(8000, rec.progressbar.max)
        VideoDevice.touch(rec.recordView, ACTION_DOWN, ACTION_UP)
        // 9000 ms passes the 8000 ms cap, so the screen stops and opens the editor with no 下一步
        // click.
        pass(9000)
        val edit = started()
        assertEquals(EditVideoActivity::class.java.name, edit.component!!.className)
        val music = (edit.getSerializableExtra(ArgumentKey.DRAFT.value) as DraftInfo).musicInfo
        assertEquals(song.path to 8000L, music.musicPath to music.end)
    }

    /** A negative maxRecordSec from the server's config: joining a challenge does not open the camera. */
    @Test
    fun negativeMaxRecordSecBlocksShooting() {
        StubServer.state.config.addProperty("max_record_sec", -1)
        app.consent()
        app.launch()
        app.login()
        app.open(Intent(app.app, MainActivity::class.java).setData(Uri.parse("ace://challenge/ch1")))
        val challenge = app.follow()
        pass(500)
        challenge.findViewById<View>(R.id.challenge_bubble_join)!!.performClick()
        pass(100)
        assertEquals("暂不支持拍摄", ShadowToast.getTextOfLatestToast())
        // Only the toast follows the join click; no activity is started.
        assertNull(started())
    }

    /** The filter panel lists 正常 and the 10 filters; a pick replaces the attached one and the icon follows; a reopened draft restores it, marked alone in the panel; 正常 removes it, from the draft too. */
    @Test
    fun filterPickReplacesTheAttachedOneAndTheDraftRestoresIt() {
        val rec = app.recordScreen()
        // Reads the stream context's private effect list by reflection and drops Beauty, leaving
        // only the attached filter.
        fun filters() = ReflectionHelpers.getField<List<Any>>(rec.presenter.streamContext, "captureFxs").map { ReflectionHelpers.getField<String>(it, "name") } - "Beauty"
        fun panel(screen: RecordActivity): RecyclerView {
            screen.findViewById<View>(R.id.record_filter)!!.performClick()
            pass(50)
            return windows().first().all().first { it.id == R.id.record_videoFx_recycle } as RecyclerView
        }
        // RecyclerView makes views only for rows inside its bounds, so the wide layout lets click,
        // childCount and getChildAt reach all rows.
        fun RecyclerView.spread() = apply { measure(0, 0); layout(0, 0, 5000, 400) } // every row laid out
        fun RecyclerView.pick(name: String) = spread().let { click(name) }
        fun RecyclerView.marked() = spread().let { (0 until childCount).map(::getChildAt) }
                .filter { it.findViewById<View>(R.id.record_filter_item_select)!!.visibility == View.VISIBLE }
                .map { it.findViewById<TextView>(R.id.record_videoFx_item_name)!!.text.toString() }
        val list = panel(rec)
        // The panel shows magicName in its order, 正常 first.
        assertEquals(NvsConfig.magicName.toList(), list.spread().all().filterIsInstance<TextView>().map { it.text.toString() }.toList())
        list.pick("怀旧")
        list.pick("清新")
        // Picking 清新 after 怀旧 leaves one effect, so a pick replaces the attached filter rather
        // than adding one.
        assertEquals(listOf("Fresh"), filters())
        assertEquals(R.mipmap.magic_icon_qingxing, shadowOf(rec.magicImage.drawable).createdFromResId)
        assertEquals(10, rec.draft().recordInfo.magicIndex)
        ShadowDialog.getLatestDialog().dismiss()

        // The first screen is paused and stopped before a second one opens with its draft, so only
        // the new screen holds the stream.
        app.controllers.last().pause().stop()
        // The new screen gets only the saved draft, so Fresh, the 清新 label and the panel mark must
        // all come from the draft's magicIndex.
        val again = app.open(Intent(app.app, RecordActivity::class.java).putExtra(ArgumentKey.DRAFT.value, rec.draft())).get() as RecordActivity
        pass(300)
        assertEquals(listOf("Fresh"), filters())
        assertEquals("清新", again.magicText.text.toString())
        val reopened = panel(again)
        assertEquals(listOf("清新"), reopened.marked())
        reopened.pick("怀旧")
        assertEquals(listOf("怀旧"), reopened.marked())
        reopened.pick("正常")
        assertEquals(emptyList<String>(), filters())
        assertEquals(-1, again.draft().recordInfo.magicIndex) // the draft no longer restores 怀旧
        assertEquals(R.mipmap.magic_icon_nomal, shadowOf(again.magicImage.drawable).createdFromResId)
    }
}
