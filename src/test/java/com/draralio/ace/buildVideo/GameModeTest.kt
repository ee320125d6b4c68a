/*
 * Tests the recording screen's game modes on the simulated device: the count-up and countdown
 * timers, and story mode with its download and dubbing. downloadStory takes the shared route
 * through the mode menu and the confirm dialog, then runs the caller's wait so each test checks
 * its own outcome. After a download, the story screen is reached with follow() and its draft is
 * read from the started intent. game() reads the timer settings kept in the recording model's
 * draft.
 */
package com.draralio.ace.buildVideo

import android.content.DialogInterface
import android.content.Intent
import android.media.AudioManager
import android.os.Environment
import android.support.v7.app.AlertDialog
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_UP
import android.view.View
import com.draralio.ace.AppRule
import com.draralio.ace.await
import com.draralio.ace.buildVideo.record.RecordActivity
import com.draralio.ace.buildVideo.release.ReleaseVideoActivity
import com.draralio.ace.buildVideo.story.StoryActivity
import com.draralio.ace.click
import com.draralio.ace.pass
import com.draralio.ace.utils.ArgumentKey
import com.draralio.common.utils.videoResource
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
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class GameModeTest {
    @get:Rule val app = AppRule()

    @Before fun device() = VideoDevice.setUp()

    private fun started() = shadowOf(app.app).nextStartedActivity
    private fun RecordActivity.game() = presenter.recordModel.draftInfo.recordInfo.timeGameInfo

    /** Count-up: its timer runs from the 3-2-1 to the second tap; countdown: 10 s from its 3-2-1; both windows reach the editor. */
    @Test
    fun countUpAndCountdownKeepTheirWindow() {
        val rec = app.recordScreen()
        click("玩法")
        click("计时")
        VideoDevice.touch(rec.recordView, ACTION_DOWN, ACTION_UP)
        pass(1000)
        // The record view starts recording 1 s before this tap, and the timer is tapped again 6 s
        // later. So start must exceed 1000, and the window must end before the total recorded.
        rec.timeUpImage.performClick()
        pass(6000)
        rec.timeUpImage.performClick()
        pass(50)
        VideoDevice.touch(rec.recordView, ACTION_DOWN, ACTION_UP)
        assertEquals(1, rec.game().params.type)
        val total = rec.presenter.recordModel.videoTotalTime
        assertTrue(rec.game().params.start > 1000 && rec.game().params.duration > 0 && rec.game().params.start + rec.game().params.duration < total)

        click("玩法")
        click("倒计时")
        // Switching to 倒计时 clears the clips recorded in count-up mode.
        assertTrue(rec.presenter.recordModel.draftInfo.videoInfoList.isEmpty())
        click("10s")
        VideoDevice.touch(rec.recordView, ACTION_DOWN, ACTION_UP)
        rec.timeDownImage.performClick()
        // 15 s covers the 3-2-1 and the whole 10 s countdown.
        pass(15000)
        VideoDevice.touch(rec.recordView, ACTION_DOWN, ACTION_UP)
        // Type 1 is the count-up just checked and type 2 the countdown, here with the 10 s chosen,
        // that is 10000 ms.
        assertEquals(2 to 10000L, rec.game().params.type to rec.game().params.duration)
        assertEquals(2, rec.timeProgressBar.state)
        rec.nextImage.performClick()
        pass(50)
        assertTrue((started().getSerializableExtra(ArgumentKey.DRAFT.value) as DraftInfo).recordInfo.timeGameInfo.isAble)
    }

    /** Story mode lists the server's stories; confirming asks on a mobile network, checks the free space, downloads three files. */
    private fun downloadStory(rec: RecordActivity, then: () -> Unit = {}) {
        click("玩法")
        click("讲故事")
        await { rec.storyAdapter.itemCount == 2 }
        // The button's text has a line break between 确认 and 故事. Its positive button answers the
        // mobile-network prompt before the download.
        click("确认\n故事")
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        then()
    }

    @Test
    fun storyIsDownloadedWhenThereIsRoomThenOpens() {
        val rec = app.recordScreen()
        // Registers external storage as one block with none free or available, so the space check
        // fails and nothing starts.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1, 1, 0)
        downloadStory(rec) { await { ShadowToast.getTextOfLatestToast() == "手机内存不足，无法下载" } }
        assertNull(started())
        // VideoDevice.setUp runs again before the second try, which the lines below expect to
        // finish the download.
        VideoDevice.setUp()
        downloadStory(rec) { await { shadowOf(app.app).peekNextStartedActivity() != null } }
        val story = (started().getSerializableExtra(ArgumentKey.DRAFT.value) as DraftInfo).audioInfo.story
        assertEquals("s1", story.storyID)
        // The download leaves exactly these three files for story s1 in videoResource.
        assertEquals(setOf("s1_Origin.mp4", "s1_subtitle.mp4", "s1_subtitle.ace"), File(videoResource).list()!!.toSet())
        assertEquals(File(videoResource, "s1_Origin.mp4").path, story.videoOrigin)
    }

    /** Dubbing: the story plays with its lyric lines, voice segments are recorded and the last deleted, the headset hides the hint, next publishes. */
    @Test
    fun storyDubbingRecordsSegmentsThenPublishes() {
        val rec = app.recordScreen()
        downloadStory(rec) { await { shadowOf(app.app).peekNextStartedActivity() != null } }
        val intent = shadowOf(app.app).peekNextStartedActivity()
        VideoDevice.known((intent.getSerializableExtra(ArgumentKey.DRAFT.value) as DraftInfo).audioInfo.story.videoOrigin, 2000)
        val story = app.follow() as StoryActivity
        await { story.lrcTextView.lrcEntity != null }
        assertEquals("s1", story.lrcTextView.lrcEntity!!.text)
        // ACTION_HEADSET_PLUG with state 1 reports a plugged headset.
        app.app.sendBroadcast(Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1))
        pass(50)
        assertEquals(View.GONE, story.textRemind.visibility)

        VideoDevice.touch(story.recordView, ACTION_DOWN, ACTION_UP)
        pass(800)
        VideoDevice.touch(story.recordView, ACTION_DOWN, ACTION_UP)
        val first = story.progress.progress
        // An 800 ms segment: progress stays above zero and below 2 000 000, and the delete button
        // shows.
        assertTrue(first in 1..1_999_999 && story.deleteImage.visibility == View.VISIBLE)
        story.deleteImage.performClick()
        pass(50)
        assertEquals(0, story.progress.progress)
        assertEquals(View.GONE, story.deleteImage.visibility)

        VideoDevice.touch(story.recordView, ACTION_DOWN, ACTION_UP)
        pass(1500)
        // 1.5 s into the second segment, the lyric line starting at 1000 is the current one.
        assertEquals(1000, story.lrcTextView.lrcEntity!!.start)
        pass(1000)
        assertEquals(View.VISIBLE, story.nextImage.visibility)
        story.nextImage.performClick()
        pass(50)
        await { shadowOf(app.app).peekNextStartedActivity() != null }
        val release = started()
        assertEquals(ReleaseVideoActivity::class.java.name, release.component!!.className)
        val audio = (release.getSerializableExtra(ArgumentKey.DRAFT.value) as DraftInfo).audioInfo
        // One filePath in the saved story JSON means one segment, so the deleted segment is not
        // kept.
        assertEquals(1, File(audio.storyPath).readText().split("filePath").size - 1)
    }
}
