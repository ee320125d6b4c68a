/*
 * Plays a saved draft back as a looping full-screen preview, built from the draft's video clips,
 * an optional subtitle clip, background music and recorded voice and story audio. initData reads
 * the draft from the intent, builds the timeline through initTimeline, connects it to the live
 * window and starts playback. Voice and story clips are parsed from JSON on an IO coroutine and
 * added to the running timeline on the main thread, which then restarts playback. The playback
 * callbacks loop the preview at its end and drive the game overlay, while the lifecycle methods
 * stop and restart the shared streaming engine.
 */
package com.draralio.ace.buildVideo.release

import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast

import com.google.gson.reflect.TypeToken
import com.meicam.sdk.NvsAudioResolution
import com.meicam.sdk.NvsAudioTrack
import com.meicam.sdk.NvsLiveWindow
import com.meicam.sdk.NvsRational
import com.meicam.sdk.NvsStreamingContext
import com.meicam.sdk.NvsTimeline
import com.meicam.sdk.NvsVideoResolution
import com.meicam.sdk.NvsVideoTrack
import com.draralio.ace.R
import com.draralio.ace.base.NvsVideoActivity
import com.draralio.ace.buildVideo.DraftInfo
import com.draralio.ace.buildVideo.StoryAudioItem
import com.draralio.ace.utils.ArgumentKey
import com.draralio.ace.widget.AudioWaveView
import com.draralio.ace.widget.GamePlayView
import com.draralio.common.gsonInstance
import com.draralio.common.utils.draftVideo
import com.draralio.common.utils.videoRecordPath
import com.draralio.net.loadUrl

import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.util.LinkedHashMap
import java.util.LinkedList

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.sdk25.coroutines.onClick

/**
 * Registers itself for both playback callback interfaces in initData, so the engine's timeline
 * events arrive here.
 */
class PreviewActivity :NvsVideoActivity(),NvsStreamingContext.PlaybackCallback,NvsStreamingContext.PlaybackCallback2{
    lateinit var gamePlayView: GamePlayView
    lateinit var draftInfo: DraftInfo

    override fun onPlaybackPreloadingCompletion(timeline: NvsTimeline) {

    }

    /**
     * The position is divided by 1000, the same factor initTimeline multiplies draft times by, so
     * 2,500,000 reaches the overlay as 2500; this happens only for a non-zero game type that is
     * enabled.
     */
    override fun onPlaybackTimelinePosition(timeline: NvsTimeline, position: Long) {
        if (draftInfo.recordInfo.timeGameInfo.params.type!= 0&&draftInfo.recordInfo.timeGameInfo.isAble)
            gamePlayView.setTime(position/1000)
    }

    /**
     * Restarting from position 0 at the end makes the preview loop until the screen is left.
     */
    override fun onPlaybackEOF(timeline: NvsTimeline) {

        streamContext.playbackTimeline(timeLine, 0, -1, 1, true, 0)
    }

    override fun onPlaybackStopped(timeline: NvsTimeline) {

    }

    override fun initData() {
        // A missing or non-DraftInfo extra falls back to an empty DraftInfo, which then fails the
        // empty check below.
        draftInfo = intent.getSerializableExtra(ArgumentKey.DRAFT.value) as? DraftInfo?:DraftInfo()
        coverImage.loadUrl(draftInfo.coverPath)
        // With no clips and no subtitle path the screen closes at once; the return skips timeline
        // creation, so timeLine stays null.
        if (draftInfo.videoInfoList.isEmpty()&&draftInfo.audioInfo.story.videoSubtitle.length==0){
            Toast.makeText(this,"没有视频片段！",Toast.LENGTH_SHORT).show()
            onBackPressed()
            return
        }
        initTimeline()

        streamContext.setPlaybackCallback(this)
        streamContext.setPlaybackCallback2(this)
        // On a failed connection this returns without playing, leaving the cover image visible.
        if (!streamContext.connectTimelineWithLiveWindow(timeLine, liveWindow)) {
            Toast.makeText(this, "初始化失败！", Toast.LENGTH_SHORT).show()
            return
        }
        streamContext.playbackTimeline(timeLine, 0, -1, 1, true, 0)
        coverImage.visibility = View.GONE
        if (draftInfo.recordInfo.timeGameInfo.params.type!= 0) {
            gamePlayView.setData(draftInfo.recordInfo.timeGameInfo)
            gamePlayView.visibility = View.VISIBLE
        }

    }

