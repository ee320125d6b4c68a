/*
 * Drives a video editing screen: from a draft it builds one preview timeline holding a video track
 * of the recorded clips, a music track and a voice-over track. It connects that timeline to the
 * activity's live window and keeps it looping. The cover picker, voice recorder panel, music-cut
 * dialog and volume dialog all act on this same timeline and write their results back into the
 * draft held by the edit model. initData must run first, because it calls initTimeline, which
 * creates the timeline and tracks that every other method uses. Leaving the screen goes either
 * through saveCover, which grabs frames for a background task and then opens the release screen,
 * or back to recording.
 */
package com.draralio.ace.buildVideo.edit

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import com.google.gson.reflect.TypeToken
import com.meicam.sdk.NvsAudioClip
import com.meicam.sdk.NvsAudioResolution
import com.meicam.sdk.NvsAudioTrack
import com.meicam.sdk.NvsMultiThumbnailSequenceView
import com.meicam.sdk.NvsRational
import com.meicam.sdk.NvsStreamingContext
import com.meicam.sdk.NvsTimeline
import com.meicam.sdk.NvsVideoResolution
import com.meicam.sdk.NvsVideoTrack
import com.draralio.ace.R
import com.draralio.ace.buildVideo.BuildVideoPresenter
import com.draralio.ace.buildVideo.DraftInfo
import com.draralio.ace.buildVideo.MusicCutDialog
import com.draralio.ace.buildVideo.MusicInfo
import com.draralio.ace.buildVideo.VolumeChangeDialog
import com.draralio.ace.buildVideo.record.RecordActivity
import com.draralio.ace.buildVideo.release.ReleaseVideoActivity
import com.draralio.ace.utils.ArgumentKey
import com.draralio.ace.utils.ArgumentValue
import com.draralio.ace.widget.AudioWaveView
import com.draralio.common.AppConfig
import com.draralio.common.gsonInstance
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.EventType
import com.draralio.common.utils.draftVideo
import com.draralio.common.utils.gifPath
import com.draralio.common.utils.videoRecordPath
import com.draralio.common.utils.checkPermissionWithAlert
import com.draralio.net.report.EventPage
import com.draralio.net.report.EventURL
import com.draralio.net.rest.ReportRest
import com.draralio.record.AudioRecord
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.jetbrains.anko.alert
import org.jetbrains.anko.dip
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textResource

/**
 * Serves as the streaming engine's playback and compile listener. The playback callbacks are
 * registered in initData and the compile callback in initTimeline, and onPlaybackEOF is what makes
 * the preview loop.
 */
class EditVideoPresenter(activity: EditVideoActivity) : BuildVideoPresenter<EditVideoActivity>(activity), NvsStreamingContext.PlaybackCallback, NvsStreamingContext.CompileCallback, NvsStreamingContext.PlaybackCallback2 {

    /**
     * The timeline and the three tracks below are assigned only in initTimeline, so reading them
     * before initData has reached that call fails.
     */
    internal lateinit var timeLine: NvsTimeline
    private lateinit var videoTrack: NvsVideoTrack
    private lateinit var musicTrack: NvsAudioTrack
    private lateinit var audioTrack: NvsAudioTrack
    /**
     * Holds the music clip only when the draft has a music path or new music was picked;
     * initCutView and endCutMusic test it to decide whether cutting is possible.
     */
    private var audioClip: NvsAudioClip? = null
    private val nvsRational: NvsRational by lazy { NvsRationalProvider() }
    internal val streamContext: NvsStreamingContext by lazy { StreamContextProvider() }
    internal val editVideoModel: EditVideoModel by lazy { EditVideoModel(this) }
    private val musicCutDialog: MusicCutDialog by lazy { MusicCutDialogProvider(activity, this)() }
    private val volumeDialog: VolumeChangeDialog by lazy { VolumeDialogProvider(activity, this)() }
    /**
     * Becomes true at the end of initTimeline; onResume restarts playback only after that.
     */
    var isInit = false
    /**
     * Set to true while cover files are being produced, so that a second nextStep returns early
     * instead of starting another save.
     */
    internal var coverCreating = false

