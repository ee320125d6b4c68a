/*
 * Wraps a PLMediaPlayer in a state machine of PlayerState values, driven by start, prepare, play,
 * pause, stop and reset, and by the native player's callbacks. Every state assignment notifies
 * listeners. Entering PLAY starts a 20 ms polling coroutine that reports progress, and leaving
 * PLAY cancels it. When the native player is stopped, destroyed or throws, a fresh one is built
 * from the same options and reattached to the saved SurfaceTexture via connectToTexture. The old
 * instance is released on a background coroutine. MediaPool coordinates instances: play asks it to
 * stop the others, and release hands this one back.
 */
package com.draralio.player.media

import android.graphics.SurfaceTexture
import android.view.Surface

import com.pili.pldroid.player.AVOptions
import com.pili.pldroid.player.PLMediaPlayer
import com.pili.pldroid.player.PLOnCompletionListener
import com.pili.pldroid.player.PLOnErrorListener
import com.pili.pldroid.player.PLOnInfoListener
import com.pili.pldroid.player.PLOnPreparedListener
import com.pili.pldroid.player.PLOnSeekCompleteListener
import com.draralio.common.AppConfig
import com.draralio.common.utils.e
import com.draralio.player.PlayerState
import com.pili.pldroid.player.PlayerState as PLPlayerState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class AceMediaPlayer : PLOnPreparedListener, PLOnCompletionListener, PLOnErrorListener, PLOnInfoListener, PLOnSeekCompleteListener {

    /**
     * These options are shared by every PLMediaPlayer this class creates, so a rebuilt player
     * keeps the same settings.
     */
    private val options: AVOptions by lazy {
        AVOptions().apply {
            setInteger("open-retry-times", 3)
            setInteger("timeout", 5000)
            setInteger("video-render-external", 5)
            setInteger("log-level", 4)
            setString("dns-server", "127.0.0.1")
            setInteger("accurate-seek", 1)
        }
    }
    internal var mediaPlayer = PLMediaPlayer(AppConfig.appContext, options)


    /**
     * Reads the native state and repairs the player as a side effect. If reading throws or reports
     * DESTROYED, mediaPlayer is replaced, the saved surface is reattached and IDLE is returned, so
     * this method never returns DESTROYED.
     */
    internal fun getPlayStateReal(): PLPlayerState {
        var state = PLPlayerState.DESTROYED
        try {
            state = mediaPlayer.playerState
        } catch (ex: Exception) {
            mediaPlayer = PLMediaPlayer(AppConfig.appContext, options)
            state = PLPlayerState.IDLE
            connectToTexture(surface)
        }
        if (state == PLPlayerState.DESTROYED) {
            mediaPlayer = PLMediaPlayer(AppConfig.appContext, options)
            state = PLPlayerState.IDLE
            connectToTexture(surface)
        }
        return state
    }

    /**
     * Updated in the state setter from the value being replaced.
     */
    var lastState = PlayerState.RESET
    //默认重置
    var state = PlayerState.RESET
        set(value) {

            // The field is assigned only at the end of the setter, so onStateChange receives the
            // new value and the previous one.
            lastState = field
            onStateChange?.invoke(value, field)
            onStateChange2?.invoke(value)
            if (value == PlayerState.PLAY) {

                // Any earlier poll is cancelled first, so re-entering PLAY never leaves two polls
                // running.
                job?.cancel()
                // 播放期间每隔 interval 毫秒刷新一次进度
                job = GlobalScope.launch(Dispatchers.Main) {

                    val interval = 20L
                    var lastTickTime: Long = 0
                    lastTickTime = System.currentTimeMillis()

                    while (isActive) {
                        delay(interval)
                        // This is the wall time since the previous tick, for example 23 ms. It is
                        // added to playTotal only when the native state is PLAYING.
                        val playDuration = System.currentTimeMillis() - lastTickTime
                        if (getPlayStateReal() == PLPlayerState.PLAYING) {
                            nowPosition = mediaPlayer.currentPosition
                            playTotal += playDuration
                            // With isContinue set, playback ends 120 ms early. For example, with a
                            // duration of 10000, a position of 9890 triggers stop (state STOP) and
                            // then COMPLETE, and leaving PLAY cancels this job.
                            if (nowPosition > mediaPlayer.duration - 120 && isContinue) {
                                stop()
                                state = PlayerState.COMPLETE
                            }
                            // Progress is held back while a seek is pending, so the position from
                            // before the seek is not reported.
                            if (!isSeekIng) progressListener?.invoke(nowPosition)
                        }
                        // The timestamp is refreshed on every tick, even when not playing, so
                        // paused or buffering time is never added to playTotal.
                        lastTickTime = System.currentTimeMillis()
                    }
                }

            } else {
                job?.cancel()
            }
            field = value
        }

    var nowPosition: Long = 0
    var playTotal: Long = 0

    var nowUrl = ""
    var isLoop = true
    var canPlay = true
    var progressListener: ((position: Long) -> Unit)? = null
    var onStateChange: ((newState: PlayerState, lastState: PlayerState) -> Unit)? = null
    var onStateChange2: ((newState: PlayerState) -> Unit)? = null

    /**
     * The polling coroutine started on entering PLAY.
     */
    var job: Job? = null
    /**
     * When true, the polling loop ends playback near the end of the media. Both stop and reset
     * clear it.
     */
    var isContinue: Boolean = false
    /**
     * The toString of the player instance last bound to a surface. connectToTexture compares it to
     * detect that mediaPlayer was replaced.
     */
    var mediaID = ""

    var surface: SurfaceTexture? = null
    private var videoSurface: Surface? = null
    var renderStart: ((videoWidth: Int, videoHeight: Int) -> Unit)? = null

    /**
     * Passes through STOP when playing or paused so listeners see it, then moves to RELEASE.
     * Native release runs off-thread on a captured reference. After RELEASE, connectToTexture does
     * nothing and start rebuilds the player.
     */
    fun releaseMedia() {
        if (state != PlayerState.RELEASE) {
            if ((state.value == PlayerState.PLAY.value || state.value == PlayerState.PAUSE.value)) {
                state = PlayerState.STOP
            }
            state = PlayerState.RELEASE
            val media = mediaPlayer
            GlobalScope.launch {
                media.release()
            }
        }
    }

    fun getMedia(): PLMediaPlayer {
        return mediaPlayer
    }

    /**
     * Resets this player first, then returns it to MediaPool.
     */
    fun release() {
        reset()
        MediaPool.releaseMedia(this)
    }

    /**
     * 重置
     */
    fun reset() {
        // Besides clearing the playback fields, this drops onStateChange2 but keeps onStateChange,
        // and detaches the surface.
        if (state == PlayerState.RESET) return
        stop()
        isPauseForUser = false
        canPlay = true
        nowUrl = ""
        isLoop = false
        nowPosition = 0
        playTotal = 0
        state = PlayerState.RESET
        onStateChange2 = null
        isSeekIng = false
        isContinue = false
        connectToTexture(null)
    }

    /**
     * 停止播放
     */
    fun stop() {
        // Acts when either the logical state is past RESET or the native player is active.
        val playing =
            getPlayStateReal() in arrayOf(PLPlayerState.PREPARING, PLPlayerState.PLAYING, PLPlayerState.PAUSED, PLPlayerState.RECONNECTING, PLPlayerState.BUFFERING)
        if (state.value > PlayerState.RESET.value || playing) {
            // Passing through PREPARESTOP lets listeners tell an interrupted prepare apart from an
            // ordinary stop.
            if (state == PlayerState.PREPARE) state = PlayerState.PREPARESTOP
            val media = mediaPlayer
            // A fresh player is swapped in at once, so every later call targets the new instance.
            // The old one is stopped and released off-thread with its exceptions ignored.
            mediaPlayer = PLMediaPlayer(AppConfig.appContext, options)
            isContinue = false
            state = PlayerState.STOP
            connectToTexture(surface)
            isPauseForUser = false
            // Cleared so that playback does not start by itself until start or prepare sets it
            // again.
            canPlay = false
            nowPosition = 0
            playTotal = 0
            GlobalScope.launch {
                try {
                    media.stop()
                    media.release()
                } catch (ex: Exception) {

                }
            }
        }
    }

    /**
     * @param isLoop 是否循环播放
     * */
    fun prepare(url: String, isLoop: Boolean = false, canPlay: Boolean = false) {

        // The current player is stopped only if it is active and the URL differs.
        if (getPlayStateReal() in arrayOf(
                PLPlayerState.PREPARING,
                PLPlayerState.PREPARED,
                PLPlayerState.PLAYING,
                PLPlayerState.BUFFERING,
                PLPlayerState.PAUSED,
                PLPlayerState.COMPLETED,
                PLPlayerState.RECONNECTING,
                PLPlayerState.PLAYING_CACHE
            ) && url != nowUrl
        ) {
            mediaPlayer.stop()
        }
        mediaPlayer.setDataSource(url)
        nowUrl = url
        mediaPlayer.isLooping = isLoop
        this.canPlay = canPlay
        // Listeners are bound on every prepare because mediaPlayer may have been replaced since
        // the last one.
        mediaPlayer.setOnPreparedListener(this@AceMediaPlayer)
        mediaPlayer.setOnInfoListener(this@AceMediaPlayer)
        mediaPlayer.setOnErrorListener(this@AceMediaPlayer)
        mediaPlayer.setOnCompletionListener(this@AceMediaPlayer)
        mediaPlayer.setOnSeekCompleteListener(this)

        // The PREPARE state is set after prepareAsync returns. onPrepared later moves to PREPAREOK
        // and plays if canPlay is set.
        mediaPlayer.prepareAsync()
        state = PlayerState.PREPARE
    }

    fun getDuration() = mediaPlayer.duration

    fun isLooping(isLooping: Boolean) {
        this.isLoop = isLooping

        try {
            mediaPlayer.isLooping = isLooping
        } catch (e: Exception) {
            e.printStackTrace()
            mediaPlayer = PLMediaPlayer(AppConfig.appContext, options)
            connectToTexture(surface)
            reset()
        }
    }

    /**
     * @param isLoop 是否循环播放
     * */
    fun start(url: String, isLoop: Boolean = false, canPlay: Boolean = true) {
        // Dispatches on the logical state. States not listed, such as ERROR or PREPARESTOP, are
        // ignored.
        when (state) {
            PlayerState.PREPARE -> {
                if (nowUrl != url) {
                    prepare(url, isLoop, canPlay)
                } else {
                    this.canPlay = canPlay
                }
            }
            PlayerState.PREPAREOK -> {
                if (nowUrl == url) {
                    this.canPlay = canPlay
                    play()
                } else {
                    prepare(url, isLoop, canPlay)
                }
            }
            PlayerState.RESET -> prepare(url, isLoop, canPlay)
            PlayerState.PAUSE -> {
                if (url == nowUrl) {
                    this.canPlay = canPlay
                    play()
                } else {
                    prepare(url, isLoop, canPlay)
                }
            }
            PlayerState.COMPLETE -> {
                if (url == nowUrl) {
                    play()
                    this.canPlay = canPlay
                } else {
                    prepare(url, isLoop, canPlay)
                }
            }
            PlayerState.STOP -> {
                // reset leaves the state at RESET, so the recursive call prepares the URL.
                reset()
                start(url, isLoop, canPlay)
            }
            PlayerState.PLAY -> {
                if (url != nowUrl) {
                    prepare(url, isLoop, canPlay)
                }
            }
            PlayerState.RELEASE -> {
                e("AceMediaPlayer", "播放器已经被释放，正在重新创建")
                // A fresh player plus RESET makes the recursive call take the prepare path.
                mediaPlayer = PLMediaPlayer(AppConfig.appContext, options)
                state = PlayerState.RESET
                connectToTexture(surface)
                start(url, isLoop, canPlay)

            }
            else -> {
            }
        }
    }

    /**
     * Sets PAUSE even if the player was not playing, and marks the pause as not user-initiated,
     * unlike onPause.
     */
    fun pause() {
        if (state == PlayerState.PLAY) mediaPlayer.pause()
        isPauseForUser = false
        state = PlayerState.PAUSE
        canPlay = false
    }

    var isPauseForUser = false

    /**
     * Acts only while in PLAY and flags the pause with isPauseForUser. In every case it blocks
     * later automatic starts by clearing canPlay.
     */
    fun onPause() {
        if (state == PlayerState.PLAY) {
            mediaPlayer.pause()
            state = PlayerState.PAUSE
            isPauseForUser = true
        }
        canPlay = false
    }

    /**
     * Other pooled players are stopped before this one starts.
     */
    private fun play() {

        MediaPool.stopOther(this)
        mediaPlayer.start()
        state = PlayerState.PLAY
    }

    /**
     * Plays at once only if the last start or prepare asked for it through canPlay.
     */
    override fun onPrepared(value: Int) {
        state = PlayerState.PREPAREOK
        if (canPlay) {
            play()
        }
    }

    //从xx秒开始播放视频
    var isSeekIng = false
    /**
     * The flag stays set until onSeekComplete, which keeps the polling loop from reporting
     * progress in between.
     */
    fun seekTo(time: Long) {
        isSeekIng = true
        mediaPlayer.seekTo(time)
    }

    /**
     * 获取视频宽度
     */
    fun getVideoWith(): Int {
        return mediaPlayer.videoWidth
    }

    /**
     * 获取视频高度
     */
    fun getVideoHeight(): Int {
        return mediaPlayer.videoHeight
    }


    fun setSpeed(speed: Float) {
        mediaPlayer.setPlaySpeed(speed)
    }

    override fun onCompletion() {
        state = PlayerState.COMPLETE
    }

    /**
     * Listeners see ERROR briefly before reset returns the state to RESET. Returning true reports
     * the error as handled.
     */
    override fun onError(what: Int, extra: Any?): Boolean {
        e("AceMediaPlayer", "what:$what")
        state = PlayerState.ERROR
        reset()
        return true
    }

    override fun onInfo(what: Int, extra: Int, extraData: Any?) {
        // 3: 视频开始渲染
        if (what == 3) {
            renderStart?.invoke(mediaPlayer.videoWidth, mediaPlayer.videoHeight)
        }
    }

    /**
     * Skips the work after RELEASE, or when the same texture is already bound to the same player
     * instance.
     */
    fun connectToTexture(surfaceTexture: SurfaceTexture?) {
        if (state == PlayerState.RELEASE) return
        if (surfaceTexture == surface && mediaID == mediaPlayer.toString()) return
        try {

            // Returns without recording surface or mediaID, so a later call retries the binding.
            if (mediaPlayer.playerState == PLPlayerState.DESTROYED) return

            if (surfaceTexture != null) {
                val oldSurface = videoSurface
                // The new Surface is installed before the old one is released, so the player is
                // never left holding a released Surface.
                videoSurface = Surface(surfaceTexture)
                mediaPlayer.setSurface(videoSurface)
                oldSurface?.release()
            } else {
                mediaPlayer.setSurface(null)
                videoSurface?.release()
                videoSurface = null
            }
            surface = surfaceTexture
            mediaID = mediaPlayer.toString()
        } catch (ex: NullPointerException) {
            // Rebuilds the player and retries the binding, then resets all playback state.
            mediaPlayer = PLMediaPlayer(AppConfig.appContext, options)
            connectToTexture(surfaceTexture)
            reset()
        }
    }

    override fun onSeekComplete() {

        // Re-enables progress reports from the polling loop.
        isSeekIng = false
    }

}
