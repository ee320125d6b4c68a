/*
 * Turns a saved draft into one mp4 and publishes it. The draft's clips, music, recorded voice and
 * story audio go onto a timeline, which is compiled to a file. The cover, dynamic cover and
 * compiled video are then uploaded in parallel, and a release request is sent once all three
 * succeed. Control runs onStartCommand, initNvs, the compile callbacks, an optional
 * createChallenge, getOssToken, uploadFiles, releaseVideo and finally resetVideo, which points the
 * stored draft at the compiled file. Progress and errors go out as broadcasts through setPercent
 * and sendPercent. The companion flags mark a run in progress, and each end path clears them.
 */
package com.draralio.ace.main.uploadVideo

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.meicam.sdk.NvsAudioResolution
import com.meicam.sdk.NvsAudioTrack
import com.meicam.sdk.NvsRational
import com.meicam.sdk.NvsStreamingContext
import com.meicam.sdk.NvsTimeline
import com.meicam.sdk.NvsVideoResolution
import com.meicam.sdk.NvsVideoTrack
import com.draralio.ace.buildVideo.DraftInfo
import com.draralio.ace.buildVideo.StoryAudioItem
import com.draralio.ace.buildVideo.VideoInfo
import com.draralio.ace.utils.ArgumentKey
import com.draralio.ace.utils.BroadcastAction
import com.draralio.ace.utils.NetPath
import com.draralio.ace.widget.AudioWaveView
import com.draralio.common.AppConfig
import com.draralio.common.gsonInstance
import com.draralio.common.utils.d
import com.draralio.common.utils.draftVideo
import com.draralio.common.utils.e
import com.draralio.common.utils.rootPath
import com.draralio.common.utils.videoCompletePath
import com.draralio.common.utils.videoRecordPath
import com.draralio.dblib.dao.insertOrUpdateDraft
import com.draralio.dblib.dao.updateIsLocal0
import com.draralio.dblib.entity.DraftEntity
import com.draralio.net.entity.OssTokenEntity
import com.draralio.net.fileUpload.FileUploadState
import com.draralio.net.fileUpload.uploadFile
import com.draralio.net.report.EventPage
import com.draralio.net.report.EventURL
import com.draralio.net.rest.ChallengeRest
import com.draralio.net.rest.CommonRest
import com.draralio.net.rest.ReportRest
import com.draralio.net.rest.UploadRest
import org.jetbrains.anko.doAsync
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.util.LinkedList

/**
 * A started service that also receives the compile callbacks. Its fields hold the state of one
 * run, and a new run is accepted only while the companion flag says none is active.
 */
class UploadService : Service(), NvsStreamingContext.CompileCallback {

    /**
     * Log tag used by every log call in this service.
     */
    val TAG = "UploadService"

    /**
     * The draft being published. onStartCommand assigns it before initNvs runs, and every later
     * step reads it and some steps change it, so it must be set before any compile or upload
     * callback can fire.
     */
    internal lateinit var draftInfo: DraftInfo

    /**
     * Output file of the compile step. The same path is uploaded as the video, deleted by
     * cancelTask, and becomes the draft's only clip after a successful release.
     */
    internal var completePath = ""

    /**
     * The process-wide Nvs context, taken in onStartCommand only after checking that an instance
     * exists.
     */
    private lateinit var streamContext: NvsStreamingContext

    /**
     * Rebuilt on every run; initNvs removes the previous one from the context before creating a
     * new one.
     */
    private lateinit var timeLine: NvsTimeline

    /**
     * Holds the draft's clips in order, followed by the optional subtitle clip.
     */
    private lateinit var videoTrack: NvsVideoTrack

    /**
     * Holds the background music clip, if the draft has a music file on disk.
     */
    private lateinit var musicTrack: NvsAudioTrack

    /**
     * Holds the recorded voice clips at their own positions, then the story audio clips appended
     * one after another.
     */
    private lateinit var audioTrack: NvsAudioTrack

    /**
     * Overall progress from 0 to 100 that is broadcast. Only setPercent changes it during a run,
     * except for the direct reset in onStartCommand.
     */
    private var percent = 0
    /**
     * Progress of each upload from 0 to 100, combined by updatePercent.
     */
    private var videoPercent = 0
    private var coverPercent = 0
    private var dynamicPercent = 0

    /**
     * Set only by each upload's success branch. releaseVideo publishes only when all three are
     * true.
     */
    private var videoUploadSuccess = false
    private var coverUploadSuccess = false
    private var dynamicUploadSuccess = false

    /**
     * Progress never moves backwards. A lower value is dropped unless it is 0, which is the only
     * way to reset the bar. Values over 100 are clamped, and a broadcast goes out only when the
     * stored value actually changes. For example, with percent at 40, a call with 30 is ignored
     * and a call with 0 broadcasts 0. The uploads report from their own threads, so one call
     * checks, stores and broadcasts at a time.
     */
    @Synchronized
    private fun setPercent(p: Int) {
        // A lower value is dropped unless it is 0, so late progress from one upload cannot pull
        // the bar back.
        if (p < percent && p != 0) {
            return
        }
        if (percent != p) {
            percent = p
            // The value is stored before it is clamped, so the broadcast carries at most 100.
            if (percent > 100) {
                percent = 100
            }
            sendPercent(BroadcastAction.ACTION_UPLOADING)
        }
    }