    fun initData(draftInfo: DraftInfo) {
        // With no clips there is nothing to build a timeline from, so the screen closes before any
        // track exists.
        if (draftInfo.videoInfoList.isEmpty()) {
            showToast("没有视频片段！")
            isInit = false
            activity?.finish()
            return
        }
        editVideoModel.draftInfo = draftInfo
        // isDraft is compared as the string "1", not a number.
        if (editVideoModel.draftInfo.isDraft == "1") {
            activity?.leftText?.textResource = R.string.back_to_record
        }
        // initTimeline must come before initCutView, since it is what sets audioClip.
        initTimeline()
        initCutView()
        streamContext.setPlaybackCallback(this)
        streamContext.setPlaybackCallback2(this)
        if(!streamContext.connectTimelineWithLiveWindow(timeLine, activity?.liveWindow)){
            showToast("初始化失败！")
            return
        }
        //设置循环播放
        streamContext.playbackTimeline(timeLine, 0, -1, 1, true, 0)
        //封面控件的监听
        activity?.coverView?.actionMove = { imageView, translationX, time -> onCoverMove(imageView, translationX, time) }
        activity?.coverView?.actionEnd = object :(ImageView, Float, Long) -> Unit{
            override fun invoke(imageView: ImageView, translationX: Float, time: Long) {
                onCoverMoveStop(imageView, translationX, time)
            }
        }
        activity?.coverView?.actionClick = {
            when (it) {
                R.id.edit_video_cover_back -> {
                    activity?.coverView?.let {
                        // On back, the preview bitmap is reset to the stored cover time, so a
                        // discarded choice is not left on screen.
                        val bitmap = streamContext.grabImageFromTimeline(timeLine, editVideoModel.draftInfo.coverTime, nvsRational)
                        it.setBitmap(bitmap)
                    }
                    selectCover()
                }
                R.id.edit_video_cover_ok -> {
                    selectCover()
                    val coverTime = editVideoModel.draftInfo.coverTime
                    // changeCover is set when the picked time differs from the stored one, and
                    // also when coverView is null, because a null result falls back to false and
                    // is then negated. Example: stored 1, picked 2,000,000 µs, so changeCover
                    // becomes true, coverTime becomes 2,000,000 and saveCover rebuilds the cover
                    // files.
                    if (!(activity?.coverView?.let { coverTime == it.selectCoverTime } ?: false)) {
                        editVideoModel.changeCover = true
                    }
                    editVideoModel.draftInfo.coverTime = activity?.coverView?.selectCoverTime ?: 0
                }
            }
        }
        activity?.audioRecordView?.actionClick = {
            when (it) {
                R.id.edit_audio_back -> openAudioRecord()
                R.id.edit_audio_ok -> {
                    // The wave data is saved on an IO coroutine while the panel is closed on the
                    // calling thread.
                    GlobalScope.launch(Dispatchers.IO) {
                        saveAudioWaveData(this@EditVideoPresenter)
                    }
                    openAudioRecord()
                }
            }
        }
        // true plays from the panel's nowTime; false only seeks the timeline to nowTime.
        activity?.audioRecordView?.playOrStop = {
            it?.let { play ->
                if (play) {
                    activity?.audioRecordView?.let {
                        streamContext.playbackTimeline(timeLine, it.nowTime, -1, 1, true, 0)
                    }
                } else {
                    activity?.audioRecordView?.let {
                        streamContext.seekTimeline(timeLine, it.nowTime, 1, 0)
                    }
                }
            }
        }
        activity?.audioRecordView?.scrollChange = {
            var position: Long = it
            if (streamContext.streamingEngineState != NvsStreamingContext.STREAMING_ENGINE_STATE_PLAYBACK) {
                if (position > timeLine.duration) {
                    position = timeLine.duration
                }
                streamContext.seekTimeline(timeLine, position, 1, 0)
            }
        }
        activity?.audioRecordView?.recordListener = { state, audioData ->
            when (state) {
                // On STOP the recorded audio is placed at the panel's nowTime. On RECORDING,
                // playback starts from nowTime so the video runs under the voice, and
                // onPlaybackEOF does not restart it while recording.
                AudioRecord.State.STOP -> {
                    activity?.audioRecordView?.nowTime?.let {
                        streamContext.seekTimeline(timeLine, it, 1, 0)
                        audioTrack.addClip(audioData, it)
                    }
                }
                AudioRecord.State.RECORDING -> {
                    activity?.audioRecordView?.nowTime?.let {
                        streamContext.seekTimeline(timeLine, it, 1, 0)
                        streamContext.playbackTimeline(timeLine, it, -1, 1, true, 0)
                    }
                }
                else -> {}
            }
        }
        activity?.audioRecordView?.audioAdd = { dataPath, position ->
            if (File(dataPath).exists()) {
                audioTrack.addClip(dataPath, position)
            }
        }
        activity?.audioRecordView?.audioDelete = { _, position ->
            val clip = audioTrack.getClipByTimelinePosition(position)
            clip?.index?.let { audioTrack.removeClip(it, true) }
        }
        activity?.coverView?.let {
            // A stored cover time beyond the timeline, for example after clips were trimmed
            // shorter, is reset to 1 µs and the old cover file is deleted, so saveCover has to
            // regenerate it.
            if (editVideoModel.draftInfo.coverTime > timeLine.duration) {
                editVideoModel.draftInfo.coverTime = 1
                val file = File(editVideoModel.draftInfo.coverPath)
                if (file.exists()) {
                    file.delete()
                }
            }
            val bitmap = streamContext.grabImageFromTimeline(timeLine, editVideoModel.draftInfo.coverTime, nvsRational)
            it.setBitmap(bitmap)
        }

        // The game overlay is set up and shown only when the draft's game type is non-zero.
        if (editVideoModel.draftInfo.recordInfo.timeGameInfo.params.type != 0) {
            activity?.gamePlayView?.setData(editVideoModel.draftInfo.recordInfo.timeGameInfo)
            activity?.gamePlayView?.visibility = View.VISIBLE
        }
    }

