/*
 * Runs the recording screen: it drives the camera preview, segment recording and capture effects
 * through NvsStreamingContext, keeps the draft in RecordModel, and mirrors that state onto
 * RecordActivity's views. initRecord must run first, because it loads the DraftInfo, appends the
 * beauty effect, builds the filter list and starts the preview that the other methods rely on.
 * startRecord appends a VideoInfo and starts a coroutine that adds 20 ms to the clip and to
 * videoTotalTime on each tick; stopRecord ends the clip and drops it if it is too short. The
 * count-up, countdown and story modes are chosen by gameModelPosition and keep a timed window in
 * timeGameInfo.params. In story mode three files download through okdownload before StoryActivity
 * opens.
 */
package com.draralio.ace.buildVideo.record

import android.animation.ObjectAnimator
import android.content.Intent
import android.os.Build
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.SeekBar
import android.widget.Toast
import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.SpeedCalculator
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo
import com.liulishuo.okdownload.core.cause.EndCause
import com.liulishuo.okdownload.core.listener.assist.Listener4SpeedAssistExtend
import com.meicam.sdk.NvsCaptureVideoFx
import com.meicam.sdk.NvsRational
import com.meicam.sdk.NvsStreamingContext
import com.draralio.ace.R
import com.draralio.ace.buildVideo.BuildVideoPresenter
import com.draralio.ace.buildVideo.DraftInfo
import com.draralio.ace.buildVideo.MagicDialog
import com.draralio.ace.buildVideo.MagicInfo
import com.draralio.ace.buildVideo.MusicCutDialog
import com.draralio.ace.buildVideo.MusicInfo
import com.draralio.ace.buildVideo.NvsConfig
import com.draralio.ace.buildVideo.VideoInfo
import com.draralio.ace.buildVideo.edit.EditVideoActivity
import com.draralio.ace.buildVideo.edit.SelectMusicActivity
import com.draralio.ace.buildVideo.record.local.LocalVideoFragment
import com.draralio.ace.buildVideo.story.StoryActivity
import com.draralio.ace.utils.ArgumentKey
import com.draralio.ace.utils.ArgumentValue
import com.draralio.ace.utils.setAceArguments
import com.draralio.common.AppConfig
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.EventType
import com.draralio.common.utils.e
import com.draralio.common.utils.getNetState
import com.draralio.common.utils.getSDAvailableSize
import com.draralio.common.utils.videoRecordPath
import com.draralio.common.utils.videoResource
import com.draralio.net.loadUrlRound
import com.draralio.net.entity.StoryListEntity
import com.draralio.net.filedownload.DownListener
import com.draralio.net.report.EventPage
import com.draralio.net.report.EventURL
import com.draralio.net.rest.ReportRest
import com.draralio.player.media.AceMediaPlayer
import com.draralio.player.music.MusicPlayer
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.jetbrains.anko.alert
import org.jetbrains.anko.appcompat.v7.Appcompat
import org.jetbrains.anko.startActivity

/**
 * Registered as the streaming context's capture-device callback in initRecord; only
 * onCaptureDeviceCapsReady does any work, by enabling or dimming the flash control.
 */