    /**
     * Kept so that cancelTask can stop all three uploads when any one of them fails. They stay
     * null until uploadFiles runs.
     */
    private var coverTask: OSSAsyncTask<PutObjectResult>? = null
    private var dynamicTask: OSSAsyncTask<PutObjectResult>? = null
    private var videoTask: OSSAsyncTask<PutObjectResult>? = null

    /**
     * The action's enum name becomes the intent action. The current percent is sent with every
     * broadcast, and the message is empty for plain progress updates.
     */
    private fun sendPercent(action: BroadcastAction, message: String = "") {
        val intent = Intent()
        intent.action = action.name
        intent.putExtra(ArgumentKey.UPLOAD_PERCENT.value, percent)
        intent.putExtra(ArgumentKey.UPLOAD_PERCENT_MESSAGE.value, message)
        sendBroadcast(intent)
    }

    /**
     * Static, so other code can see whether a run is active and which draft it is for. Every
     * success, failure and destroy path resets both fields to false and the empty string.
     */
    companion object {
        var isUploading = false
        var uploadDraftID = ""
    }

    /**
     * No binding is offered; the service is driven only through start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The as? cast gives null when the extra is missing or of another type, and such a start
        // does nothing.
        val draft = intent?.getSerializableExtra(ArgumentKey.DRAFT.value) as? DraftInfo
        // A start that arrives while a run is active is ignored, so only one draft is processed at
        // a time.
        if (!isUploading) {
            if (draft != null) {
                // Without an Nvs instance nothing starts and isUploading stays false, so a later
                // start can try again.
                if (NvsStreamingContext.getInstance() == null) {
                    return super.onStartCommand(intent, flags, startId)
                }
                streamContext = NvsStreamingContext.getInstance()
                draftInfo = draft
                // The output folder is created first because the compile writes straight into it.
                val file = File(videoCompletePath)
                if (!file.exists()) {
                    file.mkdirs()
                }
                // The file is named after the current time in milliseconds, so each run writes a
                // new file and leaves the earlier ones alone.
                completePath = videoCompletePath + File.separator + System.currentTimeMillis() + ".mp4"
                // initNvs builds the timeline and starts the compile. The flags and counters below
                // then mark the run as active and start its progress at zero.
                initNvs(draft)
                isUploading = true
                uploadDraftID = draft.draftID
                videoUploadSuccess = false
                coverUploadSuccess = false
                dynamicUploadSuccess = false
                videoPercent = 0
                coverPercent = 0
                dynamicPercent = 0
                percent = 0
                // Start time of the run. Later reports send the milliseconds elapsed since then as
                // param3.
                startTime = System.currentTimeMillis()
                // Publish reports share the same fields. param1 is 0 here and after a successful
                // release, 2 on token or challenge failure, 3 on an upload failure and 4 on
                // release failure, and param2 is the sum of the clips' videoTime values as
                // integers.
                ReportRest.instance.report(EventURL.UGC_PATH,
                        "action" to "publish",
                        "referpage" to EventPage.RELEASE_VIDEO_PAGE.value,
                        "draft" to draftInfo.isDraft,
                        "taskid" to draftInfo.draftID,
                        "audioid" to draftInfo.musicInfo.musicID,
                        "param1" to "0",
                        "param2" to draftInfo.videoInfoList.sumBy { info -> info.videoTime.toInt() },
                        "param3" to "0",
                        "param4" to draftInfo.recordInfo.timeGameInfo.params.type)
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }


    /**
     * Builds the timeline from the draft and starts compiling it to completePath. By default the
     * output is a 720 by 1280 frame with square pixels at 25 fps, with 44100 Hz stereo audio.
     */
    private fun initNvs(draftInfo: DraftInfo) {
        val videoRes = NvsVideoResolution()
        videoRes.imageWidth = 720
        videoRes.imageHeight = 1280
        videoRes.imagePAR = NvsRational(1, 1)
        val fps = NvsRational(25, 1)
        val audioRes = NvsAudioResolution()
        audioRes.sampleRate = 44100
        audioRes.channelCount = 2
        val videoInfoList = draftInfo.videoInfoList

        // Only a first clip that was imported rather than recorded can change the orientation. At
        // rotation 0 or 2, a stream that is wider than it is tall gives 1280 by 720, so a 1920 by
        // 1080 file at rotation 0 yields a landscape timeline. Other rotations keep the portrait
        // default.
        if (videoInfoList != null && videoInfoList.isNotEmpty()) {
            val hasLocal = videoInfoList.first().isLocal
            if (hasLocal) {
                val info = streamContext.getAVFileInfo(videoInfoList.first().videoPath)
                val videoHeight = info.getVideoStreamDimension(0).height
                val videoWidth = info.getVideoStreamDimension(0).width

                val rotation = info.getVideoStreamRotation(0)
                if (rotation == 2 || rotation == 0) {
                    if (videoHeight < videoWidth) {
                        videoRes.imageHeight = 720
                        videoRes.imageWidth = 1280
                    } else {
                        videoRes.imageHeight = 1280
                        videoRes.imageWidth = 720
                    }
                }
            }
        }

        // The previous run's timeline is removed before a new one is created, so the shared
        // context does not keep old timelines.
        if (this::timeLine.isInitialized) {
            streamContext.removeTimeline(timeLine)
        }
        timeLine = streamContext.createTimeline(videoRes, fps, audioRes)

        videoTrack = timeLine.appendVideoTrack()
        // Clips whose file no longer exists are skipped without any message. Each clip that is
        // kept gets its stored speed.
        videoInfoList?.forEach { videoInfo ->
            if (File(videoInfo.videoPath).exists()) {
                val clip = videoTrack.appendClip(videoInfo.videoPath)
                clip.changeSpeed(videoInfo.speed)
                val info = streamContext.getAVFileInfo(videoInfo.videoPath)
                val videoHeight = info.getVideoStreamDimension(0).height
                val videoWidth = info.getVideoStreamDimension(0).width
                // Extra rotation is applied only to recorded clips under the record or draft
                // folders whose stream is taller than it is wide. Stream rotation 3 maps to extra
                // rotation 1, and stream rotation 2 maps to extra rotation 2.
                if ((videoInfo.videoPath.contains(videoRecordPath) || videoInfo.videoPath.contains(draftVideo)) && !videoInfo.isLocal) {
                    if (videoHeight > videoWidth) {
                        if (info.getVideoStreamRotation(0) == 3) {
                            clip.setExtraVideoRotation(1)
                        } else if (info.getVideoStreamRotation(0) == 2) {
                            clip.setExtraVideoRotation(2)
                        }
                    }
                }
                // Trim values are stored in units 1000 times coarser than the clip expects, hence
                // the multiplication. The trim-out point is capped at the file's duration: with
                // trimOut 5000 and a duration of 4,000,000, the product 5,000,000 is larger, so
                // 4,000,000 is used.
                clip.changeTrimInPoint(videoInfo.trimIn * 1000, true)
                clip.changeTrimOutPoint(
                        if (info.duration > videoInfo.trimOut * 1000) videoInfo.trimOut * 1000 else info.duration
                        , true)
            }
        }

        val videoSubtitlePath = draftInfo.audioInfo.story.videoSubtitle

        // The subtitle clip, if its file exists, goes after all the draft clips on the same track.
        if (File(videoSubtitlePath).exists()) {
            e(TAG, "添加视频片段")
            videoTrack.appendClip(videoSubtitlePath)
        }

        // A canChangeVolume of 0 mutes the clips' own sound. Any other value applies
        // originalVolume to both channels.
        if (draftInfo.canChangeVolume == 0) {
            videoTrack.setVolumeGain(0f, 0f)
        } else {
            videoTrack.setVolumeGain(draftInfo.originalVolume, draftInfo.originalVolume)
        }

        val musicInfo = draftInfo.musicInfo
        // The music track is created even when there is no music file, so the track order stays
        // video, music, then voice.
        musicTrack = timeLine.appendAudioTrack()
        musicTrack.setVolumeGain(draftInfo.musicVolume, draftInfo.musicVolume)
        if (musicInfo.musicPath != null && musicInfo.musicPath!!.isNotEmpty() && File(musicInfo.musicPath).exists()) {
            // start and end are scaled by 1000, like the trim values above.
            musicTrack.appendClip(musicInfo.musicPath, musicInfo.start * 1000, musicInfo.end * 1000)
        }

        audioTrack = timeLine.appendAudioTrack()
        audioTrack.setVolumeGain(draftInfo.audioVolume, draftInfo.audioVolume)

        val audioDataPath = draftInfo.audioInfo.dataPath

        // The data file is JSON that maps each voice file path to its LineData list. Only
        // EOFException is turned into null; other read or parse errors leave this method.
        val data: MutableMap<String, MutableList<AudioWaveView.LineData>>? =
                if (File(audioDataPath).exists()) {
                    val sb = ByteArrayOutputStream()
                    val input = FileInputStream(audioDataPath)
                    try {
                        val buff = ByteArray(2048)
                        while (true) {
                            val len = input.read(buff)
                            if (len == -1) {
                                break
                            }
                            sb.write(buff, 0, len)
                        }
                        gsonInstance.fromJson<LinkedHashMap<String, MutableList<AudioWaveView.LineData>>>(String(sb.toByteArray()),
                                object : TypeToken<LinkedHashMap<String, MutableList<AudioWaveView.LineData>>>() {}.type) as LinkedHashMap<String, MutableList<AudioWaveView.LineData>>
                    } catch (e: EOFException) {
                        null
                    } finally {
                        input.close()
                    }
                } else {
                    null
                }

        // timeLine.duration at this point is the length of the video track built above. Voice
        // clips whose first LineData time falls at or after the end of the video are therefore
        // left out, and each clip that is kept starts at that first time.
        data?.entries?.forEach { mapEntry ->
            if (mapEntry.value.first().time < timeLine.duration && File(mapEntry.key).exists()) {
                audioTrack.addClip(mapEntry.key, mapEntry.value.first().time)
            }
        }

        val storyDataPath = draftInfo.audioInfo.storyPath

        // The story file is a JSON list of items whose files are appended one after another on the
        // voice track.
        val storyData = if (File(storyDataPath).exists()) {
            val sb = ByteArrayOutputStream()
            val input = FileInputStream(storyDataPath)
            try {
                val buff = ByteArray(2048)
                while (true) {
                    val len = input.read(buff)
                    if (len == -1) {
                        break
                    }
                    sb.write(buff, 0, len)
                }
                gsonInstance.fromJson<LinkedList<StoryAudioItem>>(sb.toString("UTF-8"),
                        object : TypeToken<LinkedList<StoryAudioItem>>() {}.type) as LinkedList<StoryAudioItem>
            } catch (e: EOFException) {
                null
            } finally {
                input.close()
            }
        } else {
            null
        }

        storyData?.forEach { info ->
            if (File(info.filePath).exists()) {
                audioTrack.appendClip(info.filePath)
            }
        }
        // The callback is registered before the compile starts, so progress, failure and finish
        // reach this service. The whole timeline, from 0 to its duration, is written to
        // completePath.
        streamContext.setCompileCallback(this)
        streamContext.setCustomCompileVideoHeight(1280)
        streamContext.compileTimeline(timeLine, 0, timeLine.duration, completePath, 256, 1, 0)
    }