    private fun initCutView() {

        // Without a music clip the cut button is drawn at half opacity with the disabled icon.
        activity?.let {
            if (audioClip == null) {
                it.cutText.alpha = 0.5f
                it.cutImage.imageResource = R.mipmap.cut_music_unenable
            } else {
                it.cutText.alpha = 1f
                it.cutImage.imageResource = R.mipmap.cut_music_enable
            }
        }
    }

    fun clickCutMusic() {
        // Cutting needs a music path; otherwise only a toast is shown.
        if (editVideoModel.draftInfo.musicInfo.musicPath.isEmpty()) {
            showToast("你没有选择音乐")
            return
        }
        activity?.viewContainer?.visibility = View.GONE
        musicCutDialog.show()
        streamContext.seekTimeline(timeLine, 0, 1, 0)
        streamContext.playbackTimeline(timeLine, 0, -1, 1, true, 0)
        // The length shown is capped at the video length in ms. Example: start 2000, end 30000,
        // timeline 15,000,000 µs gives 15000 ms; 28000 > 15000, so show = 17000.
        val show = if (editVideoModel.draftInfo.musicInfo.end - editVideoModel.draftInfo.musicInfo.start > timeLine.duration / 1000) {
            editVideoModel.draftInfo.musicInfo.start + timeLine.duration / 1000
        } else {
            editVideoModel.draftInfo.musicInfo.end
        }
        musicCutDialog.setTotalTime(show)
                .setStartTime(editVideoModel.draftInfo.musicInfo.start)
                .show()
        ReportRest.instance.report(EventURL.UGC_PATH, "action" to "cutmusic",
                "referpage" to EventPage.EDIT_VIDEO_PAGE.value,
                "draft" to editVideoModel.draftInfo.isDraft,
                "taskid" to editVideoModel.draftInfo.draftID,
                "audioid" to editVideoModel.draftInfo.musicInfo.musicID)
    }

    override fun startCutMusic() {
        // Playback is stopped while the user works in the cut dialog.
        streamContext.stop()
    }

    override fun onResume() {
        super.onResume()
        // The timeline restarts only when the voice panel is hidden, because that panel drives
        // playback itself.
        if ((activity?.audioRecordView?.visibility == View.GONE) && isInit) {
            streamContext.playbackTimeline(timeLine, 0, -1, 1, true, 0)
        }
    }

    override fun onPause() {
        // The recorder panel is paused before the engine is stopped.
        activity?.let {
            it.audioRecordView?.onPause()
        }
        streamContext.stop()
    }

    override fun completeCutMusic(start: Float, end: Float) {
        activity?.viewContainer?.visibility = View.VISIBLE
    }

    override fun endCutMusic(start: Float, end: Float) {
        // The cut is stored in ms and multiplied by 1000 for the µs clip range; start 1500.7 is
        // truncated to 1500 and becomes 1,500,000.
        editVideoModel.draftInfo.musicInfo.start = start.toLong()
        editVideoModel.draftInfo.musicInfo.end = end.toLong()
        audioClip?.let {
            musicTrack.removeAllClips()
            musicTrack.appendClip(editVideoModel.draftInfo.musicInfo.musicPath, start.toLong() * 1000, end.toLong() * 1000)
        }
        // Replays from 0 so the new music range is heard from its start.
        streamContext.seekTimeline(timeLine, 0, 1, 0)
        streamContext.playbackTimeline(timeLine, 0, -1, 1, true, 0)
    }

    fun clickChangeVolume() {
        // Gains are stored as floats and scaled by 10 to slider ints, e.g. 0.5 becomes 5. The
        // flags enable the original slider only when canChangeVolume is 1, the music slider when a
        // music path is set, and the voice slider when the trimmed voice data path is non-empty.
        volumeDialog.updateProgress(
                (editVideoModel.draftInfo.originalVolume * 10).toInt(),
                (editVideoModel.draftInfo.musicVolume * 10).toInt(),
                (editVideoModel.draftInfo.audioVolume * 10).toInt(),
                editVideoModel.draftInfo.canChangeVolume == 1,
                editVideoModel.draftInfo.musicInfo.musicPath.isNotEmpty(),
                editVideoModel.draftInfo.audioInfo.dataPath.trim().isNotEmpty())
                .show()
        activity?.viewContainer?.visibility = View.GONE
    }

