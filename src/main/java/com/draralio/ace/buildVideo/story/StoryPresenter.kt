/*
 * Drives a story dubbing screen: it builds a Meishe timeline from the draft's story video and
 * plays it against a segmented progress bar while the microphone records, keeping one
 * StoryAudioItem per recorded segment in model.audioList. initData must run first, because it
 * creates timeLine and audioTrack through initTimeLine and restores earlier segments from saved
 * JSON. startRecord and stopRecord bracket each segment, the playback callbacks move the bar,
 * lyric view and clock, and onPlaybackEOF closes the last segment. clickDelete undoes the newest
 * segment, and clickNext saves the list and a cover image before opening the release screen.
 */
package com.draralio.ace.buildVideo.story

import android.graphics.Bitmap
import android.view.View
import com.google.gson.reflect.TypeToken
import com.meicam.sdk.NvsAudioResolution
import com.meicam.sdk.NvsAudioTrack
import com.meicam.sdk.NvsClip
import com.meicam.sdk.NvsMultiThumbnailSequenceView
import com.meicam.sdk.NvsRational
import com.meicam.sdk.NvsStreamingContext
import com.meicam.sdk.NvsTimeline
import com.meicam.sdk.NvsVideoResolution
import com.meicam.sdk.NvsVideoTrack
import com.draralio.ace.base.BaseActivityPresenter
import com.draralio.ace.buildVideo.DraftInfo
import com.draralio.ace.buildVideo.StoryAudioItem
import com.draralio.ace.buildVideo.release.ReleaseVideoActivity
import com.draralio.ace.utils.ArgumentKey
import com.draralio.bean.LRCEntity
import com.draralio.common.AppConfig
import com.draralio.common.gsonInstance
import com.draralio.common.utils.audioRecordPath
import com.draralio.common.utils.coverPath
import com.draralio.common.utils.e
import com.draralio.common.utils.saveObjectAsJson
import com.draralio.common.utils.timeToString
import com.draralio.net.entity.StoryListEntity
import com.draralio.record.AudioRecord
import java.io.ByteArrayOutputStream
import java.io.BufferedReader
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileReader
import java.util.LinkedList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.uiThread