    override fun onCompileFailed(timeline: NvsTimeline?) {
        // A compile failure ends the run. An error is broadcast and the flags are cleared, while
        // the draft and the upload state are left as they are.
        e(TAG, "合成失败")
        sendPercent(BroadcastAction.ACTION_UPLOAD_ERROR, "视频合成失败")
        isUploading = false
        uploadDraftID = ""
    }

    override fun onCompileProgress(timeline: NvsTimeline?, progress: Int) {
        // Compile progress fills the first quarter of the bar. For example, 60 becomes 15.
        setPercent(progress / 4)
    }

    override fun onCompileFinished(timeline: NvsTimeline?) {
        e(TAG, "合成完成")
        // A challenge that has a title but no id yet is created first. createChallenge then calls
        // getOssToken itself, so this method returns here to avoid fetching the token twice.
        if (draftInfo.challengeInfo.data.challengeID.isEmpty()) {
            if (draftInfo.challengeInfo.data.title.isNotEmpty()) {
                createChallenge(draftInfo.challengeInfo.data.title)
                return
            }
        }
        e(TAG, "不用创建" + draftInfo.challengeInfo.data.challengeID)
        getOssToken()
    }

    private fun getOssToken() {
        // The compiled file's path is sent as the file name for the upload credentials.
        val map = hashMapOf<String, String>("filename" to completePath)
        // If the request succeeds but carries no data, an error is broadcast and the run ends.
        UploadRest.instance.getOssToken(map, { data ->
            e(TAG, "请求token成功")
            if (data.data != null) {
                // Reaching 25 marks the end of the compile quarter before the uploads start adding
                // to it.
                setPercent(25)
                uploadFiles(data.data!!)
            } else {
                sendPercent(BroadcastAction.ACTION_UPLOAD_ERROR, "上传失败")
                isUploading = false
                uploadDraftID = ""
            }
        }, { error ->
            doAsync {
                // On failure the draft row is updated in the background through updateIsLocal0,
                // the error text is broadcast and a param1 2 report is sent.
                updateIsLocal0(draftInfo.draftID)
            }
            sendPercent(BroadcastAction.ACTION_UPLOAD_ERROR, error)
            ReportRest.instance.report(EventURL.UGC_PATH,
                    "action" to "publish",
                    "referpage" to EventPage.RELEASE_VIDEO_PAGE.value,
                    "draft" to draftInfo.isDraft,
                    "taskid" to draftInfo.draftID,
                    "audioid" to draftInfo.musicInfo.musicID,
                    "param1" to "2",
                    "param2" to draftInfo.videoInfoList.sumBy { info -> info.videoTime.toInt() },
                    "param3" to (System.currentTimeMillis() - startTime).toString(),
                    "param4" to draftInfo.recordInfo.timeGameInfo.params.type)
            isUploading = false
            uploadDraftID = ""
        })
    }