    override fun musicVolumeChange(progress: Int) {
        // The inverse of clickChangeVolume: progress 7 sets gain 0.7 on both channels and saves it
        // so the draft matches the track.
        val value = progress / 10f
        musicTrack.setVolumeGain(value, value)
        editVideoModel.draftInfo.musicVolume = value
    }

    override fun audioVolumeChange(progress: Int) {
        val value = progress / 10f
        audioTrack.setVolumeGain(value, value)
        editVideoModel.draftInfo.audioVolume = value
    }

    override fun originalVolumeChange(progress: Int) {
        // Ignored when canChangeVolume is 0, matching initTimeline, which muted the video track in
        // that case.
        if (editVideoModel.draftInfo.canChangeVolume != 0) {
            val value = progress / 10f
            videoTrack.setVolumeGain(value, value)
            editVideoModel.draftInfo.originalVolume = value
        }
    }

    override fun completeVolume() {
        activity?.viewContainer?.visibility = View.VISIBLE
    }

    fun selectCover() {
        activity?.coverView?.let {
            // Toggles the cover picker: opening hides the voice panel and the main controls,
            // closing restores them.
            if (it.visibility == View.GONE) {
                it.visibility = View.VISIBLE
                activity?.audioRecordView?.visibility = View.GONE
                val shortViewLayoutParams = (activity?.liveWindow?.layoutParams)
                if (shortViewLayoutParams is RelativeLayout.LayoutParams) {
                    // A 50 dp top margin on the live window makes room for the picker; closing
                    // sets it back to zero.
                    shortViewLayoutParams.setMargins(0, it.context.dip(50), 0, 0)
                }
                // The thumbnail strip is scaled from the timeline duration in µs, then moved to
                // the stored cover time, where the preview is also seeked.
                it.setPixelPerMicrosecond(timeLine.duration)
                it.setProgress(editVideoModel.draftInfo.coverTime)
                streamContext.seekTimeline(timeLine, editVideoModel.draftInfo.coverTime, 1, 0)
                activity?.viewContainer?.visibility = View.GONE
            } else {

                val shortViewLayoutParams = (activity?.liveWindow?.layoutParams)
                if (shortViewLayoutParams is RelativeLayout.LayoutParams) {
                    shortViewLayoutParams.setMargins(0, 0, 0, 0)
                }
                streamContext.seekTimeline(timeLine, 0, 1, 0)

                it.visibility = View.GONE
                activity?.viewContainer?.visibility = View.VISIBLE
                // Closing returns the preview to looping from 0.
                streamContext.playbackTimeline(timeLine, 0, -1, 1, true, 0)
            }
        }
        // Reported on both opening and closing.
        ReportRest.instance.report(EventURL.UGC_PATH, "action" to "selectcover",
                "referpage" to EventPage.EDIT_VIDEO_PAGE.value,
                "draft" to editVideoModel.draftInfo.isDraft,
                "taskid" to editVideoModel.draftInfo.draftID,
                "audioid" to editVideoModel.draftInfo.musicInfo.musicID)
    }

    fun clickWindow() {
        // Tapping the preview toggles recorder playback only while the voice panel is visible;
        // otherwise it does nothing.
        if (activity?.audioRecordView?.visibility == View.VISIBLE) {
            activity?.audioRecordView?.let {
                it.isPlay = !it.isPlay
            }
        }
    }

    fun openAudioRecord() {
        activity?.let {
            val audioRecordView = it.audioRecordView
            // Same toggle pattern as selectCover, but for the voice panel; opening seeks to the
            // panel's nowTime so the preview shows where recording will land.
            if (audioRecordView.visibility == View.GONE) {
                audioRecordView.visibility = View.VISIBLE
                it.coverView.visibility = View.GONE

                val shortViewLayoutParams = (it.liveWindow.layoutParams)
                if (shortViewLayoutParams is RelativeLayout.LayoutParams) {
                    shortViewLayoutParams.setMargins(0, audioRecordView.context.dip(50), 0, 0)
                }
                streamContext.seekTimeline(timeLine, audioRecordView.nowTime, 1, 0)
                it.viewContainer.visibility = View.GONE
            } else {

                val shortViewLayoutParams = (it.liveWindow.layoutParams)
                if (shortViewLayoutParams is RelativeLayout.LayoutParams) {
                    shortViewLayoutParams.setMargins(0, 0, 0, 0)
                }
                streamContext.seekTimeline(timeLine, 0, 1, 0)
                audioRecordView.visibility = View.GONE
                it.viewContainer.visibility = View.VISIBLE
                streamContext.playbackTimeline(timeLine, 0, -1, 1, true, 0)
            }
            ReportRest.instance.report(EventURL.UGC_PATH, "action" to "voice",
                    "referpage" to EventPage.EDIT_VIDEO_PAGE.value,
                    "draft" to editVideoModel.draftInfo.isDraft,
                    "taskid" to editVideoModel.draftInfo.draftID,
                    "audioid" to editVideoModel.draftInfo.musicInfo.musicID)
        }
    }