class StoryPresenter(context: StoryActivity) : BaseActivityPresenter<StoryActivity>(context),
    NvsStreamingContext.PlaybackCallback,
    NvsStreamingContext.PlaybackCallback2 {

    /**
     * Assigned only in initTimeLine, so any method that reads it before initData has reached that
     * point throws.
     */
    private lateinit var timeLine: NvsTimeline
    private lateinit var videoTrack: NvsVideoTrack
    internal val model: StoryModel by lazy { StoryModel(this) }
    /**
     * Shared engine instance from getInstance, created on first use.
     */
    private val streamContext: NvsStreamingContext by lazy { NvsStreamingContext.getInstance() }
    /**
     * One recorder for the whole screen. Each segment goes to a new file, opened by startAudio and
     * closed by stopAudio.
     */
    private val audioRecord: AudioRecord by lazy {
        AudioRecord(
                callBack = { state, path ->
                    when (state) {
                        AudioRecord.State.STOP -> {
                            val progress = activity?.progress?.progress ?: 0
                            // Records the bar's progress when the stop arrives, together with the
                            // segment's file path; initData and clickDelete later read these back
                            // as end and filePath.
                            model.audioList.add(StoryAudioItem(progress.toLong(), path))
                        }
                        else -> {
                        }
                    }
                }
        )
    }

    /**
     * Does nothing when the intent carries no DraftInfo, and finishes the activity if any of the
     * three story resource files is missing.
     */
    fun initData() {
        val draft = activity?.intent?.getSerializableExtra(ArgumentKey.DRAFT.value) as? DraftInfo
        draft?.let {
            model.draftInfo = it
            model.draftInfo.recordInfo.timeGameInfo.action = "story"

            //判断配套资源文件是否存在
            val subFont = File(draft.audioInfo.story.subtitle)
            val orign = File(draft.audioInfo.story.videoOrigin)
            val sub = File(draft.audioInfo.story.videoSubtitle)

            if (!subFont.exists() || !orign.exists() || !sub.exists()) {
                showToast("资源文件不存在，请重新选择")
                activity?.finish()
                return
            }
            // Runs before the lyric and segment restore, because the code below reads
            // timeLine.duration.
            initTimeLine(draft.audioInfo.story)

            GlobalScope.launch(Dispatchers.IO) {
                //读取歌词文件。
                val lyrics = draft.audioInfo.story.subtitle
                // Each line holds two seconds.hundredths times and then the text. For example,
                // "[12.34][15.00]Hello" gives start 12*1000+34*10 = 12340 ms, end 15000 ms and the
                // text "Hello".
                val pattern = """^\[([0-9]{1,3}).([0-9]{2})]\[([0-9]{1,3}).([0-9]{2})](.+)""".toPattern()
                val list: MutableList<LRCEntity> = mutableListOf()
                try {
                    BufferedReader(FileReader(lyrics)).use { reader ->
                        var line = reader.readLine()
                        while (line != null) {
                            val matcher = pattern.matcher(line)
                            while (matcher.find()) {
                                var start = matcher.group(1).toInt() * 1000
                                start += matcher.group(2).toInt() * 10
                                var end = matcher.group(3).toInt() * 1000
                                end += matcher.group(4).toInt() * 10
                                val text = matcher.group(5)
                                list.add(LRCEntity(start, end, text))
                            }
                            line = reader.readLine()
                        }
                    }
                } catch (e: Exception) {
                    // Lines parsed before the failure stay in the list, and that partial list is
                    // still handed to the lyric view below.
                    e(content = "文件不合法")
                }
                // The view is updated on the main thread, with whatever the IO block collected.
                withContext(Dispatchers.Main) {
                    activity?.lrcTextView?.setLrcList(list)
                }
            }

            // Points at the JSON written by clickNext. It is absent on a first visit, and the list
            // then stays null.
            val path = model.draftInfo.audioInfo.storyPath
            val judPath = File(path)
            var list: LinkedList<StoryAudioItem>? = null
            if (judPath.exists()) {
                val output = ByteArrayOutputStream()
                val fis = FileInputStream(path)
                try {
                    val b = ByteArray(2048)
                    var len: Int
                    // Copies the whole file into memory in 2048-byte chunks before Gson parses it
                    // as UTF-8.
                    while (true){
                        len = fis.read(b)
                        if (len == -1){
                            break
                        }
                        output.write(b, 0, len)
                    }
                    fis.close()

                    val type = object : TypeToken<LinkedList<StoryAudioItem>>() {}.type
                    list = gsonInstance.fromJson<Any>(output.toString("UTF-8"), type) as LinkedList<StoryAudioItem>
                } catch (e: EOFException) {
                    fis.close()
                } catch (t: Throwable) {
                    fis.close()
                    throw t
                }
            }
            list?.let {
                // Each saved end becomes a divider on the bar, so the segments show as they did
                // when saved.
                it.forEach { item ->
                    val progressBar = activity?.progress
                    progressBar?.addNewNode(item.end.toInt())
                }
                // The bar, delete button and clock only resume from the last segment's end when at
                // least one segment exists.
                if (it.isNotEmpty()) {
                    model.audioList = it
                    activity?.progress?.progress = it.last().end.toInt()
                    activity?.deleteImage?.visibility = View.VISIBLE
                    activity?.timeNow?.text = (it.last().end / 1000).timeToString()
                }
            }
            val progress = activity?.progress?.progress ?: 0
            // The next button appears only when fewer than 10000 timeline units remain after the
            // current progress, which is the same rule that startRecord uses to refuse recording.
            if (timeLine.duration - progress < 10000L) {
                activity?.nextImage?.visibility = View.VISIBLE
            } else {
                activity?.nextImage?.visibility = View.GONE
            }
        }

    }

    /**
     * Builds a 720x1280 portrait timeline at 25 fps with 44.1 kHz stereo audio and one video clip
     * from videoOrigin.
     */
    private fun initTimeLine(story: StoryListEntity.Story) {
        val videoResolution = NvsVideoResolution()
        videoResolution.imageWidth = 720
        videoResolution.imageHeight = 1280
        videoResolution.imagePAR = NvsRational(1, 1)
        val fps = NvsRational(25, 1)
        val audioResolution = NvsAudioResolution()
        audioResolution.sampleRate = 44100
        audioResolution.channelCount = 2
        timeLine = streamContext.createTimeline(
                videoResolution, fps,
                audioResolution
        )
        videoTrack = timeLine.appendVideoTrack()
        val clip = videoTrack.appendClip(story.videoOrigin)
        // The audio track is appended empty here.
        audioTrack = timeLine.appendAudioTrack()

        // If the live window cannot be attached, the cover strip and total time are skipped, but
        // timeLine and videoTrack are already set.
        if (!streamContext.connectTimelineWithLiveWindow(timeLine, activity?.liveWindow)) {
            showToast("初始化失败！")
            return
        }
        initCover(story, timeLine.duration, clip)
        activity?.timeTotal?.text = "/${(timeLine.duration / 1000).timeToString()}"
    }

    private lateinit var audioTrack: NvsAudioTrack

    /**
     * Spreads the clip's thumbnails across exactly one screen width. For a 1080 px screen and a
     * 30,000,000 µs video, that gives 0.000036 px per microsecond.
     */
    private fun initCover(story: StoryListEntity.Story, time: Long, clip: NvsClip) {
        val trackDes = NvsMultiThumbnailSequenceView.ThumbnailSequenceDesc()
        trackDes.mediaFilePath = story.videoOrigin
        trackDes.stillImageHint = false
        trackDes.inPoint = clip.inPoint
        trackDes.outPoint = clip.outPoint
        trackDes.trimIn = clip.trimIn
        trackDes.trimOut = clip.trimOut
        activity?.nvsMultiThumbnailSequenceView?.let {
            val pixelPerUs = AppConfig.screenWidth.toDouble() / time
            it.pixelPerMicrosecond = pixelPerUs
            it.setThumbnailSequenceDescArray(arrayListOf(trackDes))
            it.setScrollEnabled(false)
        }
        // The bar's range is the timeline duration, so its progress is in the same units as the
        // playback position.
        activity?.progress?.max = time.toInt()
        activity?.progress?.progress = 0
        streamContext.seekTimeline(timeLine, 1, 1, 0)
    }

    fun clickDelete() {
        activity?.progress?.removeLastNode()
        // The bar drops its node in a posted step, so the progress is read after that step.
        activity?.progress?.post {
            val progress = activity?.progress?.progress ?: 0
            if (progress > 0) {
                activity?.deleteImage?.visibility = View.VISIBLE
            } else {
                activity?.deleteImage?.visibility = View.GONE
            }
            activity?.nextImage?.visibility = View.GONE
            val position = activity?.progress?.progress?.toLong() ?: 0
            streamContext.seekTimeline(timeLine, position, 1, 0)
            activity?.lrcTextView?.nowTime = (position / 1000).toInt()
            activity?.timeNow?.text = (position / 1000).timeToString()
        }

        // The list entry is always removed with its node. The recording file is only deleted when
        // isDraft is "0".
        if (model.audioList.isEmpty()) {
            return
        }
        // removeLast keeps the list in step with removeLastNode above, because segments are only
        // ever appended at the end.
        val deleteLast = model.audioList.removeLast()
        val deleteFile = File(deleteLast.filePath)
        if (model.draftInfo.isDraft == "0" && deleteFile.exists()) {
            deleteFile.delete()
        }
    }

    /**
     * Refuses to start when fewer than 10000 timeline units remain, and resets the record button
     * in a posted step.
     */
    fun startRecord() {
        val progress = activity?.progress?.progress ?: 0
        if (timeLine.duration - progress < 10000L) {
            activity?.recordView?.post {
                activity?.recordView?.setStop()
            }
            showToast("已经到达最末尾，不能继续录制了")
            return
        }
        hideUI(false)
        startAudio()
        // Playback is started only if the engine is not already playing. It runs from the bar's
        // current progress, so each segment continues where the previous one ended.
        if (streamContext.streamingEngineState != NvsStreamingContext.STREAMING_ENGINE_STATE_PLAYBACK) {

            val position = activity?.progress?.progress ?: 0
            streamContext.setPlaybackCallback(this)
            streamContext.setPlaybackCallback2(this)
            streamContext.playbackTimeline(
                    timeLine,
                    position.toLong(),
                    -1,
                    1,
                    true,
                    0
            )
        }
        activity?.deleteImage?.visibility = View.GONE
    }

    /**
     * Closes the current segment: it restores the UI, stops the recorder, puts a divider at the
     * current progress and seeks the preview to that frame.
     */
    fun stopRecord() {
        hideUI(true)
        stopAudio()
        val progress = activity?.progress?.progress ?: 0
        activity?.progress?.addNewNode(progress)
        val position = progress.toLong()
        streamContext.seekTimeline(timeLine, position, 1, 0)
        val deleteMax = activity?.progress?.progress ?: 0
        if (deleteMax > 0) {
            activity?.deleteImage?.visibility = View.VISIBLE
        } else {
            activity?.deleteImage?.visibility = View.GONE
        }
        if (timeLine.duration - position < 10000L) {
            activity?.nextImage?.visibility = View.VISIBLE
        } else {
            activity?.nextImage?.visibility = View.GONE
        }
    }

    /**
     * Passing false uses INVISIBLE rather than GONE, so the layout does not shift while recording.
     */
    private fun hideUI(isShow: Boolean) {
        val show = if (isShow) {
            View.VISIBLE
        } else {
            View.INVISIBLE
        }
        activity?.backImageView?.visibility = show
        // While a headset is connected, the reminder stays hidden whatever isShow is, and
        // setHeadSet keeps model.headSet current.
        if (model.headSet) {
            activity?.textRemind?.visibility = View.GONE
        } else {
            activity?.textRemind?.visibility = show
        }
        activity?.backImageView?.visibility = show
        activity?.recordText?.visibility = show
    }

    override fun onPlaybackPreloadingCompletion(timeline: NvsTimeline?) {

    }

    override fun onPlaybackEOF(timeline: NvsTimeline?) {
        activity?.recordView?.setStop()
        // Fills the bar to the full duration before stopRecord runs, so the final divider falls at
        // the end and the next button appears.
        activity?.progress?.progress = timeLine.duration.toInt()
        stopRecord()
    }

    override fun onPlaybackStopped(timeline: NvsTimeline?) {
    }


    override fun onPlaybackTimelinePosition(timeline: NvsTimeline?, position: Long) {
        activity?.progress?.progress = position.toInt()
        // position is in microseconds, and dividing by 1000 gives milliseconds to match the lyric
        // times.
        activity?.lrcTextView?.nowTime = (position / 1000).toInt()
        activity?.timeNow?.text = (position / 1000).timeToString()
    }


    override fun onPause() {
        super.onPause()
        // A recording that is still running is closed as a normal segment. The record button is
        // reset either way.
        if (streamContext.streamingEngineState == NvsStreamingContext.STREAMING_ENGINE_STATE_PLAYBACK) {
            stopRecord()
        }
        activity?.recordView?.setStop()
    }

    fun onDestroy() {
        // audioRecord is lazy, so this call creates the recorder if it was never used.
        audioRecord.release()
    }


    fun clickNext() {
        //路径+文件名
        model.audioList.saveObjectAsJson(audioRecordPath, "${model.draftInfo.draftID}_story.json")

        model.draftInfo.audioInfo.storyPath = audioRecordPath + File.separator + model.draftInfo.draftID + "_story.json"

        // Reuses the draft's cover path if one is set, or otherwise uses the name draftID.jpeg.
        val fileName = if (model.draftInfo.coverPath.isNotEmpty()) {
            model.draftInfo.coverPath
        } else {
            "${model.draftInfo.draftID}.jpeg"
        }

        val videoCover = File(fileName)
        // A new cover is only grabbed when that file does not exist. Otherwise the release screen
        // opens at once.
        if (!videoCover.exists()) {
            val imagePAR = NvsRational(9, 16)
            // Grabs a frame at position 1 with a 9:16 aspect on the calling thread. Only the file
            // write runs in the background.
            val bitmap =
                    streamContext.grabImageFromTimeline(timeLine, 1, imagePAR)
            doAsync {
                val dir = File(coverPath)
                if (!dir.exists()) dir.mkdirs()
                val file = File(coverPath, videoCover.name)
                if (file.exists()) file.delete()
                val fos = FileOutputStream(file)
                // The format follows the extension: a .png name is written as PNG, and any other
                // name is written as JPEG, both at quality 70.
                if (fileName.endsWith(".png")) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 70, fos)
                } else {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos)
                }

                fos.flush()
                fos.close()
                // The coverPath is updated before the release screen starts, so the draft that is
                // passed on carries the new cover.
                model.draftInfo.coverPath = coverPath + File.separator + videoCover.name
                bitmap.recycle()
                uiThread {
                    activity?.startActivity<ReleaseVideoActivity>(
                            ArgumentKey.DRAFT.value to model.draftInfo
                    )
                }
            }
        } else {
            activity?.startActivity<ReleaseVideoActivity>(
                    ArgumentKey.DRAFT.value to model.draftInfo
            )
        }
    }

    private fun startAudio() {
        // The file name comes from the current time in milliseconds, so each segment gets its own
        // file.
        audioRecord.prepare(audioRecordPath, "${System.currentTimeMillis()}.mp3")
        audioRecord.start()
    }

    private fun stopAudio() {
        audioRecord.stop()
    }

    /**
     * Shows the reminder text only while no headset is connected.
     */
    fun setHeadSet(connected: Boolean) {
        if (connected) {
            activity?.textRemind?.visibility = View.GONE
        } else {
            activity?.textRemind?.visibility = View.VISIBLE
        }
        model.headSet = connected
    }

}