    /**
     * Assigned in onStartCommand and read by every report after that.
     */
    var startTime: Long = 0

    /**
     * Starts all three uploads at once, each with its own object key from the token. In each
     * callback, success sets that upload's flag before calling releaseVideo, progress feeds
     * updatePercent, and any other state reports param1 3 and cancels all three.
     */
    private fun uploadFiles(ossTokenData: OssTokenEntity.Data) {
        videoTask = uploadFile(ossTokenData, ossTokenData.objectKey, completePath) { state, data ->
            when (state) {
                FileUploadState.SUCCESS -> {
                    e(TAG, "video上传成功")
                    videoUploadSuccess = true
                    releaseVideo(ossTokenData)
                    videoPercent = 100
                    updatePercent()
                }
                FileUploadState.UPLOADING -> {
                    d(TAG, "正在上传视频：$data")
                    // The callback's data is used as that upload's own percent; updatePercent
                    // expects it to run from 0 to 100.
                    videoPercent = data.toInt()
                    updatePercent()
                }
                else -> {
                    e(TAG, "video上传失败！")
                    ReportRest.instance.report(EventURL.UGC_PATH,
                            "action" to "publish",
                            "referpage" to EventPage.RELEASE_VIDEO_PAGE.value,
                            "draft" to draftInfo.isDraft,
                            "taskid" to draftInfo.draftID,
                            "audioid" to draftInfo.musicInfo.musicID,
                            "param1" to "3",
                            "param2" to draftInfo.videoInfoList.sumBy { info -> info.videoTime.toInt() },
                            "param3" to (System.currentTimeMillis() - startTime).toString(),
                            "param4" to draftInfo.recordInfo.timeGameInfo.params.type)
                    // Cancelling here also stops the two uploads that are still running, so one
                    // failure ends the whole run.
                    cancelTask()
                }
            }
        }
        // The cover image is draftInfo.coverPath, uploaded under the cover key that the same token
        // returned.
        coverTask = uploadFile(ossTokenData, ossTokenData.coverObjectKey, draftInfo.coverPath) { state, data ->
            when (state) {
                FileUploadState.SUCCESS -> {
                    e(TAG, "cover上传成功")
                    coverUploadSuccess = true
                    releaseVideo(ossTokenData)
                    coverPercent = 100
                    updatePercent()
                }
                FileUploadState.UPLOADING -> {
                    d(TAG, "正在cover视频：$data")
                    coverPercent = data.toInt()
                    updatePercent()
                }
                else -> {
                    e(TAG, "cover上传失败！")
                    ReportRest.instance.report(EventURL.UGC_PATH,
                            "action" to "publish",
                            "referpage" to EventPage.RELEASE_VIDEO_PAGE.value,
                            "draft" to draftInfo.isDraft,
                            "taskid" to draftInfo.draftID,
                            "audioid" to draftInfo.musicInfo.musicID,
                            "param1" to "3",
                            "param2" to draftInfo.videoInfoList.sumBy { info -> info.videoTime.toInt() },
                            "param3" to (System.currentTimeMillis() - startTime).toString(),
                            "param4" to draftInfo.recordInfo.timeGameInfo.params.type)
                    cancelTask()
                }
            }
        }
        // The dynamic cover is draftInfo.dynamicCover, uploaded under its own key from the same
        // token.
        dynamicTask = uploadFile(ossTokenData, ossTokenData.dynamicCoverObjectKey, draftInfo.dynamicCover) { state, data ->
            when (state) {
                FileUploadState.SUCCESS -> {
                    e(TAG, "dynamicCover上传成功")
                    dynamicUploadSuccess = true
                    releaseVideo(ossTokenData)
                    dynamicPercent = 100
                    updatePercent()
                }
                FileUploadState.UPLOADING -> {
                    d(TAG, "正在dynamicCover视频：$data")
                    dynamicPercent = data.toInt()
                    updatePercent()
                }
                else -> {
                    e(TAG, "dynamicCover上传失败！")
                    ReportRest.instance.report(EventURL.UGC_PATH,
                            "action" to "publish",
                            "referpage" to EventPage.RELEASE_VIDEO_PAGE.value,
                            "draft" to draftInfo.isDraft,
                            "taskid" to draftInfo.draftID,
                            "audioid" to draftInfo.musicInfo.musicID,
                            "param1" to "3",
                            "param2" to draftInfo.videoInfoList.sumBy { info -> info.videoTime.toInt() },
                            "param3" to (System.currentTimeMillis() - startTime).toString(),
                            "param4" to draftInfo.recordInfo.timeGameInfo.params.type)
                    cancelTask()
                }
            }
        }
    }