    private fun onCoverMoveStop(imageView: ImageView, translationX: Float, time: Long) {
        // On release a frame at the chosen time is grabbed into the image view; while dragging,
        // onCoverMove only seeks the live window.
        imageView.setImageBitmap(streamContext.grabImageFromTimeline(timeLine, time, nvsRational))
    }

    private fun onCoverMove(imageView: ImageView, transitionX: Float, time: Long) {
        streamContext.seekTimeline(timeLine, time, 1, 0)
    }

    fun selectMusic() {
        // Playback is stopped before the music picker opens; the chosen music comes back through
        // message as MUSIC_BACK_EDIT.
        streamContext.stop()
        activity?.startActivity<SelectMusicActivity>(ArgumentKey.DRAFT.value to editVideoModel.draftInfo, ArgumentKey.FRAGMENT_SELECT_MUSIC_FROM.value to ArgumentValue.EDIT)
        ReportRest.instance.report(EventURL.UGC_PATH, "action" to "selectmusic",
                "referpage" to EventPage.EDIT_VIDEO_PAGE.value,
                "draft" to editVideoModel.draftInfo.isDraft,
                "taskid" to editVideoModel.draftInfo.draftID,
                "audioid" to editVideoModel.draftInfo.musicInfo.musicID)
    }

    private fun initTimeline() {
        // The timeline is fixed at 720x1280 with square pixels, 25 fps and 44.1 kHz stereo audio.
        val videoEditRes = NvsVideoResolution()
        videoEditRes.imageWidth = 720
        videoEditRes.imageHeight = 1280
        videoEditRes.imagePAR = NvsRational(1, 1)
        val videoOutFps = NvsRational(25, 1)
        val audioEditRes = NvsAudioResolution()
        audioEditRes.sampleRate = 44100
        audioEditRes.channelCount = 2
        timeLine = streamContext.createTimeline(videoEditRes, videoOutFps, audioEditRes)
        videoTrack = timeLine.appendVideoTrack()
        // Clips are appended in list order, each with its own speed.
        editVideoModel.draftInfo.videoInfoList.forEach {
            val videoClip = videoTrack.appendClip(it.videoPath)
            videoClip?.changeSpeed(it.speed)
            val fileInfo = streamContext.getAVFileInfo(it.videoPath)

            //横向拍摄的视频，需要判断旋转的角度，媒体视频显示的角度顺序始终是在屏幕上的顺序，录制视频会有180度的角度偏移
            if ((it.videoPath.contains(videoRecordPath) || it.videoPath.contains(draftVideo)) && !it.isLocal) {
                if (fileInfo != null) {
                    when (fileInfo.getVideoStreamRotation(0)) {
                        3 -> videoClip?.extraVideoRotation = 1
                        1 -> videoClip?.extraVideoRotation = 3
                        else -> {
                        }
                    }
                }
            }
            // Draft trims are in ms and become µs here. The out point is clamped to the file
            // length: trimOut 5000 gives 5,000,000, a 4,200,000 µs file yields 4,200,000, and
            // missing file info keeps the trim value.
            videoClip?.changeTrimInPoint(it.trimIn * 1000, true)
            videoClip?.changeTrimOutPoint(if (fileInfo == null || fileInfo.duration > it.trimOut * 1000) it.trimOut * 1000 else fileInfo.duration, true)
        }
        val thumbList = ArrayList<NvsMultiThumbnailSequenceView.ThumbnailSequenceDesc>()
        // Descriptors are read back from the trimmed clips so the thumbnails line up with timeline
        // positions; the same list feeds both the cover and voice views.
        for (i in 0 until videoTrack.clipCount) {
            val clip = videoTrack.getClipByIndex(i)
            val desc: NvsMultiThumbnailSequenceView.ThumbnailSequenceDesc = NvsMultiThumbnailSequenceView.ThumbnailSequenceDesc()
            desc.mediaFilePath = clip.filePath
            desc.inPoint = clip.inPoint
            desc.outPoint = clip.outPoint
            desc.trimIn = clip.trimIn
            desc.trimOut = clip.trimOut
            desc.stillImageHint = false
            thumbList.add(desc)
        }
        activity?.coverView?.setSequenceDescArray(thumbList)
        activity?.audioRecordView?.setSequenceDescArray(thumbList, timeLine)
        // The music track is appended before the voice track, and each starts with the gain stored
        // in the draft.
        musicTrack = timeLine.appendAudioTrack()
        musicTrack.setVolumeGain(editVideoModel.draftInfo.musicVolume, editVideoModel.draftInfo.musicVolume)
        audioTrack = timeLine.appendAudioTrack()
        audioTrack.setVolumeGain(editVideoModel.draftInfo.audioVolume, editVideoModel.draftInfo.audioVolume)
        val dataPath = editVideoModel.draftInfo.audioInfo.dataPath.trim()
        // The voice data file is JSON mapping each voice clip file path to its wave lines; it is
        // read on an IO coroutine.
        if (dataPath.isNotEmpty() && File(dataPath).exists()) {
            GlobalScope.launch(Dispatchers.IO) {
                var lineDataMap: LinkedHashMap<String, MutableList<AudioWaveView.LineData>>? = null
                if (File(dataPath).exists()) {
                    val result = ByteArrayOutputStream()
                    val stream = FileInputStream(dataPath)
                    try {
                        val buffer = ByteArray(2048)
                        // Reads in 2048-byte chunks until read returns -1.
                        var len = stream.read(buffer)
                        while (len != -1) {
                            result.write(buffer, 0, len)
                            len = stream.read(buffer)
                        }
                        val arrType = object : TypeToken<LinkedHashMap<String, MutableList<AudioWaveView.LineData>>>() {}.type
                        // Parsed as UTF-8 text into the map. An EOFException leaves the map null,
                        // and the stream is closed in finally either way.
                        lineDataMap = gsonInstance.fromJson<Any>(result.toString("UTF-8"), arrType) as LinkedHashMap<String, MutableList<AudioWaveView.LineData>>
                    } catch (e: EOFException) {
                    } finally {
                        stream.close()
                    }
                }
                // Track edits and view updates are done back on the UI thread.
                activity?.runOnUiThread {
                lineDataMap?.let {
                    val iterator = it.entries.iterator()
                    while (iterator.hasNext()) {
                        val (key, value) = iterator.next()
                        // An entry's first line time is where its clip starts. Only non-empty
                        // entries starting before the timeline end are added; among those, entries
                        // whose file is missing are removed from the map, so the panel does not
                        // show them.
                        if (value.isNotEmpty()
                                && value.first().time < timeLine.duration) {
                            if (File(key).exists()) {
                                audioTrack.addClip(key, value.first().time)
                            } else {
                                iterator.remove()
                            }
                        }
                    }
                    // Playback starts from 0 only if it is not already running.
                    if (streamContext.streamingEngineState != NvsStreamingContext.STREAMING_ENGINE_STATE_PLAYBACK) {
                        streamContext.playbackTimeline(timeLine, 0, -1, 1, true, 0)
                    }
                }

                // The map is passed to the panel even when parsing left it null.
                activity?.audioRecordView?.setAudioData(lineDataMap)
                }
            }
        }

        // canChangeVolume 0 mutes the original sound completely.
        if (editVideoModel.draftInfo.canChangeVolume == 0) {
            videoTrack.setVolumeGain(0f, 0f)
        } else {
            videoTrack.setVolumeGain(editVideoModel.draftInfo.originalVolume, editVideoModel.draftInfo.originalVolume)
        }

        //音乐部分
        val musicInfo = editVideoModel.draftInfo.musicInfo
        musicInfo.musicPath.let { musicPath ->
            if (!musicPath.isEmpty()) {
                // An end of 0 means uncut, so the whole music duration is used.
                if (musicInfo.end == 0L) {
                    musicInfo.end = musicInfo.musicDuration.toLong()
                }
                // The music range in ms becomes µs for the clip.
                audioClip = musicTrack.appendClip(musicPath, musicInfo.start * 1000, musicInfo.end * 1000)
                // The dialog gets the video length and music length, both in ms as floats, plus
                // the cut start.
                musicCutDialog
                        .setMusicData(timeLine.duration / 1000f, editVideoModel.draftInfo.musicInfo.musicDuration.toFloat())
                musicCutDialog
                        .setCutPosition(editVideoModel.draftInfo.musicInfo.start.toFloat())
            }
        }
        // Gains are read back from the tracks so the draft holds what was applied, e.g. 0 for the
        // original sound when it was muted.
        editVideoModel.draftInfo.musicVolume = musicTrack.volumeGain.leftVolume
        editVideoModel.draftInfo.originalVolume = videoTrack.volumeGain.leftVolume
        editVideoModel.draftInfo.audioVolume = audioTrack.volumeGain.leftVolume
        streamContext.setCompileCallback(this)
        isInit = true
    }

