/*
 * Drives a trim screen for local clips: it builds a single-track timeline from the draft's clips,
 * plays it in a loop in the activity's live window, and feeds clip thumbnails to the cut view.
 * Trim changes from the cut view update both the first clip and the draft. The next step clamps
 * the length, checks the audio-recording permission and passes the draft to the editor. initData
 * must run first and reach initTimeline, because timeLine and videoTrack are lateinit and only set
 * there; onReStart, cutChange and clickNext read them without a check.
 */
package com.draralio.ace.buildVideo.localVideo

import android.Manifest
import android.view.View
import android.widget.Toast
import com.meicam.sdk.NvsAudioResolution
import com.meicam.sdk.NvsMultiThumbnailSequenceView
import com.meicam.sdk.NvsRational
import com.meicam.sdk.NvsStreamingContext
import com.meicam.sdk.NvsTimeline
import com.meicam.sdk.NvsVideoResolution
import com.meicam.sdk.NvsVideoTrack
import com.draralio.ace.R
import com.draralio.ace.base.BasePresenter
import com.draralio.ace.buildVideo.DraftInfo
import com.draralio.ace.buildVideo.edit.EditVideoActivity
import com.draralio.ace.buildVideo.record.RecordModel
import com.draralio.ace.utils.ArgumentKey
import com.draralio.common.utils.checkPermissionWithAlert
import com.draralio.net.report.EventPage
import com.draralio.net.report.EventURL
import com.draralio.net.rest.ReportRest
import org.jetbrains.anko.startActivity