    // Compiling fills the first quarter of the progress, the three uploads share the rest.
    private fun updatePercent() {
        // Integer division over the three uploads adds up to 75 of the remaining points. With all
        // at 100, 300 / 4 + 25 gives 100; with the video at 50 and the others at 0, 50 / 4 + 25
        // gives 37.
        setPercent((videoPercent + coverPercent + dynamicPercent) / 4 + 25)
    }

    /**
     * Stops every upload, clears the run flags and the per-upload progress, and deletes the
     * compiled file in the background. The error broadcast still carries the last overall percent,
     * which is not reset here.
     */
    private fun cancelTask() {
        videoTask?.cancel()
        coverTask?.cancel()
        dynamicTask?.cancel()
        isUploading = false
        uploadDraftID = ""
        videoPercent = 0
        coverPercent = 0
        dynamicPercent = 0
        doAsync {
            val file = File(completePath)
            if (file.exists()) {
                file.delete()
            }
        }
        sendPercent(BroadcastAction.ACTION_UPLOAD_ERROR, "上传失败,已将视频存入草稿箱")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing the flags here lets a new start be accepted after the service is destroyed.
        isUploading = false
        uploadDraftID = ""
        e(TAG, "服务停止")
    }

    @Synchronized
    private fun releaseVideo(ossTokenData: OssTokenEntity.Data) {
        // All three success callbacks call this, from the uploads' own threads, one at a time; the
        // release request goes out only once all three flags are true, and the call that sees them
        // clears one, so a run releases once. So each callback must set its own flag before
        // calling here, as the success branches do.
        if (dynamicUploadSuccess && coverUploadSuccess && videoUploadSuccess) {
            dynamicUploadSuccess = false
            // A local music track is sent as audio id "0". This changes draftInfo itself, so the
            // draft saved later also stores "0".
            if (draftInfo.musicInfo.isLocal) {
                draftInfo.musicInfo.musicID = "0"
            }
            // The video, cover and dynamic cover keys come from the token used for the uploads. If
            // the request fails, a param1 4 report is sent and cancelTask runs, which deletes the
            // compiled file and broadcasts the error.
            UploadRest.instance.releaseVideo(
                    mutableMapOf(
                            "title" to draftInfo.videoDesc,
                            "desc" to draftInfo.videoDesc,
                            "video_uri" to ossTokenData.objectKey,
                            "cover_uri" to ossTokenData.coverObjectKey,
                            "dynamic_cover_uri" to ossTokenData.dynamicCoverObjectKey,
                            "category_id" to draftInfo.categoryID,
                            "audio_id" to draftInfo.musicInfo.musicID,
                            "challenge_id" to draftInfo.challengeInfo.data.challengeID,
                            "tag_ids" to draftInfo.tagIDs,
                            "region" to draftInfo.locationInfo.city,
                            "region_id" to draftInfo.locationInfo.regionID,
                            "region_category_id" to draftInfo.locationInfo.regionCategoryID,
                            "region_title" to draftInfo.locationInfo.title,
                            "lng" to draftInfo.locationInfo.longitude.toString(),
                            "lat" to draftInfo.locationInfo.latitude.toString()
                    ), { data ->
                ReportRest.instance.report(EventURL.UGC_PATH,
                        "action" to "publish",
                        "referpage" to EventPage.RELEASE_VIDEO_PAGE.value,
                        "draft" to draftInfo.isDraft,
                        "taskid" to draftInfo.draftID,
                        "audioid" to draftInfo.musicInfo.musicID,
                        "param1" to "0",
                        "param2" to draftInfo.videoInfoList.sumBy { info -> info.videoTime.toInt() },
                        "param3" to (System.currentTimeMillis() - startTime).toString(),
                        "param4" to draftInfo.recordInfo.timeGameInfo.params.type)
                // Only a response that carries a file id leads to resetVideo, the optional
                // follow-up requests and the success broadcast. Otherwise only the flags below are
                // cleared.
                if (data != null && data.data != null && data.data!!.fileID != null) {
                    resetVideo(data.data!!.fileID!!)

                    // Goods are attached to the new file only when the challenge holds goods data.
                    // This request is sent with null callbacks.
                    if (draftInfo.challengeInfo.goodInfoEntity.data != null) {
                        CommonRest.instance.doAsync(
                                ReleaseVideoRequest(NetPath.SPREED_GOOD_ADD.value, CommonRest.instance, mutableMapOf<String, String>(
                                        "type" to draftInfo.challengeInfo.goodInfoEntity.data!!.type.toString(),
                                        "item_id" to draftInfo.challengeInfo.goodInfoEntity.data!!.itemID,
                                        "file_id" to data.data!!.fileID!!,
                                        "title" to draftInfo.challengeInfo.goodInfoEntity.data!!.title,
                                        "link" to draftInfo.challengeInfo.goodInfoEntity.data!!.link,
                                        "image" to draftInfo.challengeInfo.goodInfoEntity.data!!.image,
                                        "origin_price" to draftInfo.challengeInfo.goodInfoEntity.data!!.originPrice,
                                        "transmit_price" to draftInfo.challengeInfo.goodInfoEntity.data!!.transmitPrice
                                ), null, null))
                    }

                    // The timed game action and its params, serialized as JSON, are pushed for the
                    // new file only when the action is not empty. Its callbacks do nothing.
                    if (draftInfo.recordInfo.timeGameInfo.action.isNotEmpty()) {
                        CommonRest.instance.doAsync(
                                ReleaseVideoRequestAlt(
                                        NetPath.VIDEO_GAME_PUSH.value, CommonRest.instance,
                                        mutableMapOf("file_id" to data.data!!.fileID!!,
                                                "action" to draftInfo.recordInfo.timeGameInfo.action,
                                                "params" to gsonInstance.toJson(draftInfo.recordInfo.timeGameInfo.params)),
                                        error = {},
                                        success = { _ -> }))
                    }
                    e(TAG, "UGC，上传成功")
                    sendPercent(BroadcastAction.ACTION_UPLOAD_SUCCESS, "发布成功")
                }
                // Reached on every successful release response, with or without a file id.
                isUploading = false
                uploadDraftID = ""
            },
                    error = { error ->
                        e(TAG, "最后一步，上传失败: $error")
                        isUploading = false
                        uploadDraftID = ""
                        ReportRest.instance.report(EventURL.UGC_PATH,
                                "action" to "publish",
                                "referpage" to EventPage.RELEASE_VIDEO_PAGE.value,
                                "draft" to draftInfo.isDraft,
                                "taskid" to draftInfo.draftID,
                                "audioid" to draftInfo.musicInfo.musicID,
                                "param1" to "4",
                                "param2" to draftInfo.videoInfoList.sumBy { info -> info.videoTime.toInt() },
                                "param3" to (System.currentTimeMillis() - startTime).toString(),
                                "param4" to draftInfo.recordInfo.timeGameInfo.params.type)
                        cancelTask()
                    })
        }
    }