    override fun onPlaybackEOF(timeline: NvsTimeline?) {
        // Restarts at 0 to loop the preview, except while the voice panel is recording.
        if (activity?.audioRecordView?.state != AudioRecord.State.RECORDING) {
            streamContext.playbackTimeline(timeLine, 0, -1, 1, true, 0)
        }
    }

    override fun onPlaybackStopped(timeline: NvsTimeline?) {
    }

    override fun onPlaybackPreloadingCompletion(timeline: NvsTimeline?) {
    }

    override fun musicProgressToMax() {

    }

    override fun onPlaybackTimelinePosition(timeline: NvsTimeline?, position: Long) {
        // Converts µs to ms. The cut dialog shows the music start plus elapsed time: start 2000 at
        // position 3,500,000 gives 5500.
        val positionMs = position / 1000
        musicCutDialog.setCurrentPosition((editVideoModel.draftInfo.musicInfo.start + positionMs).toFloat())
        if (activity?.audioRecordView?.visibility == View.VISIBLE) {
            activity?.audioRecordView?.setNowPosition(position)
        }
        // The game overlay gets the time in ms only when the game type is non-zero and it is
        // enabled.
        if( editVideoModel.draftInfo.recordInfo.timeGameInfo.params.type != 0 && editVideoModel.draftInfo.recordInfo.timeGameInfo.isAble){
            activity?.gamePlayView?.setTime(positionMs)
        }
    }