class RecordPresenter(context: RecordActivity) : BuildVideoPresenter<RecordActivity>(context),
    NvsStreamingContext.CaptureDeviceCallback {
    /**
     * Process-wide streaming context from getInstance. Every capture, recording and effect call
     * here goes through it, and its engine state is what startRecord, stopRecord, completeVideo
     * and clickNext check to see whether a recording is running.
     */
    internal val streamContext: NvsStreamingContext by lazy {
        NvsStreamingContext.getInstance()
    }
    private val localFragment by lazy {
        LocalVideoFragment()
    }
    /**
     * Plays the chosen track for previews: from the trimmed start in the cut-music dialog, and
     * again through tryContinue in onResume.
     */
    private val musicPlayer: MusicPlayer by lazy { MusicPlayer(MusicPlayerStateListener(this)) }
    /**
     * Plays the track while a clip records. Its speed is set to 1 / nowSpeed, so a 0.3 recording
     * speed plays the music at about 3.33 and 1.7 plays it at about 0.59.
     */
    private val aceMediaPlayer: AceMediaPlayer by lazy {
        AceMediaPlayer().apply {
            onStateChange = SeekOnPlayStart(this, this@RecordPresenter)
        }
    }
    /**
     * Both dialogs are built on first use by provider objects that are invoked with (), and they
     * call back into this presenter's cut-music and filter handlers.
     */
    private val magicDialog: MagicDialog by lazy { MagicDialogProvider(context, this)() }
    private val musicCutDialog: MusicCutDialog by lazy {
        MusicCutDialogProvider(context, this)()
    }
    /**
     * Holds the draft, the running totals, the record state and the game-mode position that almost
     * every method reads or changes.
     */
    internal val recordModel by lazy { RecordModel(this) }
    /**
     * Stays null until initRecord appends the beauty effect. Until then onBeautyChange changes
     * nothing on screen and clickMagic shows 50 for each slider.
     */
    private var beautyFx: NvsCaptureVideoFx? = null
    /**
     * The 9:16 rational is passed as the last argument of every startCapturePreview call.
     */
    private val nvsRational by lazy { NvsRational(9, 16) }
    /**
     * The ticker coroutine that startRecord launches and that stopRecord, startRecord at the
     * length limit and destroy cancel.
     */
    private var job: Job? = null
    private var musicJob: Job? = null
    /**
     * Hides the hint text 4 s after updateProgress shows it; destroy cancels it.
     */
    var timeDownJob: Job? = null
    /**
     * In-flight story downloads. The listener removes each task that completes, and an empty list
     * while the progress dialog is showing leads to jumpToStory.
     */
    private val downloadTask = mutableListOf<DownloadTask>()
    /**
     * Set by confirmStory with local file paths and read by jumpToStory once the downloads finish.
     */
    private var story: StoryListEntity.Story? = null

    /**
     * 删除
     */
    fun clickDelete() {
        // After confirmation only the last clip is undone: its file is deleted, its length is
        // taken from videoTotalTime and its progress node is removed. For example, clips of 3000
        // and 5000 ms give a total of 8000, which becomes 3000 afterwards.
        activity?.alert(Appcompat) {
            titleResource = R.string.reminder
            messageResource = R.string.delete_record
            positiveButton(android.R.string.yes) {
                val videoInfoList = recordModel.draftInfo.videoInfoList
                // With no clips, confirming does nothing.
                if (videoInfoList.isNotEmpty()) {
                    val last = videoInfoList.removeAt(videoInfoList.lastIndex)
                    val file = File(last.videoPath)
                    if (file.exists()) file.delete()
                    recordModel.videoTotalTime -= last.videoTime.toInt()
                    activity?.progressbar?.removeLastNode()
                }
            }
            negativeButton(android.R.string.no) {

            }
        }?.show()
    }

    /**
     * 剪切音乐
     */
    fun clickCutMusic() {
        // Trimming needs a chosen track and must happen before any footage exists, because the
        // trimmed start decides where playback begins for the first clip.
        if (recordModel.draftInfo.musicInfo.musicPath.isEmpty()) {
            activity?.let { Toast.makeText(it, "你没有选择音乐", Toast.LENGTH_SHORT).show() }
            return
        }
        if (recordModel.videoTotalTime > 0) {
            activity?.let { Toast.makeText(it, "已经开始拍摄啦，不能裁剪音乐\uD83D\uDE05", Toast.LENGTH_SHORT).show() }
            return
        }

        // The record controls are hidden while the dialog is open; completeCutMusic shows them
        // again.
        hideAllUI(true)
        activity?.let {
            // The dialog's end is capped at start plus progressbar.max. With start 5000, end 90000
            // and max 60000 the span of 85000 is too long, so the end is 65000; with end 40000 the
            // span of 35000 fits and 40000 is kept.
            val totalTime = if (recordModel.draftInfo.musicInfo.end - recordModel.draftInfo.musicInfo.start > it.progressbar.max
            ) {
                recordModel.draftInfo.musicInfo.start + it.progressbar.max
            } else {
                recordModel.draftInfo.musicInfo.end
            }
            musicCutDialog.setTotalTime(totalTime)
                .setStartTime(recordModel.draftInfo.musicInfo.start).show()
            // The preview starts at the saved start, and musicProgressToMax sends it back there
            // whenever it reaches the end.
            musicPlayer.play(time = recordModel.draftInfo.musicInfo.start.toInt())
        }

    }

    /**
     * 倍速切换
     */
    fun onSpeedChange(position: Int) {
        // The action label sent in the report stays "standard" for position 2 and for any unknown
        // position, both of which record at 1.0.
        var eventAction = "standard"
        val speed = when (position) {
            0 -> {
                eventAction = "veryslow"
                0.3f
            }
            1 -> {
                eventAction = "slow"
                0.65f
            }
            2 -> {
                1.0f
            }
            3 -> {
                eventAction = "quick"
                1.35f
            }
            4 -> {
                eventAction = "veryquick"
                1.7f
            }
            else -> 1.0f
        }
        // nowSpeed is copied into each new VideoInfo by startRecord, so a change applies from the
        // next clip onward.
        recordModel.nowSpeed = speed
        ReportRest.instance.report(
            EventURL.UGC_PATH,
            "action" to eventAction,
            "referpage" to EventPage.RECORD_PAGE.value,
            "draft" to recordModel.draftInfo.isDraft,
            "taskid" to recordModel.draftInfo.draftID,
            "audioid" to recordModel.draftInfo.musicInfo.musicID
        )
        // The music runs at the inverse of the recording speed, for example 1 / 0.65 ≈ 1.54.
        aceMediaPlayer.setSpeed(1f / recordModel.nowSpeed)
    }

    override fun startCutMusic() {
        // The preview is paused while the user drags the trim handles; endCutMusic starts it again
        // from the new start.
        musicPlayer.pause()
    }

    override fun completeCutMusic(startTime: Float, endTime: Float) {
        // The Float times are cut to whole milliseconds, so 1234.9 is stored as 1234.
        recordModel.draftInfo.musicInfo.start = startTime.toLong()
        recordModel.draftInfo.musicInfo.end = endTime.toLong()
        musicPlayer.pause()
        // Confirming the trim pauses the preview and brings back the controls that clickCutMusic
        // hid.
        hideAllUI(false)
    }

    override fun endCutMusic(startTime: Float, endTime: Float) {
        recordModel.draftInfo.musicInfo.start = startTime.toLong()
        recordModel.draftInfo.musicInfo.end = endTime.toLong()
        // Each finished drag saves the new range and replays from its start, so the user hears the
        // new cut at once.
        musicPlayer.play(time = startTime.toInt())
    }

    override fun musicProgressToMax() {
        musicPlayer.play(time = recordModel.draftInfo.musicInfo.start.toInt())
    }

    fun clickMagic() {
        // The sliders show the live beauty values times 100, for example a strength of 0.42 shows
        // as 42, or 50 when the effect is missing.
        magicDialog.updateView(recordModel.videoFxs)
            .updateProgress(
                (100 * (beautyFx?.getFloatVal("Strength") ?: 0.5)).toInt(),
                (100 * (beautyFx?.getFloatVal("Whitening") ?: 0.5)).toInt(),
                (100 * (beautyFx?.getFloatVal("Reddening") ?: 0.5)).toInt()
            )
            .show()
        // The record controls are hidden while the filter dialog is open.
        hideAllUI(true)
        ReportRest.instance.report(
            EventURL.UGC_PATH,
            "action" to "cifilter",
            "referpage" to EventPage.RECORD_PAGE.value,
            "draft" to recordModel.draftInfo.isDraft,
            "taskid" to recordModel.draftInfo.draftID,
            "audioid" to recordModel.draftInfo.musicInfo.musicID
        )
    }

    /**
     * 修改滤镜
     */
    internal fun onMagicChange(position: Int) {
        // fxIndex -1 means no builtin filter is attached. Otherwise the current filter is removed
        // by its stored index before the new one goes in, so only one builtin filter is active at
        // a time.
        if (recordModel.fxIndex >= 0) streamContext.removeCaptureVideoFx(recordModel.fxIndex)
        // The old selection is cleared and redrawn before the new one is set, so the dialog
        // highlights exactly one item.
        recordModel.videoFxs[recordModel.videoFxIndex].isSelect = false
        magicDialog.notifyItem(recordModel.videoFxIndex)
        // Entry 0 is the no-filter item added first in initRecord. Choosing it clears fxIndex and
        // stores -1 as magicIndex, which initRecord's range check then skips on the next load.
        if (position > 0) {
            recordModel.fxIndex = streamContext.appendBuiltinCaptureVideoFx(
                recordModel.videoFxs[position].fxName
            ).index
            recordModel.draftInfo.recordInfo.magicIndex = position
        } else {
            recordModel.fxIndex = -1
            recordModel.draftInfo.recordInfo.magicIndex = -1
        }
        // position indexes videoFxs, NvsConfig.magicIcon and NvsConfig.magicName, so it must be
        // valid in all three.
        recordModel.videoFxs[position].isSelect = true
        recordModel.videoFxIndex = position
        magicDialog.notifyItem(position)
        activity?.magicImage?.setImageResource(NvsConfig.magicIcon[position])
        activity?.magicText?.text = NvsConfig.magicName[position]
    }

    /**
     * 修改美颜
     */
    internal fun onBeautyChange(seekBar: SeekBar, progress: Int) {
        // Each slider writes its value divided by 100 both to the live effect and to the draft's
        // recordInfo, where initRecord reads it back. For example, progress 35 stores 0.35.
        when (seekBar.id) {
            R.id.record_beauty_seek_reddening -> {
                beautyFx?.setFloatVal("Reddening", progress.toDouble() / 100)
                recordModel.draftInfo.recordInfo.reddening = progress.toDouble() / 100
            }
            R.id.record_beauty_seek_strength -> {
                beautyFx?.setFloatVal("Strength", progress.toDouble() / 100)
                recordModel.draftInfo.recordInfo.strength = progress.toDouble() / 100
            }
            R.id.record_beauty_seek_whitening -> {
                beautyFx?.setFloatVal("Whitening", progress.toDouble() / 100)
                recordModel.draftInfo.recordInfo.whitening = progress.toDouble() / 100
            }
        }
    }

    fun clickChangeCamera() {
        // The camera index flips between 0 and 1: (0 + 1) % 2 = 1 and (1 + 1) % 2 = 0.
        recordModel.camera = (recordModel.camera + 1) % 2
        ReportRest.instance.report(
            EventURL.UGC_PATH,
            "action" to "camera",
            "referpage" to EventPage.RECORD_PAGE.value,
            "draft" to recordModel.draftInfo.isDraft,
            "taskid" to recordModel.draftInfo.draftID,
            "audioid" to recordModel.draftInfo.musicInfo.musicID,
            "param1" to if (recordModel.camera == 0) "1" else "0"
        )
    }

    /**
     * Returns true when this presenter handled the back press and false only when there is no
     * fragment on the back stack and no recorded clip.
     */
    fun onBackPressed(): Boolean {
        val backStackEntryCount = activity?.let {
            it.supportFragmentManager?.backStackEntryCount
        } ?: 0
        // A pushed fragment, such as the local-video fragment from clickLocal, is popped before
        // the screen itself may close.
        if (backStackEntryCount > 0) {
            activity?.supportFragmentManager?.popBackStackImmediate()
        } else {
            if (recordModel.draftInfo.videoInfoList.isEmpty()) return false
            else {
                // With recorded clips, leaving asks for confirmation and finishes the activity
                // only on yes. The call still returns true, so the default back action never runs.
                activity?.alert(Appcompat) {
                    titleResource = R.string.reminder
                    messageResource = R.string.delete_record_all
                    positiveButton(android.R.string.yes) {
                        activity?.finish()
                    }
                    negativeButton(android.R.string.no) {

                    }
                }?.show()
            }
        }
        return true
    }

    fun changeRecordType(currentItem: Int) {
        // Item 0 is reported as "longshot" and any other value as "oneshot".
        ReportRest.instance.report(
            EventURL.UGC_PATH,
            "action" to "${if (currentItem == 0) "longshot" else "oneshot"}",
            "referpage" to EventPage.RECORD_PAGE.value,
            "draft" to recordModel.draftInfo.isDraft,
            "taskid" to recordModel.draftInfo.draftID,
            "audioid" to recordModel.draftInfo.musicInfo.musicID
        )
        activity?.let {
            // recordView learns the chosen type, and both buttons then slide and swap alpha so
            // that the selected one shows at full alpha and the other at 0.6.
            it.recordView.recordType = currentItem
            if (currentItem == 0) {
                // Both buttons move by the gap between their left edges, which puts
                // longPressRecord where pressRecord sits in the layout. Each animation starts from
                // the view's current translationX, so a repeated call continues from where the
                // view is.
                val offset = it.pressRecord.left - it.longPressRecord.left
                ObjectAnimator.ofFloat(
                    it.pressRecord,
                    "translationX",
                    it.pressRecord.translationX,
                    offset.toFloat()
                ).apply {
                    duration = 100
                    start()
                }
                it.pressRecord.alpha = 0.6f
                ObjectAnimator.ofFloat(
                    it.longPressRecord,
                    "translationX",
                    it.longPressRecord.translationX,
                    offset.toFloat()
                ).apply {
                    duration = 100
                    start()
                }
                it.longPressRecord.alpha = 1f
            } else {
                // Any other item slides both buttons back to their layout positions in 100 ms.
                ObjectAnimator.ofFloat(
                    it.longPressRecord,
                    "translationX",
                    it.longPressRecord.translationX,
                    0f
                ).apply {
                    duration = 100
                    start()
                }
                it.longPressRecord.alpha = 0.6f
                ObjectAnimator.ofFloat(
                    it.pressRecord,
                    "translationX",
                    it.pressRecord.translationX,
                    0f
                ).apply {
                    duration = 100
                    start()
                }
                it.pressRecord.alpha = 1f
            }
        }
    }

    fun clickFlash() {
        // The engine's own flash state decides the direction. flashState and the icon follow it,
        // with 0 for off and 1 for on.
        if (streamContext.isFlashOn) {
            activity?.flashView?.setImageResource(R.mipmap.flash_off)
            streamContext.toggleFlash(false)
            recordModel.flashState = 0
        } else {
            activity?.flashView?.setImageResource(R.mipmap.flash_on)
            streamContext.toggleFlash(true)
            recordModel.flashState = 1
        }
    }

    /**
     * 开始录制
     */
    fun startRecord() {
        // A second start during a recording is ignored.
        if (streamContext.streamingEngineState == NvsStreamingContext.STREAMING_ENGINE_STATE_CAPTURERECORDING) return
        // At or past maxRecordTime no file is opened. The record view is stopped after 50 ms, the
        // state goes back to 0 and a running ticker is cancelled.
        if (recordModel.videoTotalTime >= recordModel.maxRecordTime) {
            activity?.let { Toast.makeText(it, "已达最大时长\uD83D\uDE05", Toast.LENGTH_SHORT).show() }
            activity?.recordView?.postDelayed({
                activity?.recordView?.setStop()
                recordModel.recordState = 0
            }, 50)
            job?.let { if (it.isActive) it.cancel() }
            return
        }
        // Each clip gets its own file in videoRecordPath, named by the current epoch milliseconds,
        // and the folder is created if it is missing.
        val path = File(videoRecordPath)
        if (!path.exists()) path.mkdirs()
        val outPath = File(videoRecordPath, "${System.currentTimeMillis()}.mp4").absolutePath
        // On success recordState becomes 8, the value that clickStartTime, clickStartTimeDown,
        // clickRestartVideo and onPause test as "recording". The new VideoInfo starts at 0 ms and
        // takes the current filter position and speed.
        if (streamContext.startRecording(outPath, 0)) {
            recordModel.recordState = 8
            recordModel.draftInfo.videoInfoList.add(
                VideoInfo(
                    0L,
                    outPath,
                    recordModel.videoFxIndex,
                    speed = recordModel.nowSpeed
                )
            )
            // The track restarts for every clip only when a music path is set.
            if (!recordModel.draftInfo.musicInfo.musicPath.isEmpty()) {
                aceMediaPlayer.start(recordModel.draftInfo.musicInfo.musicPath)
            }
            // Any old ticker is cancelled first, so only one coroutine adds time.
            job?.cancel()
            job = GlobalScope.launch(Dispatchers.Main) {
                // 录制中每20ms累加当前片段和总时长
                while (isActive) {
                    delay(20L)
                    val videoInfoList = recordModel.draftInfo.videoInfoList
                    // Lengths are counted in 20 ms ticks rather than read from the file, so a clip
                    // held for 50 ticks reads 1000 ms. Because the coroutine runs on the main
                    // thread, the list and the totals change on the same thread as the UI
                    // handlers.
                    if (videoInfoList.isNotEmpty()) videoInfoList.last().videoTime += 20L
                    recordModel.videoTotalTime += 20
                }
            }
        } else {
            // When the engine refuses to start, any file left at outPath is removed and no clip is
            // added. The report below is still sent.
            val file = File(outPath)
            if (file.exists()) file.delete()
        }
        ReportRest.instance.report(
            EventURL.UGC_PATH,
            "action" to "shot",
            "referpage" to EventPage.RECORD_PAGE.value,
            "draft" to recordModel.draftInfo.isDraft,
            "taskid" to recordModel.draftInfo.draftID,
            "audioid" to recordModel.draftInfo.musicInfo.musicID,
            "param1" to "${activity?.recordView?.recordType}",
            "param3" to recordModel.draftInfo.recordInfo.timeGameInfo.params.type
        )
    }

    /**
     * 结束录制
     */
    fun stopRecord() {
        // Does nothing unless the engine is recording, so onPause, resetVideo and clickNext can
        // all call it freely.
        if (streamContext.streamingEngineState == NvsStreamingContext.STREAMING_ENGINE_STATE_CAPTURERECORDING) {
            // On this one device model the engine is stopped 500 ms later on the main thread; on
            // others it stops at once.
            if (Build.MODEL == "hm 1s") {
                GlobalScope.launch(Dispatchers.Main) {
                    delay(500L)
                    streamContext.stopRecording()
                }
            } else {
                streamContext.stopRecording()
            }
            activity?.recordView?.setStop()
            recordModel.recordState = 0
            aceMediaPlayer.pause()
            // The ticker is cancelled before the clip is checked, so the clip's length is final
            // when it is compared with 300.
            job?.let {
                if (it.isActive) it.cancel()
            }
            val videoInfoList = recordModel.draftInfo.videoInfoList
            if (videoInfoList.isNotEmpty()) {
                //视频长度小于300ms，不保存
                if (videoInfoList.last().videoTime < 300L) {
                    // A clip of 260 ms has its file deleted, 260 taken from the total and its
                    // entry removed. A clip of 300 ms or more is kept and marks a node at the
                    // current progress.
                    val file = File(videoInfoList.last().videoPath)
                    if (file.exists()) file.delete()
                    recordModel.videoTotalTime -= videoInfoList.last().videoTime.toInt()
                    videoInfoList.remove(videoInfoList.last())
                } else activity?.apply {
                    progressbar.addNewNode(progressbar.progress)
                }
            }
            activity?.let {
                // Only the count-up (0) and countdown (1) modes close their timers here.
                if (recordModel.gameModelPosition == 0 || recordModel.gameModelPosition == 1) {
                    if (it.timeText.state == 1) {
                        // When recording stops while the count-up timer runs, the window's
                        // duration is the recorded time since its start. It is then cut so that
                        // start + duration never passes progressbar.max. For example, start 10000,
                        // duration 70000 and max 60000 give duration 50000.
                        recordModel.draftInfo.recordInfo.timeGameInfo.params.duration =
                            recordModel.videoTotalTime.toLong() - recordModel.draftInfo.recordInfo.timeGameInfo.params.start
                        it.timeUpImage.setImageResource(R.mipmap.icon_time_stop)
                        it.timeText.stop()
                        if (recordModel.draftInfo.recordInfo.timeGameInfo.params.start
                            + recordModel.draftInfo.recordInfo.timeGameInfo.params.duration > it.progressbar.max
                        ) {
                            recordModel.draftInfo.recordInfo.timeGameInfo.params.duration =
                                it.progressbar.max - recordModel.draftInfo.recordInfo.timeGameInfo.params.start
                        }
                        it.recordView.alpha = 1f
                    } else if (it.timeProgressBar.state == 1) {
                        // A running countdown already got its window duration from startTime, so
                        // this branch only stops the bar and locks its button instead of working
                        // out the duration again.
                        it.timeProgressBar.stop()
                        it.timeDownImage.isClickable = false
                        it.timeDownImage.setImageResource(R.mipmap.icon_down_stop)
                        it.recordView.alpha = 1f
                    }
                }
            }
        }
    }

    /**
     * activity destroy时
     */
    fun destroy() {
        // Releases both players and resets both timer widgets before the ticker is cancelled.
        musicPlayer.release()
        aceMediaPlayer.release()
        activity?.timeProgressBar?.reset()
        activity?.timeText?.reset()
        e(TAG, "RECORD is close!")
        job?.let {
            if (it.isActive) it.cancel()
        }
        // Every attached fragment is removed with state loss allowed, so the commit does not fail
        // after the activity has saved its state.
        activity?.apply {
            this.supportFragmentManager?.let { manager ->
                manager.fragments?.forEach { fragment ->
                    this.supportFragmentManager?.let { manager ->
                        manager.beginTransaction().remove(fragment).commitAllowingStateLoss()
                    }
                }
            }
        }
        // Stops the pending hint hider and cancels and clears all story downloads.
        timeDownJob?.cancel()
        cancelDownload()
    }

    /**
     * RecordActivity onResume时
     */
    override fun onResume() {
        // Restarts the preview on the stored camera, which also resets the flash to off, and
        // resumes the music preview.
        startCapturePreview(recordModel.camera)
        musicPlayer.tryContinue()
    }

    /**
     * RecordActivity onPause时
     */
    override fun onPause() {
        musicPlayer.onPause()
        // In a timing mode, a clip that is recording when the screen pauses goes through
        // resetVideo, which stops recording first and then may delete clips inside the timed
        // window. In the other modes stopRecord keeps the clip if it is at least 300 ms long.
        if ((recordModel.gameModelPosition == 0 || recordModel.gameModelPosition == 1)
            && recordModel.recordState == 8
        ) {
            resetVideo()
        }
        stopRecord()
        // The whole engine is stopped; onResume starts the preview again.
        streamContext.stop()
    }

    /**
     * 是否可删除
     */
    private fun showDelete(v: Int? = null) {
        // flag is VISIBLE only when any time has been recorded. A passed v forces GONE when it
        // disagrees, so v = GONE with footage gives GONE, v = VISIBLE without footage gives GONE,
        // and only agreement on VISIBLE shows the button.
        val flag = if (recordModel.videoTotalTime > 0) View.VISIBLE else View.GONE
        val visibility = if (v != null && flag != v) View.GONE else flag
        activity?.apply {
            // Plain mode (-1) always offers the single-clip delete. The timing modes choose
            // between delete and clearVideo, the full reset, and story mode leaves both as they
            // are.
            if (recordModel.gameModelPosition == -1) {
                deleteImage.visibility = visibility
                clearVideo.visibility = View.GONE
            } else if ((recordModel.gameModelPosition == 0 || recordModel.gameModelPosition == 1)) {
                if (recordModel.draftInfo.videoInfoList.isNotEmpty()) {
                    val videoInfo = recordModel.draftInfo.videoInfoList.last()
                    // The last clip started at the total minus its length. If the window start is
                    // later, the window lies inside that clip and only a reset is offered. For
                    // example, a total of 15000 with a last clip of 6000 starts at 9000, and a
                    // start of 10000 gives clearVideo.
                    if (recordModel.draftInfo.recordInfo.timeGameInfo.params.start >
                        recordModel.videoTotalTime - videoInfo.videoTime
                    ) {
                        clearVideo.visibility = visibility
                        deleteImage.visibility = View.GONE
                    } else if (progressbar.max - progressbar.progress - 4000 < timeProgressBar.totalTime
                        && recordModel.gameModelPosition == 1
                        && recordModel.draftInfo.recordInfo.timeGameInfo.params.start + recordModel.draftInfo.recordInfo.timeGameInfo.params.duration > recordModel.videoTotalTime
                    ) {
                        // Countdown mode also offers only a reset when the space left minus 4000
                        // ms is shorter than the countdown and the window's end is still ahead of
                        // the total. For example, max 60000 and progress 45000 leave 11000, which
                        // is less than a 20000 countdown.
                        clearVideo.visibility = visibility
                        deleteImage.visibility = View.GONE
                    } else {
                        deleteImage.visibility = visibility
                        clearVideo.visibility = View.GONE
                    }
                } else {
                    // A timing mode with no clips shows clearVideo.
                    clearVideo.visibility = visibility
                    deleteImage.visibility = View.GONE
                }
            }
        }
    }

    /**
     * 添加本地视频
     */
    private fun showLocal(isShow: Boolean) {
        // The local-video button is shown only in plain mode (-1), and only when asked.
        if (recordModel.gameModelPosition == -1 && isShow) {
            activity?.recordLocal?.visibility = View.VISIBLE
        } else {
            activity?.recordLocal?.visibility = View.GONE
        }
    }

    /**
     * 更新进度条和下一步按钮状态
     */
    fun updateProgress(value: Int) {
        activity?.apply {
            // A negative value leaves the bar as it is but still refreshes the buttons below.
            if (value >= 0) progressbar.progress = value
            showDelete()
            // Once footage exists, the countdown length tab is locked, Next and the dimmed music
            // control appear, and local import is hidden.
            if (value > 0) {
                timeTab2.isEnabled = false
                nextImage.visibility = View.VISIBLE
                recordLocal.visibility = View.GONE
                musicContainer.alpha = 0.6f
                if (recordModel.gameModelPosition == 1 && timeDownImage.isClickable && timeProgressBar.state == 0) {
                    // In countdown mode, while the start button is usable and the bar is idle, a
                    // hint shows once when progress is between 10000 and 13000 ms, and timeDownJob
                    // hides it after 4 s.
                    if (value in 10000..13000 && timeDownText.visibility != View.VISIBLE
                    ) {
                        timeDownText.text = "时间有限，请尽快开始吧"
                        timeDownText.visibility = View.VISIBLE
                        timeDownJob = GlobalScope.launch(Dispatchers.Main) {
                            delay(4000L)
                            timeDownText.visibility = View.GONE
                        }
                    } else {
                        // time is the space left after keeping 4000 ms in reserve. When it no
                        // longer holds the whole countdown, the countdown is locked. For example,
                        // max 60000 and value 30000 give 26000, which locks a 30000 countdown.
                        val time = progressbar.max - value - 4000
                        if (time <= timeProgressBar.totalTime) {
                            timeDownImage.isClickable = false
                            timeDownImage.setImageResource(R.mipmap.icon_down_stop)
                            timeDownText.text = "玩法已超时，请点击重玩"
                            // The timeout hint shows again only during the first 3500 ms past that
                            // point. With a 30000 countdown and max 60000, time must be above
                            // 26500, so value must lie between 26000 and 29499.
                            if (time > timeProgressBar.totalTime - 3500 && timeDownText.visibility != View.VISIBLE) {
                                timeDownText.visibility = View.VISIBLE
                                timeDownJob?.cancel()
                                timeDownJob = GlobalScope.launch(Dispatchers.Main) {
                                    delay(4000L)
                                    timeDownText.visibility = View.GONE
                                }
                            }
                        }
                    }
                } else if (recordModel.gameModelPosition == 0 && timeText.state == 0 &&
                    value in 10000..13000 && timeOverText.visibility != View.VISIBLE
                ) {
                    // Count-up mode shows the same 10000 to 13000 ms hint in timeOverText while
                    // its timer is still idle.
                    timeOverText.text = "时间有限，请尽快开始吧"
                    timeOverText.visibility = View.VISIBLE
                    timeDownJob = GlobalScope.launch(Dispatchers.Main) {
                        delay(4000L)
                        timeOverText.visibility = View.GONE
                    }
                }
            } else {
                // With no footage the screen goes back to its starting state: Next is hidden, the
                // length tab is unlocked, both timer buttons are clickable again, and local import
                // is offered where the mode allows it.
                nextImage.visibility = View.GONE
                timeTab2.isEnabled = true
                if (recordModel.gameModelPosition == 0 || recordModel.gameModelPosition == 1) {
                    timeDownImage.isClickable = true
                    timeDownImage.setImageResource(R.mipmap.icon_down_start_disable)
                    timeUpImage.setImageResource(R.mipmap.icon_time_start_disable)
                    timeUpImage.isClickable = true
                }
                showLocal(true)
                musicContainer.alpha = 1f
            }
            // Next becomes usable only when progress is strictly above
            // RecordModel.videoCanPushTime; a value equal to it still leaves Next dimmed.
            if (value > RecordModel.videoCanPushTime) {
                nextImage.alpha = 1f
                nextImage.isEnabled = true
            } else {
                nextImage.alpha = 0.6f
                nextImage.isEnabled = false
            }
        }
    }

    /**
     * 显示隐藏上面的按钮和录制按钮
     */
    fun updateUIVisitable(visitable: Int) {
        activity?.apply {
            // The top controls and the tap-record button follow visitable. The hold-record button
            // and the speed tab follow it only in plain mode.
            uiContainer.visibility = visitable
            pressRecord.visibility = visitable
            if (recordModel.gameModelPosition == -1) longPressRecord.visibility = visitable
            if (recordModel.gameModelPosition == -1) speedTab.visibility = visitable
            else if (visitable == View.GONE) {
                gameModel.alpha = 0.6f
                gameModel.isClickable = false
                if (timeProgressBar.state == 0 && timeProgressBar.totalTime
                    < progressbar.max - progressbar.progress - 4000
                ) {
                    timeDownImage.setImageResource(R.mipmap.icon_down_start_enable)
                }
                if (timeText.state == 0) {
                    timeUpImage.setImageResource(R.mipmap.icon_time_start_enable)
                }
            } else {
                // When the controls show again, idle timer icons go back to their disable images.
                // The count-up icon changes only while no window duration is saved.
                if (recordModel.gameModelPosition == 1) {
                    if (timeProgressBar.state == 0 && timeProgressBar.totalTime
                        < progressbar.max - progressbar.progress - 4000
                    ) {
                        timeDownImage.setImageResource(R.mipmap.icon_down_start_disable)
                    }
                } else if (recordModel.gameModelPosition == 0 && recordModel.draftInfo.recordInfo.timeGameInfo.params.duration == 0L) {
                    timeUpImage.setImageResource(R.mipmap.icon_time_start_disable)
                }
                gameModel.alpha = 1f
                gameModel.isClickable = true
            }
        }
    }

    fun completeVideo() {
        //长按录制结束
        if (streamContext.streamingEngineState == NvsStreamingContext.STREAMING_ENGINE_STATE_CAPTURERECORDING) {
            // Only a hold-record that is still running reaches the editor here. The clip is
            // closed, the capture effects are dropped and the editor opens; if nothing is
            // recording, nothing happens.
            stopRecord()
            streamContext.removeAllCaptureVideoFx()
            jumpToEdit()
        }
    }

    /**
     * 下一步
     */
    fun clickNext() {
        //长按录制结束
        if (streamContext.streamingEngineState == NvsStreamingContext.STREAMING_ENGINE_STATE_CAPTURERECORDING) {
            stopRecord()
        }
        // Effects are removed whether or not a clip was recording. initRecord is the method that
        // appends them again.
        streamContext.removeAllCaptureVideoFx()
        jumpToEdit()
    }

    /**
     * 跳转到编辑页
     */
    private fun jumpToEdit() {
        activity?.apply {
            val intent = Intent(this@RecordPresenter.activity, EditVideoActivity::class.java)
            // A track with no trim end is given the recorded total as its end, for example 18000.
            if (!recordModel.draftInfo.musicInfo.musicPath.isNullOrEmpty() && recordModel.draftInfo.musicInfo.end < 1) {
                recordModel.draftInfo.musicInfo.end = recordModel.videoTotalTime.toLong()
            }
            // The window is passed on as usable only when it has a duration and ends within the
            // bar's max. For example, start 50000 with duration 15000 and max 60000 ends at 65000,
            // so it is marked unusable.
            recordModel.draftInfo.recordInfo.timeGameInfo.isAble = (recordModel.draftInfo.recordInfo.timeGameInfo.params.start
                    + recordModel.draftInfo.recordInfo.timeGameInfo.params.duration <= progressbar.max)
                    && recordModel.draftInfo.recordInfo.timeGameInfo.params.duration != 0L
            // The whole draft goes to the editor as an Intent extra under the DRAFT key.
            intent.putExtra(ArgumentKey.DRAFT.value, recordModel.draftInfo)
            ReportRest.instance.report(
                EventURL.UGC_PATH,
                "action" to "inedit",
                "referpage" to EventPage.RECORD_PAGE.value,
                "draft" to recordModel.draftInfo.isDraft,
                "taskid" to recordModel.draftInfo.draftID,
                "audioid" to recordModel.draftInfo.musicInfo.musicID,
                "param1" to recordModel.videoTotalTime,
                "param2" to recordModel.draftInfo.videoInfoList.size,
                "param3" to recordModel.draftInfo.recordInfo.timeGameInfo.params.type
            )
            startActivity(intent)
        }
    }

    private fun initView() {
        activity?.apply {
            // After 100 ms both buttons are put back to the type-1 layout: no translation, with
            // tap-record at full alpha and hold-record at 0.6.
            recordView.postDelayed({
                recordView.recordType = 1
                longPressRecord.translationX = 0f
                longPressRecord.alpha = 0.6f
                pressRecord.translationX = 0f
                pressRecord.alpha = 1f
            }, 100)
            recordModel.getLocalVideoInfo(this)
            var time: Long
            // The mode comes from the draft: action "story" gives 2, otherwise the type minus one,
            // so type 0 gives -1 (plain), 1 gives 0 (count-up) and 2 gives 1 (countdown).
            if (recordModel.draftInfo.recordInfo.timeGameInfo.action == "story") recordModel.gameModelPosition =
                2
            else {
                recordModel.gameModelPosition =
                    recordModel.draftInfo.recordInfo.timeGameInfo.params.type - 1
                time = recordModel.draftInfo.recordInfo.timeGameInfo.params.duration
                // A draft with no duration uses a 30000 ms countdown length.
                if (time == 0L) time = 30000L
                // When a window is saved but not usable, it is cleared so the game can be played
                // again. In countdown mode the saved duration first picks the tab: 20000 gives
                // index 1 and 20000, while an unknown 45000 gives index 2 and 30000.
                if (!recordModel.draftInfo.recordInfo.timeGameInfo.isAble) {
                    if (recordModel.gameModelPosition == 1) {
                        time = recordModel.draftInfo.recordInfo.timeGameInfo.params.duration
                        when (recordModel.draftInfo.recordInfo.timeGameInfo.params.duration) {
                            10000L -> recordModel.draftInfo.recordInfo.timeGameInfo.timeDownIndex = 0
                            20000L -> recordModel.draftInfo.recordInfo.timeGameInfo.timeDownIndex = 1
                            30000L -> recordModel.draftInfo.recordInfo.timeGameInfo.timeDownIndex = 2
                            60000L -> recordModel.draftInfo.recordInfo.timeGameInfo.timeDownIndex = 3
                            else -> {
                                recordModel.draftInfo.recordInfo.timeGameInfo.timeDownIndex = 2
                                time = 30000L
                            }
                        }
                    }
                    recordModel.draftInfo.recordInfo.timeGameInfo.params.duration = 0L
                    recordModel.draftInfo.recordInfo.timeGameInfo.params.start = 0L
                }
                // The timer widgets are rebuilt from what remains. A kept count-up window shows as
                // stopped with its time, and a kept countdown shows as stopped at 0 with a locked
                // button. With no window the countdown is idle and full at time.
                when (recordModel.draftInfo.recordInfo.timeGameInfo.params.type) {
                    1 -> {
                        if (recordModel.draftInfo.recordInfo.timeGameInfo.params.duration != 0L) {
                            timeUpImage.setImageResource(R.mipmap.icon_time_stop)
                            timeText.state = 3
                            timeText.time = recordModel.draftInfo.recordInfo.timeGameInfo.params.duration
                        } else timeUpImage.setImageResource(R.mipmap.icon_time_start_disable)
                    }
                    2 -> {
                        timeDownImage.isClickable =
                            recordModel.draftInfo.recordInfo.timeGameInfo.params.duration == 0L
                        if (recordModel.draftInfo.recordInfo.timeGameInfo.params.duration == 0L) {
                            timeProgressBar.state = 0
                            timeProgressBar.nowTime = time
                            timeDownImage.setImageResource(R.mipmap.icon_down_start_disable)
                        } else {
                            timeProgressBar.state = 3
                            timeProgressBar.nowTime = 0
                            timeDownImage.setImageResource(R.mipmap.icon_down_stop)
                        }
                        timeProgressBar.totalTime = time
                    }
                }
            }
            // Hold-record and local import exist only in plain mode (-1).
            if (recordModel.gameModelPosition != -1) {
                showLocal(false)
                longPressRecord.visibility = View.GONE
            } else longPressRecord.visibility = View.VISIBLE
            // Shows the tabs of the current mode.
            hideGameTab(false)
        }
    }

    /**
     * 初始化录制信息
     */
    fun initRecord(draftInfo: DraftInfo?) {
        // The draft is rebuilt from scratch. Old effects go first, the total restarts at 0 and
        // each saved clip adds its length and a progress node, so a reopened draft shows its
        // earlier footage.
        streamContext.removeAllCaptureVideoFx()
        recordModel.draftInfo = draftInfo ?: DraftInfo()
        recordModel.videoTotalTime = 0
        activity?.progressbar?.clearNode()
        initView()
        val videoInfoList = recordModel.draftInfo.videoInfoList
        if (!videoInfoList.isNullOrEmpty()) {
            videoInfoList.forEach {
                recordModel.videoTotalTime += it.videoTime.toInt()
                activity?.apply {
                    progressbar.addNewNode(progressbar.progress)
                }
            }
        }
        // A non-draft ("0") takes the last music chosen on this screen, or an empty MusicInfo if
        // there is none.
        if (recordModel.draftInfo.isDraft == "0") {
            recordModel.draftInfo.musicInfo = MusicInfo()
            if (recordModel.recordMusicInfo != null) recordModel.draftInfo.musicInfo =
                recordModel.recordMusicInfo!!
        }
        // Both players are prepared only when there is a music path, and the recording player is
        // set to 1 / nowSpeed.
        if (recordModel.draftInfo.musicInfo.musicPath.isNotEmpty()) {
            musicPlayer.prepare(recordModel.draftInfo.musicInfo.musicPath)
            aceMediaPlayer.prepare(recordModel.draftInfo.musicInfo.musicPath)
            aceMediaPlayer.setSpeed(1f / recordModel.nowSpeed)
            activity?.musicTitle?.text = recordModel.draftInfo.musicInfo.musicName
        }
        // One camera hides the switch and forces index 0. None shows a toast and finishes the
        // activity. Any other count leaves cameraCount unchanged.
        when (streamContext.captureDeviceCount) {
            2 -> {
                recordModel.cameraCount = 2
            }
            1 -> {
                recordModel.cameraCount = 1
                activity?.changeCamera?.visibility = View.GONE
                recordModel.camera = 0
            }
            0 -> {
                showToast("未检测到摄像头！")
                activity?.finish()
                return
            }
        }
        streamContext.setCaptureDeviceCallback(this)
        // The preview must be bound to liveWindow before any effect is added. On failure the
        // method stops here with no beauty effect and no filter list.
        if (!streamContext.connectCapturePreviewWithLiveWindow(activity?.liveWindow)) {
            showToast("初始化失败！")
            return
        }
        // The beauty effect is appended first and loaded with the draft's strength, whitening and
        // reddening.
        beautyFx = streamContext.appendBeautyCaptureVideoFx()?.apply {
            setFloatVal("Strength", recordModel.draftInfo.recordInfo.strength)
        }
        beautyFx?.setFloatVal("Whitening", recordModel.draftInfo.recordInfo.whitening)
        beautyFx?.setFloatVal("Reddening", recordModel.draftInfo.recordInfo.reddening)
        // Entry 0 is the selected no-filter item with an empty effect name. Each builtin effect
        // follows with NvsConfig.magicName[i + 1], so magicName needs at least one more entry than
        // there are builtin effects.
        recordModel.videoFxs.add(MagicInfo(NvsConfig.magicName.first(), "", true))
        for (i in streamContext.allBuiltinVideoFxNames.withIndex()) {
            recordModel.videoFxs.add(MagicInfo(NvsConfig.magicName[i.index + 1], i.value, false))
        }
        val size = recordModel.videoFxs.size
        // A saved filter is restored only when magicIndex falls within the list: the old filter is
        // removed, the saved one appended, and the selection, icon and name moved to it. -1 skips
        // this block.
        if (recordModel.draftInfo.recordInfo.magicIndex in 0 until size) {
            streamContext.removeCaptureVideoFx(recordModel.fxIndex)
            recordModel.fxIndex = streamContext.appendBuiltinCaptureVideoFx(
                recordModel.videoFxs[recordModel.draftInfo.recordInfo.magicIndex].fxName
            ).index
            recordModel.videoFxs[recordModel.videoFxIndex].isSelect = false
            recordModel.videoFxs[recordModel.draftInfo.recordInfo.magicIndex].isSelect =
                true
            recordModel.videoFxIndex = recordModel.draftInfo.recordInfo.magicIndex
            activity?.magicImage?.setImageResource(NvsConfig.magicIcon[recordModel.draftInfo.recordInfo.magicIndex])
            activity?.magicText?.text = NvsConfig.magicName[recordModel.draftInfo.recordInfo.magicIndex]
        }
        // A failed preview only shows a toast; setup goes on.
        if (!startCapturePreview(recordModel.camera)) {
            showToast("无法预览！")
        }
        // Loads the first page of stories; the scroll listener loads the next page when the list
        // cannot scroll further right.
        recordModel.getStoryList()
        activity?.storyRecycle?.apply {
            // 滑动到末尾时加载更多故事
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    if (newState == RecyclerView.SCROLL_STATE_IDLE && !recyclerView.canScrollHorizontally(1)) {
                        recordModel.getStoryList()
                    }
                }
            })
        }
    }

    /**
     * 开启摄像头
     */
    fun startCapturePreview(camera: Int): Boolean {
        // Each start hides the system bars and sets flashState and its icon to off, so
        // clickFlash's check and the icon begin in step.
        activity?.hideBottomUIMenu()
        recordModel.flashState = 0
        activity?.flashView?.setImageResource(R.mipmap.flash_off)
        return streamContext.startCapturePreview(
            camera,
            3,
            4,
            nvsRational
        )
    }

    override fun onCaptureDevicePreviewStarted(deviceIndex: Int) {}

    override fun onCaptureDevicePreviewResolutionReady(deviceIndex: Int) {}

    override fun onCaptureDeviceError(deviceIndex: Int, errorCode: Int) {}

    override fun onCaptureDeviceCapsReady(deviceIndex: Int) {
        // A device that reports flash support gets a full-alpha, enabled flash control, and one
        // without it gets a dimmed, disabled control. A null capability changes nothing.
        streamContext.getCaptureDeviceCapability(deviceIndex)?.apply {
            if (this.supportFlash) {
                activity?.flashContainer?.alpha = 1f
                activity?.flashContainer?.isEnabled = true
            } else {
                activity?.flashContainer?.alpha = 0.6f
                activity?.flashContainer?.isEnabled = false
            }
        }
    }

    override fun onCaptureDeviceAutoFocusComplete(deviceIndex: Int, result: Boolean) {}

    override fun onCaptureDeviceStopped(deviceIndex: Int) {}

    /**
     * 打开本地视频fragment
     */
    fun clickLocal() {
        // The same lazily created fragment is reused each time. It gets the current draft and goes
        // on the back stack, where onBackPressed pops it.
        activity?.supportFragmentManager?.let {
            it.beginTransaction().apply {
                localFragment.setAceArguments(ArgumentKey.DRAFT.value to recordModel.draftInfo)
                replace(
                    R.id.record_fragment_container,
                    localFragment,
                    localFragment.fragmentTag
                )
                addToBackStack(localFragment.fragmentTag)
                commitAllowingStateLoss()
            }
        }
        ReportRest.instance.report(
            EventURL.UGC_PATH,
            "action" to "clickupload",
            "referpage" to EventPage.RECORD_PAGE.value,
            "draft" to recordModel.draftInfo.isDraft,
            "taskid" to recordModel.draftInfo.draftID,
            "audioid" to recordModel.draftInfo.musicInfo.musicID
        )
    }

    /**
     * 更新缩略图
     */
    fun updateLocalImage(video: VideoInfo?) {
        // A null video is ignored; otherwise its cover is loaded into the thumbnail with a corner
        // value of 5.
        video?.let {
            activity?.recordLocalImage?.loadUrlRound(it.videoCover, 5)
        }
    }

    /**
     * 进入选择音乐界面
     */
    fun clickSelectMusic() {
        // Music can be changed only before any progress; a missing activity counts as progress 0.
        if (activity?.progressbar?.progress ?: 0 > 0) {
            showToast("已经开拍，无法继续选择音乐")
        } else {
            activity?.startActivity<SelectMusicActivity>(
                ArgumentKey.DRAFT.value to recordModel.draftInfo,
                ArgumentKey.FRAGMENT_SELECT_MUSIC_FROM.value to ArgumentValue.RECORD
            )
            ReportRest.instance.report(
                EventURL.UGC_PATH,
                "action" to "selectmusic",
                "referpage" to EventPage.RECORD_PAGE.value,
                "draft" to recordModel.draftInfo.isDraft,
                "taskid" to recordModel.draftInfo.draftID,
                "audioid" to recordModel.draftInfo.musicInfo.musicID
            )
        }
    }

    /**
     * 返回回调
     */
    fun message(eventMessage: EventMessage) {
        // Only MUSIC_BACK_RECORD messages carrying a MusicInfo are handled, and a track equal to
        // the current one is ignored.
        if (eventMessage.messageType == EventType.MUSIC_BACK_RECORD) {
            eventMessage.message?.let {
                if (it is MusicInfo) {
                    if (recordModel.draftInfo.musicInfo == it) return
                    recordModel.draftInfo.musicInfo = it
                    // recordMusicInfo keeps the choice so that initRecord can give it to non-draft
                    // sessions; the trim start and musicTime go back to 0.
                    recordModel.recordMusicInfo = it
                    recordModel.draftInfo.musicInfo.start = 0
                    recordModel.musicTime = 0
                    if (recordModel.draftInfo.musicInfo.musicPath.isNotEmpty()) {
                        musicPlayer.prepare(recordModel.draftInfo.musicInfo.musicPath)
                        aceMediaPlayer.prepare(recordModel.draftInfo.musicInfo.musicPath)
                        // The recording player follows the speed only in plain mode. Timing and
                        // story modes always play it at 1.
                        if (recordModel.gameModelPosition == -1) aceMediaPlayer.setSpeed(
                            1 / recordModel.nowSpeed
                        ) else aceMediaPlayer.setSpeed(1f)
                        activity?.musicTitle?.text = recordModel.draftInfo.musicInfo.musicName
                    }
                    // The report's total is summed from the clip lengths themselves, not read from
                    // videoTotalTime.
                    val totalTime = recordModel.draftInfo.videoInfoList.sumBy { info -> info.videoTime.toInt() }
                    ReportRest.instance.report(
                        EventURL.UGC_PATH,
                        "action" to "backshot",
                        "referpage" to EventPage.CHANGE_MUSIC_PAGE.value,
                        "draft" to recordModel.draftInfo.isDraft,
                        "taskid" to recordModel.draftInfo.draftID,
                        "audioid" to recordModel.draftInfo.musicInfo.musicID,
                        "param1" to totalTime,
                        "param2" to recordModel.draftInfo.videoInfoList.size
                    )
                }
            }
        }
    }

    /**
     * 选择游戏分栏
     */
    fun clickGameModel() {
        hideAllUI(true)
        activity?.gameModelDialog?.show()
        // The dialog marks the current mode as selected.
        updateGameModel(recordModel.gameModelPosition)
        ReportRest.instance.report(
            EventURL.UGC_PATH,
            "action" to "clickplay",
            "referpage" to EventPage.RECORD_PAGE.value,
            "draft" to recordModel.draftInfo.isDraft,
            "taskid" to recordModel.draftInfo.draftID,
            "audioid" to recordModel.draftInfo.musicInfo.musicID
        )
    }

    /**
     * 切换游戏分栏
     */
    fun chooseGameModel(position: Int) {
        activity?.gameModelDialog?.dismiss()
        // Choosing the current mode only closes the dialog.
        if (position == recordModel.gameModelPosition) return
        recordModel.gameModelPosition = position
        // The type stored in the draft is the mode plus one, the reverse of the mapping in
        // initView, and the timed window is cleared.
        recordModel.draftInfo.recordInfo.timeGameInfo.params.type = position + 1
        recordModel.draftInfo.recordInfo.timeGameInfo.params.start = 0L
        recordModel.draftInfo.recordInfo.timeGameInfo.params.duration = 0L
        activity?.timeProgressBar?.reset()
        activity?.timeText?.reset()
        // Switching modes selects speed tab 2, which onSpeedChange maps to 1.0, and goes back to
        // the tap-record type.
        activity?.speedTab?.resSetSelect(2)
        changeRecordType(1)
        if (position == 0 || position == 1) {
            showLocal(false)
            recordModel.draftInfo.recordInfo.timeGameInfo.action = "time"
        } else {
            showLocal(true)
            recordModel.draftInfo.recordInfo.timeGameInfo.action = ""
        }
        // Switching modes discards all footage. Only files under videoRecordPath are deleted from
        // disk, so imported local videos stay, while the list, the total and the progress nodes
        // are all cleared.
        val videoInfoList = recordModel.draftInfo.videoInfoList
        if (videoInfoList.isNotEmpty()) {
            videoInfoList.forEach {
                if (it.videoPath.contains(videoRecordPath)) {
                    val file = File(it.videoPath)
                    if (file.exists()) file.delete()
                }
            }
            recordModel.videoTotalTime = 0
            activity?.progressbar?.clearNode()
            videoInfoList.clear()
        }
        // Plain mode (-1) sends no report. Position 0 reports "clickcount" and any other value,
        // story included, reports "clickcountdown".
        if (position > -1) ReportRest.instance.report(
            EventURL.UGC_PATH,
            "action" to if (position == 0) "clickcount" else "clickcountdown",
            "referpage" to EventPage.RECORD_PAGE.value,
            "draft" to recordModel.draftInfo.isDraft,
            "taskid" to recordModel.draftInfo.draftID,
            "audioid" to recordModel.draftInfo.musicInfo.musicID
        )
    }

    /**
     * 隐藏底部所有UI
     */
    fun hideAllUI(isHide: Boolean) {
        // Hiding also forces the delete and clear buttons to GONE through showDelete's v check;
        // showing lets them appear only if footage exists.
        val visibility = if (isHide) View.GONE else View.VISIBLE
        activity?.recordView?.visibility = visibility
        activity?.pressRecord?.visibility = visibility
        if (recordModel.gameModelPosition == -1) activity?.longPressRecord?.visibility = visibility
        activity?.uiContainer?.visibility = visibility
        hideGameTab(isHide)
        showDelete(visibility)
    }

    private fun hideGameTab(isHide: Boolean) {
        val visibility = if (isHide) View.GONE else View.VISIBLE
        activity?.apply {
            // The story confirm button is hidden first and shown again only by the story branch.
            storyConfirm.visibility = View.GONE
            when (recordModel.gameModelPosition) {
                0 -> {
                    speedTab.visibility = View.GONE
                    storyContainer.visibility = View.GONE
                    timeTab1Container.visibility = visibility
                    timeTab2Container.visibility = View.GONE
                    timeProgressBar.visibility = View.GONE
                }
                1 -> {
                    speedTab.visibility = View.GONE
                    storyContainer.visibility = View.GONE
                    timeTab1Container.visibility = View.GONE
                    timeTab2Container.visibility = visibility
                    timeProgressBar.visibility = visibility
                    timeTab2.resSetSelect(recordModel.draftInfo.recordInfo.timeGameInfo.timeDownIndex)
                }
                2 -> {
                    speedTab.visibility = View.GONE
                    timeTab1Container.visibility = View.GONE
                    timeTab2Container.visibility = View.GONE
                    timeProgressBar.visibility = View.GONE
                    storyConfirm.visibility = visibility
                    storyContainer.visibility = visibility
                    // When the story tab shows while a page is still loading, the loading view
                    // appears; notifyData dismisses it.
                    if (visibility == View.VISIBLE && recordModel.isStoryLoading) showLoading()
                }
                else -> {
                    speedTab.visibility = visibility
                    storyContainer.visibility = View.GONE
                    timeTab1Container.visibility = View.GONE
                    timeTab2Container.visibility = View.GONE
                    timeProgressBar.visibility = View.GONE
                }
            }
        }
    }

    /**
     * 改变游戏分栏
     */
    fun updateGameModel(position: Int) {
        activity?.apply {
            // The bar's max is reset to maxRecordTime for each mode. One dot marks modes 0 to 2,
            // and every mode other than -1 sets its own action.
            progressbar.max = recordModel.maxRecordTime
            modelPoint1?.visibility = View.INVISIBLE
            modelPoint2?.visibility = View.INVISIBLE
            modelPoint3?.visibility = View.INVISIBLE
            storyContainer.visibility = View.GONE
            when (position) {
                0 -> {
                    recordModel.draftInfo.recordInfo.timeGameInfo.action = "time"
                    modelPoint1?.visibility = View.VISIBLE
                    gameImage.setImageResource(R.mipmap.icon_record_jishi)
                }
                1 -> {
                    recordModel.draftInfo.recordInfo.timeGameInfo.action = "time"
                    modelPoint2?.visibility = View.VISIBLE
                    gameImage.setImageResource(R.mipmap.icon_record_daojishi)
                }
                2 -> {
                    recordModel.draftInfo.recordInfo.timeGameInfo.action = ""
                    modelPoint3?.visibility = View.VISIBLE
                    gameImage.setImageResource(R.mipmap.icon_record_story)
                }
                else -> {
                    recordModel.draftInfo.recordInfo.timeGameInfo.action = ""
                    gameImage.setImageResource(R.mipmap.icon_game_model)
                }
            }
        }
    }

    /**
     * 改变进度条倒计时
     */
    fun onTimeDownChanged(position: Int) {
        // Tab positions map to 10, 20, 30 and 60 s, and unknown positions map to 30 s.
        val time = when (position) {
            0 -> 10000L
            1 -> 20000L
            2 -> 30000L
            3 -> 60000L
            else -> 30000L
        }
        recordModel.draftInfo.recordInfo.timeGameInfo.timeDownIndex = position
        // The bar takes the new length only while no window is saved; the chosen index is stored
        // in any case.
        if (recordModel.draftInfo.recordInfo.timeGameInfo.params.duration == 0L) {
            activity?.timeProgressBar?.totalTime = time
            activity?.timeProgressBar?.nowTime = time
        }
    }

    /**
     * 点击倒计时开始按钮
     */
    fun clickStartTimeDown() {
        // The countdown may start only during a recording (state 8). The button is then locked and
        // the record view dimmed so the clip can't be stopped by mistake.
        if (recordModel.recordState != 8) {
            showToast("请先开始录制")
        } else {
            activity?.timeDownImage?.isClickable = false
            activity?.timeDownImage?.setImageResource(R.mipmap.icon_down_doing_disable)
            activity?.numDownView?.start()
            activity?.recordView?.alpha = 0.6f
            ReportRest.instance.report(
                EventURL.UGC_PATH,
                "action" to "clicktime",
                "referpage" to EventPage.RECORD_PAGE.value,
                "draft" to recordModel.draftInfo.isDraft,
                "taskid" to recordModel.draftInfo.draftID,
                "audioid" to recordModel.draftInfo.musicInfo.musicID,
                "param1" to "0",
                "param3" to recordModel.draftInfo.recordInfo.timeGameInfo.params.type
            )
        }
    }

    /**
     * 点击计时开始按钮
     */
    fun clickStartTime() {
        if (recordModel.recordState != 8) {
            showToast("请先开始录制")
        } else {
            activity?.apply {
                // The count-up button toggles. State 0 starts it, state 1 stops it and saves
                // timeText.time as the window duration, and any other state only shows a toast.
                if (timeText.state == 0) {
                    timeUpImage.setImageResource(R.mipmap.icon_time_doing)
                    numDownView.start()
                    recordView.alpha = 0.6f
                    ReportRest.instance.report(
                        EventURL.UGC_PATH,
                        "action" to "clicktime",
                        "referpage" to EventPage.RECORD_PAGE.value,
                        "draft" to recordModel.draftInfo.isDraft,
                        "taskid" to recordModel.draftInfo.draftID,
                        "audioid" to recordModel.draftInfo.musicInfo.musicID,
                        "param1" to "0",
                        "param3" to recordModel.draftInfo.recordInfo.timeGameInfo.params.type
                    )
                } else if (timeText.state == 1) {
                    recordModel.draftInfo.recordInfo.timeGameInfo.params.duration = timeText.time
                    timeUpImage.setImageResource(R.mipmap.icon_time_stop)
                    timeText.stop()
                    recordView.alpha = 1f
                    ReportRest.instance.report(
                        EventURL.UGC_PATH,
                        "action" to "clicktime",
                        "referpage" to EventPage.RECORD_PAGE.value,
                        "draft" to recordModel.draftInfo.isDraft,
                        "taskid" to recordModel.draftInfo.draftID,
                        "audioid" to recordModel.draftInfo.musicInfo.musicID,
                        "param1" to "1",
                        "param3" to recordModel.draftInfo.recordInfo.timeGameInfo.params.type
                    )
                } else showToast("计时已结束")
            }
        }
    }

    /**
     * 点击重拍按钮
     */
    fun clickRestartVideo() {
        // When nothing is recording a confirmation is shown first; during a recording the reset
        // happens at once.
        if (recordModel.recordState != 8) {
            activity?.alert(Appcompat) {
                titleResource = R.string.reminder
                messageResource = R.string.reset_record_game
                positiveButton(android.R.string.yes) {
                    resetVideo(true)
                }
                negativeButton(android.R.string.no) {

                }
            }?.show()
        } else resetVideo(true)
    }

    /**
     * 重置视频片段
     */
    internal fun resetVideo(isDelete: Boolean = false) {
        // Recording is stopped first so the last clip is final, or already dropped if it is under
        // 300 ms, before the window is checked. Later recursive calls find nothing recording.
        stopRecord()
        activity?.apply {
            numDownView.reset()
            recordView.alpha = 1f
            val startTime = recordModel.draftInfo.recordInfo.timeGameInfo.params.start
            val endTime = recordModel.draftInfo.recordInfo.timeGameInfo.params.start +
                    recordModel.draftInfo.recordInfo.timeGameInfo.params.duration
            val videoInfoList = recordModel.draftInfo.videoInfoList
            if (videoInfoList.isNotEmpty()) {
                // The total must lie after the window start and no later than its end, so a total
                // exactly at the start doesn't count. isDelete bypasses this test for the first
                // clip only.
                val inTime = recordModel.videoTotalTime.toLong() in (startTime + 1)..endTime
                if (inTime || isDelete) {
                    val removed = videoInfoList.removeAt(videoInfoList.lastIndex)
                    ReportRest.instance.report(
                        EventURL.UGC_PATH,
                        "action" to "delete",
                        "referpage" to EventPage.RECORD_PAGE.value,
                        "draft" to recordModel.draftInfo.isDraft,
                        "taskid" to recordModel.draftInfo.draftID,
                        "audioid" to recordModel.draftInfo.musicInfo.musicID,
                        "param1" to "${videoInfoList.lastIndex + 1}"
                    )
                    // The file is deleted on the IO dispatcher; the list, the total and the nodes
                    // change at once on the calling thread.
                    GlobalScope.launch(Dispatchers.IO) {
                        val file = File(removed.videoPath)
                        if (file.exists()) file.delete()
                    }
                    // The total never goes below 0 when a clip is subtracted.
                    if (recordModel.videoTotalTime - removed.videoTime.toInt() < 0) recordModel.videoTotalTime = 0 else
                        recordModel.videoTotalTime -= removed.videoTime.toInt()
                    progressbar.removeLastNode()
                    // Clips keep being removed until the total reaches the window start. For
                    // example, start 10000 with clips 10000, 4000 and 3000: removing 3000 leaves
                    // 14000, the recursion removes 4000 to leave 10000, and then the window is
                    // cleared.
                    if (startTime < recordModel.videoTotalTime) {
                        resetVideo()
                    } else {
                        // Once the window's clips are removed, the timed window is cleared, which
                        // lets the game be played again from the current position.
                        recordModel.draftInfo.recordInfo.timeGameInfo.params.start = 0L
                        recordModel.draftInfo.recordInfo.timeGameInfo.params.duration = 0L
                        timeProgressBar.reset()
                        timeText.reset()
                        timeDownImage.setImageResource(R.mipmap.icon_down_start_disable)
                        timeDownImage.isClickable = true
                    }
                } else {
                    // If the total is outside the window, nothing is removed and numDownView is
                    // not reset a second time.
                    return
                }
            } else {
                // With no clips only the timer widgets and the countdown button are reset.
                timeProgressBar.reset()
                timeText.reset()
                timeDownImage.setImageResource(R.mipmap.icon_down_start_disable)
                timeDownImage.isClickable = true
            }
            numDownView.reset()
        }
    }

    /**
     * 完成倒计时
     */
    fun timeDownComplete() {
        // The finished countdown leaves its button locked with the stop icon and brings the record
        // view back to full alpha.
        activity?.timeDownImage?.isClickable = false
        activity?.timeDownImage?.setImageResource(R.mipmap.icon_down_stop)
        activity?.recordView?.alpha = 1f
    }

    /**
     * 返回时判断时间是否正在计时
     */
    fun clickRecordCancel(): Boolean {
        activity?.let {
            // Stopping is refused and true returned while either timer is running (state 1).
            if (it.timeProgressBar.state == 1 || it.timeText.state == 1) {
                showToast("正在计时，不可停止录制")
                return true
            }
        }
        return false
    }

    /**
     * 开始计时
     */
    fun startTime() {
        // Countdown mode opens the window at the current total with the bar's full length as its
        // duration, or 0 if the activity is gone. Count-up mode sets only the start; stopRecord or
        // clickStartTime fills in the duration later.
        when (recordModel.gameModelPosition) {
            1 -> {
                activity?.timeProgressBar?.start()
                recordModel.draftInfo.recordInfo.timeGameInfo.params.start =
                    recordModel.videoTotalTime.toLong()
                recordModel.draftInfo.recordInfo.timeGameInfo.params.duration =
                    activity?.timeProgressBar?.totalTime ?: 0L
            }
            0 -> {
                activity?.timeText?.start()
                recordModel.draftInfo.recordInfo.timeGameInfo.params.start =
                    recordModel.videoTotalTime.toLong()
            }
        }
    }

    /**
     * 点击故事rv
     */
    fun clickStoryItem(itemView: View, position: Int) {
        if (position != recordModel.storyPosition) {
            // Scrolls so the tapped item is centred. For example, left 600, width 200 and a 1080
            // screen give 700 − 540 = 160 px to the right. The current item is not scrolled.
            val smoothBy = itemView.left + itemView.width / 2 - AppConfig.screenWidth / 2
            activity?.storyRecycle?.smoothScrollBy(smoothBy, 0)
        }
    }

    /**
     * 选择故事，重置上一个
     */
    fun onPageSelect(position: Int) {
        // The previous item is deselected and redrawn if it still exists. An out-of-range new
        // position leaves storyPosition unchanged.
        if (recordModel.storyPosition > -1) {
            recordModel.storyListEntity.data.getOrNull(recordModel.storyPosition)?.apply {
                isSelect = false
                activity?.storyAdapter?.notifyItemChanged(recordModel.storyPosition)
            }
        }
        recordModel.storyListEntity.data.getOrNull(position)?.apply {
            recordModel.storyPosition = position
            isSelect = true
            activity?.storyAdapter?.notifyItemChanged(position)
        }
    }

    /**
     * 刷新故事列表数据
     */
    fun notifyData(oldSize: Int, changeSize: Int) {
        activity?.dismissLoading()
        // The first page selects item 0 and replaces the adapter data. Later pages are inserted
        // after oldSize.
        if (oldSize == 0) {
            if (changeSize > 0) {
                recordModel.storyListEntity.data.first().isSelect = true
                recordModel.storyPosition = 0
                activity?.storyAdapter?.notifyItemChanged(recordModel.storyPosition)
            }
            activity?.storyAdapter?.setNewData(recordModel.storyListEntity.data)
        } else activity?.storyAdapter?.notifyItemRangeInserted(oldSize, changeSize)
    }

    /**
     * 使用当前故事
     */
    fun confirmStory() {
        // Without a selected story there is nothing to download.
        val item = recordModel.storyListEntity.data.getOrNull(recordModel.storyPosition)
        if (item == null) {
            showToast("无可用素材")
            return
        }
        // The stored story points at local paths under videoResource that match the three file
        // names downFile writes, so StoryActivity reads the downloaded copies.
        story = StoryListEntity.Story().apply {
            this.cover = item.cover
            this.name = item.name
            this.storyID = item.storyID
            this.videoOrigin = videoResource + File.separator + "${item.storyID}_Origin.mp4"
            this.videoSubtitle = videoResource + File.separator + "${item.storyID}_subtitle.mp4"
            this.subtitle = videoResource + File.separator + "${item.storyID}_subtitle.ace"
        }
        val state = activity?.let { getNetState(it) }
        // Network state 0 only shows a toast, 1 downloads at once, and any other value asks before
        // downloading.
        if (state == 0) {
            showToast("当前无网络，请检查网络")
        } else if (state == 1) downFile(item)
        else {
            activity?.alert(Appcompat) {
                titleResource = R.string.reminder
                message = "当前处于非WIFI网络，是否使用流量下载？"
                positiveButton(android.R.string.ok) {
                    downFile(item)
                }
                negativeButton(android.R.string.cancel) {

                }
            }?.show()
        }
    }

    /**
     * 下载视频
     */
    internal fun downFile(item: StoryListEntity.Story) {
        // The progress view is reset to 0 and the dialog shown before the tasks start. Each task
        // saves to videoResource, reports at most every 100 ms and calls back on the UI thread.
        activity?.progressView?.percent = 0
        activity?.progressDialog?.show()
        downloadTask.add(
            DownloadTask.Builder(
                item.videoOrigin,
                videoResource,
                "${item.storyID}_Origin.mp4"
            ).setMinIntervalMillisCallbackProcess(100)
                .setAutoCallbackToUIThread(true)
                .build().apply {
                    this.enqueue(this@RecordPresenter.getListener())
                }
        ).apply {
            downloadTask.add(
                DownloadTask.Builder(
                    item.videoSubtitle,
                    videoResource,
                    "${item.storyID}_subtitle.mp4"
                ).setMinIntervalMillisCallbackProcess(100)
                    .setAutoCallbackToUIThread(true)
                    .build().apply {
                        this.enqueue(this@RecordPresenter.getListener())
                    }
            )
        }
        downloadTask.add(
            DownloadTask.Builder(
                item.subtitle,
                videoResource,
                "${item.storyID}_subtitle.ace"
            ).setMinIntervalMillisCallbackProcess(100)
                .setAutoCallbackToUIThread(true)
                .build().apply {
                    this.enqueue(this@RecordPresenter.getListener())
                }
        )
    }

    /**
     * 取消下载
     */
    fun cancelDownload() {
        // Every queued task is cancelled and the list emptied, so later callbacks find no tasks to
        // count.
        if (downloadTask.isNotEmpty()) {
            downloadTask.forEach {
                it.cancel()
            }
            downloadTask.clear()
        }
    }

    /**
     * Each task gets its own listener, but all of them share downloadTask. Tag 0 holds a task's
     * total length and tag 1 its current offset.
     */
    private fun getListener(): DownListener {
        return object :
            DownListener() {
            override fun taskEnd(
                task: DownloadTask,
                cause: EndCause,
                realCause: Exception?,
                model: SpeedCalculator
            ) {
                // A failure closes the dialog and cancels all tasks, and each completed task leaves
                // the list. The dialog closes and the story opens once the list is empty while the
                // dialog shows.
                when (cause) {
                    EndCause.ERROR -> {
                        showToast("下载失败")
                        activity?.progressDialog?.dismiss()
                        cancelDownload()
                    }
                    // Only COMPLETED removes a task. Other causes, such as a cancel, leave the
                    // list as it is.
                    EndCause.COMPLETED -> downloadTask.remove(task)
                    else -> {
                    }
                }
                val isShow = activity?.progressDialog?.isShowing ?: false
                if (isShow && downloadTask.isEmpty()) {
                    activity?.progressDialog?.dismiss()
                    jumpToStory()
                }
            }

            override fun progress(
                task: DownloadTask,
                currentOffset: Long,
                taskSpeed: SpeedCalculator
            ) {
                // The percentage is summed over the tasks still in the list. With totals 8000000
                // and 2000000 and offsets 4000000 and 1000000 it is 50; a completed task drops out
                // of both sums.
                task.addTag(1, currentOffset)
                val currentOffsetTotal = downloadTask.map {
                    (it.getTag(1) ?: 0L) as Long
                }.sum()
                val totalLength = downloadTask.map {
                    (it.getTag(0) ?: 0L) as Long
                }.sum()
                // No percentage is shown before any total length is known, which avoids dividing
                // by zero.
                if (totalLength > 0) {
                    activity?.progressView?.percent = (currentOffsetTotal * 100 / totalLength).toInt()
                }
            }

            override fun infoReady(
                task: DownloadTask,
                info: BreakpointInfo,
                fromBreakpoint: Boolean,
                model: Listener4SpeedAssistExtend.Listener4SpeedModel
            ) {
                // Each time a task learns its size, the sizes known so far are summed and compared
                // with free storage. Reaching it cancels everything and closes the dialog.
                task.addTag(0, info.totalLength)
                val totalLength = downloadTask.map {
                    (it.getTag(0) ?: 0L) as Long
                }.sum()
                if (totalLength >= getSDAvailableSize()) {
                    cancelDownload()
                    activity?.progressDialog?.dismiss()
                    showToast("手机内存不足，无法下载")
                }
            }
        }
    }

    fun jumpToStory() {
        // Opens the story screen with a fresh draft holding only the story; with no story set
        // nothing happens.
        story?.let {
            val draftInfo = DraftInfo()
            draftInfo.audioInfo.story = it
            activity?.startActivity<StoryActivity>(ArgumentKey.DRAFT.value to draftInfo)
        }
    }

    /**
     * Recording end and error callbacks from the engine are left without handling; stopRecord
     * manages clip state itself.
     */
    override fun onCaptureRecordingFinished(deviceIndex: Int) {

    }

    override fun onCaptureRecordingError(deviceIndex: Int) {
    }
}