    /**
     * The null check covers the early exit in initData, where no timeline was ever created.
     */
    override fun onBackPressed() {
        if (timeLine != null){
            streamContext.removeTimeline(timeLine)
        }

        super.onBackPressed()
    }

    /**
     * Creates a 720x1280, 25 fps, 44100 Hz stereo timeline with one video track and two audio
     * tracks. The music track is appended before the voice track.
     */
    private fun initTimeline(){
        val videoTrackResolution = NvsVideoResolution()
        videoTrackResolution.imageWidth = 720
        videoTrackResolution.imageHeight = 1280
        videoTrackResolution.imagePAR = NvsRational(1, 1)
        val videoFrameRate = NvsRational(25, 1)
        val audioResolution = NvsAudioResolution()
        audioResolution.sampleRate = 44100
        audioResolution.channelCount = 2
        timeLine = streamContext.createTimeline(videoTrackResolution, videoFrameRate, audioResolution)
        timeLine?.let { timeline ->
            videoTrack = timeline.appendVideoTrack()
            draftInfo.videoInfoList.forEach {
                // Clips are appended end to end in draft list order, each at its own speed.
                val clip = videoTrack.appendClip(it.videoPath)

                clip.changeSpeed(it.speed)
                val info = streamContext.getAVFileInfo(it.videoPath)
                // Recorded clips and non-local draft clips get their stream rotation swapped between 90° and 270°
                if (it.videoPath.contains(videoRecordPath) || it.videoPath.contains(draftVideo)&&!it.isLocal){
                    if (info.getVideoStreamRotation(0) == 3)
                        clip.extraVideoRotation = 1
                    else if (info.getVideoStreamRotation(0) == 1)
                        clip.extraVideoRotation = 3
                }

                // Trim points are scaled by 1000 and the out point is clamped to the file
                // duration; for example, a trimOut of 12000 gives 12,000,000, but a 10,000,000
                // file keeps 10,000,000.
                clip.changeTrimInPoint(it.trimIn*1000,true)
                clip.changeTrimOutPoint(if (info.duration> (it.trimOut*1000))(it.trimOut*1000) else info.duration,true)
            }
            val subtitle = draftInfo.audioInfo.story.videoSubtitle
            // The subtitle video, when its file exists, plays after all draft clips on the same
            // track.
            if (File(subtitle).exists())
                videoTrack.appendClip(subtitle)
            musicTrack = timeline.appendAudioTrack()
            musicTrack.setVolumeGain(draftInfo.musicVolume, draftInfo.musicVolume)
            // A canChangeVolume of 0 mutes the clips' own sound while music and voice keep their
            // gains.
            if (draftInfo.canChangeVolume==0){
                videoTrack.setVolumeGain(0f, 0f)
            }
            val musicInfo = draftInfo.musicInfo
            if (musicInfo.musicPath != null && musicInfo.musicPath.isNotEmpty()) {
                // An end of 0 is replaced with the music duration so the clip runs to the end of
                // the track; the value written here stays in the draft.
                if (musicInfo.end == 0L)
                    musicInfo.end = musicInfo.musicDuration.toLong()

                // Start and end are scaled by 1000 like the video trim points.
                musicTrack.appendClip(musicInfo.musicPath, musicInfo.start * 1000, musicInfo.end * 1000)
            }
            audioTrack = timeline.appendAudioTrack()
            audioTrack.setVolumeGain(draftInfo.audioVolume, draftInfo.audioVolume)
            // Voice clips and story audio are read from their JSON files off the main thread
            GlobalScope.launch(Dispatchers.IO) {
                val dataPath = draftInfo.audioInfo.dataPath
                // The whole file is read in 2048-byte chunks; a missing file or an EOFException
                // gives null, and then no voice clips are added.
                val lines = if (File(dataPath).exists()) {
                    val fileInputStream = FileInputStream(dataPath)
                    val output = ByteArrayOutputStream()
                    try {


                        val bytes = ByteArray(2048)


                        while (true) {
                            val read = fileInputStream.read(bytes)
                            if (read == -1)
                                break
                            output.write(bytes, 0, read)
                        }
                        // The JSON maps each audio file path to its list of LineData, and only the
                        // first entry's time is used.
                        val type = object : TypeToken<LinkedHashMap<String, MutableList<AudioWaveView.LineData>>>() {}
                        gsonInstance.fromJson(
                            output.toString(),
                            type.type
                        ) as LinkedHashMap<String, MutableList<AudioWaveView.LineData>>
                    }catch (e:EOFException){
                        null
                    }finally {
                        fileInputStream.close()
                    }

                } else {
                    null
                }
                withContext(Dispatchers.Main) {
                    // Skips touching the tracks once the activity is finishing, since the file
                    // read may outlast the screen.
                    if (isFinishing) return@withContext
                    lines?.forEach {
                        // A clip is placed at its first line's time only if that time falls before
                        // the timeline's end and the file exists; with a duration of 20,000,000, a
                        // time of 3,000,000 is added and 25,000,000 is skipped.
                        if (it.value.isNotEmpty() && it.value.first().time < timeline.duration && File(it.key).exists()) {
                            audioTrack.addClip(it.key, it.value.first().time)
                        }
                    }
                }

                val storyPath = draftInfo.audioInfo.storyPath
                // Story audio comes from a JSON list of StoryAudioItem, read the same way, and is
                // appended end to end after any voice clips in list order.
                val storyList = if (File(storyPath).exists()) {
                    val fileInputStream = FileInputStream(storyPath)
                    val output = ByteArrayOutputStream()
                    try {


                        val bytes = ByteArray(2048)


                        while (true) {
                            val read = fileInputStream.read(bytes)
                            if (read == -1)
                                break
                            output.write(bytes, 0, read)
                        }
                        val type = object : TypeToken<LinkedList<StoryAudioItem>>() {}
                        gsonInstance.fromJson(
                            output.toString(),
                            type.type
                        ) as LinkedList<StoryAudioItem>
                    }catch (e:EOFException){
                        null
                    }finally {
                        fileInputStream.close()
                    }

                } else {
                    null
                }
                withContext(Dispatchers.Main) {
                    if (isFinishing) return@withContext
                    storyList?.forEach {
                        if (File(it.filePath).exists()) {
                            audioTrack.appendClip(
                                it.filePath
                            )
                        }
                    }
                    // Playback is restarted so the clips added here are included, unless the screen
                    // is paused or the engine is already playing.
                    if (!playbackPaused && streamContext.streamingEngineState!=NvsStreamingContext.STREAMING_ENGINE_STATE_PLAYBACK)
                        streamContext.playbackTimeline(timeLine, 0, -1, 1, true, 0)
                }
            }
            // This runs right after the coroutine is launched and does not wait for it, so it
            // stores the music gain and the clips' gain, which is 0 when muted above, back into
            // the draft.
            draftInfo.musicVolume = musicTrack.volumeGain?.leftVolume!!
            draftInfo.originalVolume = videoTrack.volumeGain?.leftVolume!!
        }
    }