    /**
     * Runs in the background after a successful release. It stores the file id on the draft,
     * deletes the draft's source media, rewrites the clip list to the single compiled file, marks
     * the draft with isLocal 2 and saves it, passing a ResetVideoUiUpdate to the save call.
     */
    private fun resetVideo(fileID: String) {
        doAsync {
            draftInfo.recordInfo.fileID = fileID
            draftInfo.videoInfoList.forEach { info ->
                if (info.videoPath.contains(rootPath)) {
                    val file = File(info.videoPath)
                    if (file.exists()) {
                        file.delete()
                    }
                }
            }
            val audioDataPath = draftInfo.audioInfo.dataPath

            // The voice data file is read again here because it lists the voice files to delete.
            val data: MutableMap<String, MutableList<AudioWaveView.LineData>>? =
                    if (File(audioDataPath).exists()) {
                        val sb = ByteArrayOutputStream()
                        val input = FileInputStream(audioDataPath)
                        try {
                            val buff = ByteArray(2048)
                            while (true) {
                                val len = input.read(buff)
                                if (len == -1) {
                                    break
                                }
                                sb.write(buff, 0, len)
                            }
                            gsonInstance.fromJson<LinkedHashMap<String, MutableList<AudioWaveView.LineData>>>(sb.toString("UTF-8"),
                                    object : TypeToken<LinkedHashMap<String, MutableList<AudioWaveView.LineData>>>() {}.type) as LinkedHashMap<String, MutableList<AudioWaveView.LineData>>
                        } catch (e: EOFException) {
                            null
                        } finally {
                            input.close()
                        }
                    } else {
                        null
                    }

            data?.entries?.forEach { mapEntry ->
                val file = File(mapEntry.key)
                if (file.exists()) {
                    file.delete()
                }
            }

            // The data file is removed only after its list has been read, since that list is the
            // only way to find the voice files.
            val audioDataFile = File(audioDataPath)
            if (audioDataFile.exists()) {
                audioDataFile.delete()
            }

            val storyDataPath = draftInfo.audioInfo.storyPath

            // The story list is handled the same way: it is read first, then its files are
            // deleted, then the list file itself.
            val storyData = if (File(storyDataPath).exists()) {
                val sb = ByteArrayOutputStream()
                val input = FileInputStream(storyDataPath)
                try {
                    val buff = ByteArray(2048)
                    while (true) {
                        val len = input.read(buff)
                        if (len == -1) {
                            break
                        }
                        sb.write(buff, 0, len)
                    }
                    gsonInstance.fromJson<LinkedList<StoryAudioItem>>(sb.toString("UTF-8"),
                            object : TypeToken<LinkedList<StoryAudioItem>>() {}.type) as LinkedList<StoryAudioItem>
                } catch (e: EOFException) {
                    null
                } finally {
                    input.close()
                }
            } else {
                null
            }

            storyData?.forEach { info ->
                val file = File(info.filePath)
                if (file.exists()) {
                    file.delete()
                }
            }

            val storyDataFile = File(draftInfo.audioInfo.storyPath)
            if (storyDataFile.exists()) {
                storyDataFile.delete()
            }
            // The draft's only clip is now the compiled output, with a videoTime of 0.
            draftInfo.videoInfoList.clear()
            draftInfo.videoInfoList.add(VideoInfo(0, completePath))
            draftInfo.isLocal = 2
            // Each stored path has the record folder swapped for the draft folder, and a local
            // clip keeps only its file name under draftVideo. For example, a local path ending in
            // /a/clip.mp4 becomes draftVideo, a separator and clip.mp4.
            this@UploadService.insertOrUpdateDraft(
                    DraftEntity(
                            draftID = draftInfo.draftID,
                            canChangeVolume = draftInfo.canChangeVolume,
                            isLocal = draftInfo.isLocal,
                            videoInfoList = Gson().toJson(draftInfo.videoInfoList.map { info -> VideoInfo(info.videoTime, info.videoPath.replace(videoRecordPath, draftVideo), info.videoMagic, isLocal = info.isLocal, speed = info.speed).apply {
                                trimOut = info.trimOut
                                trimIn = info.trimIn
                                if (info.isLocal) {
                                    videoPath = draftVideo + File.separator + info.videoPath.split("/").last()
                                }
                            } }),
                            musicInfo = gsonInstance.toJson(draftInfo.musicInfo),
                            magicTime = gsonInstance.toJson(draftInfo.recordInfo),
                            coverPath = draftInfo.coverPath,
                            dynamicCover = draftInfo.dynamicCover,
                            videoDesc = draftInfo.videoDesc,
                            categoryID = draftInfo.categoryID,
                            tagIDs = draftInfo.tagIDs,
                            region = gsonInstance.toJson(draftInfo.locationInfo),
                            lat = draftInfo.lat,
                            lng = draftInfo.lng,
                            createTime = draftInfo.createTime,
                            coverTime = draftInfo.coverTime,
                            audioInfo = gsonInstance.toJson(draftInfo.audioInfo),
                            originalVolume = draftInfo.originalVolume,
                            musicVolume = draftInfo.musicVolume,
                            audioVolume = draftInfo.audioVolume,
                            challengeInfo = gsonInstance.toJson(draftInfo.challengeInfo)
                    ), ResetVideoUiUpdate(this, this@UploadService))
        }
    }