    override fun onCompileProgress(timeline: NvsTimeline?, progress: Int) {
    }

    override fun onCompileFailed(timeline: NvsTimeline?) {
        showToast("生成失败")
    }

    override fun onCompileFinished(timeline: NvsTimeline?) {
        showToast("完成")
    }

    fun nextStep() {
        saveCover()
    }

    private fun saveCover() {
        if (coverCreating) {
            return
        }
        // If the cover is unchanged and its file exists, the flow goes straight to release;
        // otherwise the old cover file is deleted.
        if (!editVideoModel.changeCover && File(editVideoModel.draftInfo.coverPath).exists()) {
            coverCreating = false
            jumpToRelease()
            return
        } else {
            val file = File(editVideoModel.draftInfo.coverPath)
            if (file.exists()) {
                file.delete()
            }
        }
        coverCreating = true
        val coverName = editVideoModel.draftInfo.draftID + ".jpeg"
        // The GIF is named by draft ID under gifPath; existing files with this name and with the
        // cover name are deleted first.
        val gifPath = com.draralio.common.utils.gifPath + File.separator + editVideoModel.draftInfo.draftID + ".gif"
        var fileCover = File(coverName)
        if (fileCover.exists()) {
            fileCover.delete()
        }
        fileCover = File(gifPath)
        if (fileCover.exists()) {
            fileCover.delete()
        }
        var coverTime = editVideoModel.draftInfo.coverTime
        // Clamps the start so the last frame, 300,000 µs later, stays inside the timeline: with a
        // 3,000,000 µs timeline, cover 2,800,000 becomes 2,600,000 and frames run from 2.6 s to
        // 2.9 s.
        if (coverTime + 400000 > timeLine.duration) {
            coverTime = timeLine.duration - 400000
        }
        if (!::timeLine.isInitialized) {
            return
        }
        // frames stepping forward and back again around the cover for the GIF
        val arrayBitmap = listOf<Bitmap>(
                streamContext.grabImageFromTimeline(timeLine, coverTime, nvsRational),
                streamContext.grabImageFromTimeline(timeLine, coverTime + 100000, nvsRational),
                streamContext.grabImageFromTimeline(timeLine, coverTime + 200000, nvsRational),
                streamContext.grabImageFromTimeline(timeLine, coverTime + 300000, nvsRational),
                streamContext.grabImageFromTimeline(timeLine, coverTime + 200000, nvsRational),
                streamContext.grabImageFromTimeline(timeLine, coverTime + 100000, nvsRational),
                streamContext.grabImageFromTimeline(timeLine, coverTime, nvsRational))
        // The still image uses the unclamped cover time; the GIF frames, the still image and both
        // paths go to CoverSaveTask inside doAsync.
        val bitmap = streamContext.grabImageFromTimeline(timeLine, editVideoModel.draftInfo.coverTime, nvsRational)
        doAsync {
            CoverSaveTask(arrayBitmap, gifPath, bitmap, coverName, this@EditVideoPresenter)(this)
        }
    }