class LocalEditPresenter(private val activity: LocalEditActivity) : BasePresenter(activity),
    NvsStreamingContext.CompileCallback,
    NvsStreamingContext.PlaybackCallback2, NvsStreamingContext.PlaybackCallback {

    /**
     * Created on first use with this presenter; its draftInfo is set in initData before anything
     * else reads it.
     */
    private val localModel by lazy { LocalEditModel(this) }
    private lateinit var timeLine: NvsTimeline
    private lateinit var videoTrack: NvsVideoTrack
    private val streamContext by lazy { NvsStreamingContext.getInstance() }

    /**
     * A null draft, null clip list or empty clip list shows a toast and leaves the screen. If the
     * timeline cannot connect to the live window, the method stops after the toast but does not
     * leave.
     */
    fun initData(draftInfo: DraftInfo?) {
        if (draftInfo == null || draftInfo.videoInfoList == null || draftInfo.videoInfoList.isEmpty()) {
            Toast.makeText(activity, "没有视频片段！", Toast.LENGTH_SHORT).show()
            activity.onBackPressed()
            return
        }
        // Must come before initTimeline, which reads the clips from the model.
        localModel.draftInfo = draftInfo
        initTimeline()
        streamContext.setPlaybackCallback(this)
        streamContext.setPlaybackCallback2(this)
        if (!streamContext.connectTimelineWithLiveWindow(timeLine, activity.liveWindow)) {
            Toast.makeText(activity, "初始化失败！", Toast.LENGTH_SHORT).show()
            return
        }
        streamContext.playbackTimeline(timeLine, 0, timeLine.duration, 1, true, 0)
    }

    fun onReStart() {
        streamContext.playbackTimeline(timeLine, 0, timeLine.duration, 1, true, 0)
    }

    override fun onPause() {
        streamContext.stop()
    }

    /**
     * Only the first clip is trimmed, even when the draft holds several. The timeline values are
     * divided by 1000 before they are stored, so start = 2,000,000 gives trimIn = 2000.
     */
    fun cutChange(start: Long, end: Long) {
        if (videoTrack.clipCount <= 0) return
        val firstClip = videoTrack.getClipByIndex(0)
        firstClip.changeTrimOutPoint(end, true)
        firstClip.changeTrimInPoint(start, true)
        localModel.draftInfo.videoInfoList[0].trimIn = start / 1000
        localModel.draftInfo.videoInfoList[0].trimOut = end / 1000
        // Restarts playback from zero so the new trim is shown at once.
        streamContext.playbackTimeline(timeLine, 0, timeLine.duration, 1, true, 0)
    }

    fun clickNext() {
        streamContext.stop()
        // This is the timeline duration divided by 1000, in the same unit as videoMaxTime, which
        // initTimeline multiplies by 1000 for timeline values.
        val dur = timeLine.duration / 1000
        // Clamp the first clip to the maximum allowed length
        if (dur > RecordModel.videoMaxTime) {
            // For example, if videoMaxTime were 15000 and dur were 20000 with trimIn 1000, trimOut
            // would become 16000.
            localModel.draftInfo.videoInfoList.first().trimOut =
                localModel.draftInfo.videoInfoList.first().trimIn + RecordModel.videoMaxTime
        }
        // The editor is opened, the event is reported and this screen is finished only after the
        // permission is granted. param1 sums each clip's videoTime and param2 counts the clips.
        activity.checkPermissionWithAlert(
            message = "您没有相关权限，无法使用录音",
            permission = Manifest.permission.RECORD_AUDIO,
            success = {
                activity.startActivity<EditVideoActivity>(ArgumentKey.DRAFT.value to localModel.draftInfo)
                ReportRest.instance.report(
                    EventURL.UGC_PATH,
                    "action" to "inedit",
                    "referpage" to EventPage.ALBUM_EDIT_PAGE.value,
                    "draft" to localModel.draftInfo.isDraft,
                    "taskid" to localModel.draftInfo.draftID,
                    "audioid" to localModel.draftInfo.musicInfo.musicID,
                    "param1" to localModel.draftInfo.videoInfoList.sumOf { it.videoTime.toInt() },
                    "param2" to localModel.draftInfo.videoInfoList.size
                )
                activity.finish()
            }
        )
    }

    private fun initTimeline() {
        // The timeline is fixed at 720x1280 with square pixels, 25 fps and 44100 Hz stereo audio,
        // whatever the source clips use.
        var videoResolution = NvsVideoResolution()
        videoResolution.imageWidth = 720
        videoResolution.imageHeight = 1280
        videoResolution.imagePAR = NvsRational(1, 1)
        var videoFps = NvsRational(25, 1)
        var audioEditResolution = NvsAudioResolution()
        audioEditResolution.sampleRate = 44100
        audioEditResolution.channelCount = 2
        timeLine = streamContext.createTimeline(videoResolution, videoFps, audioEditResolution)
        videoTrack = timeLine.appendVideoTrack()
        localModel.draftInfo.videoInfoList.forEach {
            videoTrack.appendClip(it.videoPath)
        }
        val pDescArray = ArrayList<NvsMultiThumbnailSequenceView.ThumbnailSequenceDesc>()
        val clipCount = videoTrack.clipCount
        // This is a loop guarded by the count: it adds one thumbnail description per clip, copying
        // its path, timeline points and trim points.
        if (clipCount > 0) {
            var i = 0
            while (true) {
                var clip = videoTrack.getClipByIndex(i)
                var desc = NvsMultiThumbnailSequenceView.ThumbnailSequenceDesc()
                desc.mediaFilePath = clip.filePath
                desc.inPoint = clip.inPoint
                desc.outPoint = clip.outPoint
                desc.trimIn = clip.trimIn
                desc.trimOut = clip.trimOut
                desc.stillImageHint = false
                pDescArray.add(desc)
                i++
                if (i >= clipCount) {
                    break
                }
            }
        }
        // Visible cut length: music duration capped at the max video time, or the max time without music
        var maxTime = localModel.draftInfo.musicInfo.musicDuration * 1000L
        maxTime = when (maxTime) {
            0L -> RecordModel.videoMaxTime * 1000L
            else -> if (maxTime > RecordModel.videoMaxTime * 1000L) RecordModel.videoMaxTime * 1000L else maxTime
        }

        // This maps the allowed cut length against the full timeline duration so the cut view can
        // scale its pixels.
        activity.videoCutView.setPixelPerMicrosecond(maxTime, timeLine.duration)
        activity.videoCutView.setSequenceDescArray(pDescArray)
        streamContext.setCompileCallback(this)
    }

    /**
     * When playback reaches the end, it starts again from zero, which makes the preview loop.
     */
    override fun onPlaybackEOF(timeline: NvsTimeline?) {
        streamContext.playbackTimeline(timeLine, 0, timeLine.duration, 1, true, 0)
    }

    fun clickView(view: View) {
        when (view.id) {
            R.id.edit_video_cover_back -> activity.onBackPressed()//back
            R.id.edit_video_cover_ok -> clickNext()//next
        }
    }

    /**
     * The compile and the remaining playback callbacks are registered but do nothing here.
     */
    override fun onCompileFailed(timeline: NvsTimeline?) {
    }

    override fun onCompileFinished(timeline: NvsTimeline?) {
    }

    override fun onCompileProgress(timeline: NvsTimeline?, progress: Int) {
    }

    override fun onPlaybackPreloadingCompletion(timeline: NvsTimeline?) {
    }

    override fun onPlaybackStopped(timeline: NvsTimeline?) {
    }

    override fun onPlaybackTimelinePosition(timeline: NvsTimeline?, position: Long) {
    }


}