    /**
     * Creates the challenge named in the draft, with a description of three spaces and type 0. On
     * success the id is copied into the draft, the draft is saved and getOssToken continues the
     * run. On failure the same cleanup and param1 2 report run as when the token request fails.
     */
    private fun createChallenge(title: String) {
        ChallengeRest.instance.createChallenge(mutableMapOf(
                "title" to title,
                "desc" to "   ",
                "type" to "0",
                "user_id" to AppConfig.userEntity.userID
        ), { data ->
            draftInfo.challengeInfo.data.user = AppConfig.userEntity
            draftInfo.challengeInfo.data.desc = "   "
            draftInfo.challengeInfo.data.title = title
            draftInfo.challengeInfo.data.type = 0
            draftInfo.challengeInfo.data.challengeID = data.data.newChallengeID

            // The draft is saved before getOssToken, so the new challenge id stays stored even if
            // a later step fails.
            this@UploadService.insertOrUpdateDraft(
                    DraftEntity(
                            draftID = draftInfo.draftID,
                            canChangeVolume = draftInfo.canChangeVolume,
                            isLocal = draftInfo.isLocal,
                            videoInfoList = Gson().toJson(draftInfo.videoInfoList.map { info -> VideoInfo(info.videoTime, info.videoPath.replace(videoRecordPath, draftVideo), info.videoMagic, isLocal = info.isLocal, speed = info.speed).apply {
                                trimOut = info.trimOut
                                trimIn = info.trimIn
                                if (info.isLocal) {
                                    videoPath = draftVideo + File.separator + info.videoPath.split("/").last()
                                }
                            } }),
                            musicInfo = gsonInstance.toJson(draftInfo.musicInfo),
                            magicTime = gsonInstance.toJson(draftInfo.recordInfo),
                            coverPath = draftInfo.coverPath,
                            dynamicCover = draftInfo.dynamicCover,
                            videoDesc = draftInfo.videoDesc,
                            categoryID = draftInfo.categoryID,
                            tagIDs = draftInfo.tagIDs,
                            region = gsonInstance.toJson(draftInfo.locationInfo),
                            lat = draftInfo.lat,
                            lng = draftInfo.lng,
                            createTime = draftInfo.createTime,
                            coverTime = draftInfo.coverTime,
                            audioInfo = gsonInstance.toJson(draftInfo.audioInfo),
                            originalVolume = draftInfo.originalVolume,
                            musicVolume = draftInfo.musicVolume,
                            audioVolume = draftInfo.audioVolume,
                            challengeInfo = gsonInstance.toJson(draftInfo.challengeInfo)
                    ))
            e(TAG, "创建成功" + draftInfo.challengeInfo.data.challengeID)
            getOssToken()
        }, { error ->
            doAsync {
                // Like the token failure path, this runs updateIsLocal0 in the background and then
                // broadcasts the error text.
                updateIsLocal0(draftInfo.draftID)
            }
            sendPercent(BroadcastAction.ACTION_UPLOAD_ERROR, error)
            ReportRest.instance.report(EventURL.UGC_PATH,
                    "action" to "publish",
                    "referpage" to EventPage.RELEASE_VIDEO_PAGE.value,
                    "draft" to draftInfo.isDraft,
                    "taskid" to draftInfo.draftID,
                    "audioid" to draftInfo.musicInfo.musicID,
                    "param1" to "2",
                    "param2" to draftInfo.videoInfoList.sumBy { info -> info.videoTime.toInt() },
                    "param3" to (System.currentTimeMillis() - startTime).toString(),
                    "param4" to draftInfo.recordInfo.timeGameInfo.params.type)
            isUploading = false
            uploadDraftID = ""
        })
    }
}