    internal fun jumpToRelease() {
        // The release screen receives EDIT as its source and the whole draft.
        val intent = Intent(activity, ReleaseVideoActivity::class.java)
        intent.putExtra(ArgumentKey.ACTIVITY_RELEASE_FROM.value, ArgumentValue.EDIT.name)
        intent.putExtra(ArgumentKey.DRAFT.value, editVideoModel.draftInfo)
        ReportRest.instance.report(EventURL.UGC_PATH, "action" to "inpublish",
                "referpage" to EventPage.EDIT_VIDEO_PAGE.value,
                "draft" to editVideoModel.draftInfo.isDraft,
                "taskid" to editVideoModel.draftInfo.draftID,
                "audioid" to editVideoModel.draftInfo.musicInfo.musicID)
        activity?.startActivity(intent)
    }

    fun destroy() {
    }

    fun onBackPressed(): Boolean {
        // Back presses first close the cover picker, then the voice panel; returning true marks
        // the press as handled.
        if (activity?.coverView?.visibility == View.VISIBLE) {
            selectCover()
            return true
        } else if (activity?.audioRecordView?.visibility == View.VISIBLE) {
            openAudioRecord()
            return true
        } else if (editVideoModel.draftInfo.isLocal == 1) {
            activity?.alert {
                titleResource = R.string.reminder
                messageResource = R.string.local_edit_back
                positiveButton(android.R.string.ok, BackConfirmHandler(this@EditVideoPresenter))
                negativeButton(android.R.string.cancel, BackCancelHandler)
            }?.show()
            return true
        } else {
            // When maxRecordSec is not negative, camera, storage and audio permissions are
            // checked; when they are granted, RecordActivity opens with the draft and this screen
            // finishes. This branch returns false.
            if (AppConfig.initConfig.maxRecordSec >= 0) {
                activity?.checkPermissionWithAlert("主人您没有开启权限，无法使用拍摄功能\uD83D\uDE22",
                        0,
                        {
                            val intent = Intent(activity, RecordActivity::class.java)
                            intent.putExtra(ArgumentKey.DRAFT.value, editVideoModel.draftInfo)
                            ReportRest.instance.report(EventURL.UGC_PATH, "action" to "backshot",
                                    "referpage" to EventPage.EDIT_VIDEO_PAGE.value,
                                    "draft" to editVideoModel.draftInfo.isDraft,
                                    "taskid" to editVideoModel.draftInfo.draftID,
                                    "audioid" to editVideoModel.draftInfo.musicInfo.musicID)
                            activity?.startActivity(intent)
                            activity?.finish()
                        },
                        null,
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.RECORD_AUDIO)
            } else {
                showToast("暂不支持拍摄")
            }
            return false
        }
    }

    fun message(eventMessage: EventMessage) {
        // Only MUSIC_BACK_EDIT messages carrying a MusicInfo change the music.
        if (eventMessage.messageType == EventType.MUSIC_BACK_EDIT) {
            eventMessage.message?.let { message ->
                if (message is MusicInfo) {
                    editVideoModel.draftInfo.musicInfo = message
                    // Old music clips are removed and the new file is appended whole; the cut is
                    // reset to 0 through the timeline length in ms, e.g. 15,000,000 µs gives
                    // 15000.
                    musicTrack.removeAllClips()
                    audioClip = musicTrack.appendClip(editVideoModel.draftInfo.musicInfo.musicPath)
                    editVideoModel.draftInfo.musicInfo.start = 0
                    editVideoModel.draftInfo.musicInfo.end = timeLine.duration / 1000
                    musicCutDialog
                            .setMusicData(timeLine.duration / 1000f, streamContext.getAVFileInfo(editVideoModel.draftInfo.musicInfo.musicPath).duration / 1000f)
                    musicCutDialog
                            .setCutPosition(editVideoModel.draftInfo.musicInfo.start.toFloat())
                    streamContext.seekTimeline(timeLine, 0, 1, 0)
                    streamContext.playbackTimeline(timeLine, 0, -1, 1, true, 0)
                    // initCutView runs again because audioClip has changed.
                    initCutView()
                    ReportRest.instance.report(EventURL.UGC_PATH, "action" to "backedit", "referpage" to EventPage.CHANGE_MUSIC_PAGE.value,
                            "draft" to editVideoModel.draftInfo.isDraft, "taskid" to editVideoModel.draftInfo.draftID, "audioid" to editVideoModel.draftInfo.musicInfo.musicID,
                            "param1" to let {
                                var time = 0
                                for (videoInfo in editVideoModel.draftInfo.videoInfoList) {
                                    time += videoInfo.videoTime.toInt()
                                }
                                time
                            }, "param2" to editVideoModel.draftInfo.videoInfoList.size)
                }
            }
        }
    }
}