    /**
     * One shared engine instance is used for callbacks, timeline creation, playback and stopping.
     */
    private val streamContext :NvsStreamingContext by lazy { NvsStreamingContext.getInstance() }

    private lateinit var videoTrack: NvsVideoTrack
    private lateinit var musicTrack: NvsAudioTrack
    private lateinit var audioTrack: NvsAudioTrack

    private var timeLine: NvsTimeline? = null
    /**
     * Written by onPause and onResume and read by the coroutine, so that loading audio does not
     * restart playback while the screen is paused.
     */
    private var playbackPaused = false
    lateinit var liveWindow: NvsLiveWindow
    lateinit var coverImage: ImageView
    /**
     * Stacks the live window, the cover image shown until playback starts, and the hidden game
     * overlay; a tap anywhere on the layout leaves the screen.
     */
    override fun createView() {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        relativeLayout {
            liveWindow =ankoView({ NvsLiveWindow(it) }, 0) {
                fillMode = 2
                id = R.id.edit_video_liveWindow
            }.lparams(matchParent, matchParent) {
                addRule(RelativeLayout.ABOVE, R.id.edit_video_view_cover)
            }
            coverImage =imageView {
                scaleType = ImageView.ScaleType.CENTER_CROP
            }.lparams(matchParent, matchParent)
            onClick { onBackPressed() }
            gamePlayView =ankoView({ GamePlayView(it) }, 0) {
                visibility = View.GONE
                // Turns off the overlay countdown sound so it does not play over the preview's own
                // audio.
                numDownView?.hasSound = false
            }.lparams(matchParent, matchParent) {
                topMargin = dip(71)
                leftMargin = dip(15)
                bottomMargin = dip(50)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        playbackPaused = true
        // The engine is stopped on pause, and only onRestart starts it again; onResume by itself
        // does not.
        streamContext.stop()
    }

    override fun onResume() {
        super.onResume()
        playbackPaused = false
    }

    override fun onRestart() {
        super.onRestart()
        // Playback resumes from position 0 rather than from where it stopped.
        streamContext.playbackTimeline(timeLine, 0, -1, 1, true, 0)
    }
}
