/*
 * Wraps one reused MediaPlayer in a small state machine that tracks a PlayerState, remembers the
 * loaded URL and reports every state change to the optional stateChange callback. play() is the
 * main entry: it loads a new URL through prepare(), or acts on the current one by deferring,
 * seeking or resuming depending on state. prepare() loads asynchronously, and its prepared
 * listener applies any stored seekTime and starts playback only when shouldPlay is set. The state
 * checks compare PlayerState.value against PREPARE, so they depend on how those values are
 * ordered. Audio focus is requested in play() and given up in stop(), pause() and release().
 */
package com.draralio.player.music

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.util.Log
import com.draralio.common.AppConfig
import com.draralio.player.PlayerState
import java.io.IOException

class MusicPlayer(private val stateChange: ((MusicPlayer, PlayerState) -> Unit)? = null) :
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Created on first use, then reset and reused for every URL instead of being recreated.
     */
    private val mediaPlayer: MediaPlayer by lazy {
        MediaPlayer()
    }

    /**
     * Read by the prepared listener to decide between starting playback and stopping at PAUSE.
     */
    private var shouldPlay = false
    /**
     * Set when playback really starts and cleared by pause() and reset(); tryContinue() resumes
     * only while it is true.
     */
    private var shouldContinue = false
    //播放开始时间
    private var seekTime: Int? = null

    /**
     * Empty means nothing is loaded, so play() with any URL, or with the default after a reset,
     * loads it from scratch.
     */
    private var nowUrl = ""

    private var state = PlayerState.RESET



    /**
     * Called with no arguments, url defaults to nowUrl, so the call acts on whatever track is
     * already loaded.
     */
    fun play(url: String = nowUrl, time: Int? = null) {
        try {
            //使用播放器播放
            if (nowUrl != url) {
                stop()
                reset()
                prepare(url, time, true)
            } else {
                // States valued below PREPARE, RESET included, have nothing usable loaded, so the
                // URL is loaded again.
                if (state.value < PlayerState.PREPARE.value) {
                    //重新加载
                    prepare(url, time, true)
                } else if (state == PlayerState.PREPARE) {
                    //缓存执行
                    seekTime = time
                    // Preparation is still running, so the request is only stored here and the
                    // prepared listener carries it out.
                    shouldPlay = true
                } else if (state == PlayerState.PLAY) {
                    //播放位置前进
                    seekTo(time)
                } else if (state.value > PlayerState.PREPARE.value) {
                    //从暂停恢复播放
                    continua(time)
                }
            }
            // Focus is requested on every path through play(), even when the branch above changed
            // nothing.
            val am = AppConfig.appContext?.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        } catch (e: IOException) {
            state = PlayerState.ERROR
            stateChange?.invoke(this,state)
            reset()
            Log.e("MusicPlayer", "音乐文件加载失败！${e.message}")
        }
    }

    /**
     * Loads url asynchronously; toStart chooses whether it plays or stops at PAUSE once it is
     * ready.
     */
    fun prepare(url: String, time: Int? = null, toStart: Boolean = false) {
        try {
            // Resetting first puts the player in its idle state, where setDataSource is allowed,
            // and clears old flags and any stale seekTime.
            reset()
            state = PlayerState.PREPARE
            mediaPlayer.setDataSource(url)
            mediaPlayer.prepareAsync()
            nowUrl = url
            mediaPlayer.setOnCompletionListener(this)
            mediaPlayer.setOnErrorListener(this)
            stateChange?.invoke(this,state)
            // Set after reset() on purpose, because reset() clears shouldPlay.
            shouldPlay = toStart
            mediaPlayer.isLooping = true
            // When time is null, seekTime stays null from the reset, so no seek happens once the
            // player is prepared.
            time?.let {
                seekTime = it
            }
            // On preparation, observers see PREPAREOK, then the stored seek is applied, then a
            // second report gives PLAY or PAUSE.
            mediaPlayer.setOnPreparedListener {
                state = PlayerState.PREPAREOK
                stateChange?.invoke(this,state)
                seekTime?.let {
                    mediaPlayer.seekTo(it)
                }
                // When start was not requested, the player ends in PAUSE, so a later play() with
                // the same URL resumes through continua().
                state = if (shouldPlay){
                    mediaPlayer.start()
                    shouldContinue = true
                    PlayerState.PLAY
                }else
                    PlayerState.PAUSE
                stateChange?.invoke(this,state)
            }
        } catch (e: IOException) {
            state = PlayerState.ERROR
            stateChange?.invoke(this,state)
            reset()
            Log.e("MusicPlayer", "音乐文件加载失败！${e.message}")
        }
    }

    /**
     * The underlying player is stopped only when it is past RESET; observers then see STOP
     * followed by RESET from the reset call.
     */
    fun stop() {
        if (state.value > PlayerState.RESET.value) {
            mediaPlayer.stop()
            state = PlayerState.STOP
            stateChange?.invoke(this,state)
        }
        // Skips the reset when the player is already reset or released.
        if (state!= PlayerState.RELEASE && state != PlayerState.RESET)
            reset()
        abandonFocus()
    }

    private fun abandonFocus() {
        val am = AppConfig.appContext?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        am?.abandonAudioFocus(null)
    }

    /**
     * A user pause: it also clears shouldContinue and drops audio focus, so tryContinue() will not
     * resume afterwards.
     */
    fun pause() {
        if (state == PlayerState.PLAY) {
            mediaPlayer.pause()
            state = PlayerState.PAUSE
            stateChange?.invoke(this,state)
            shouldContinue = false
            abandonFocus()
        }
    }

    /**
     * Unlike pause(), it keeps shouldContinue and audio focus, so a later tryContinue() can resume
     * playback that was running.
     */
    fun onPause(){
        if (state == PlayerState.PLAY) {
            mediaPlayer.pause()
            state = PlayerState.PAUSE
            stateChange?.invoke(this,state)
        }
    }

    /**
     * Resumes only from PAUSE and only if playback had been running, applying the optional seek
     * first.
     */
    fun tryContinue(time: Int? = null) {
        if (shouldContinue && state == PlayerState.PAUSE) {
            time?.let {
                seekTo(it)
            }
            mediaPlayer.start()
            state = PlayerState.PLAY
            stateChange?.invoke(this,state)
        }
    }

    /**
     * Used by play(); it resumes from PAUSE whatever shouldContinue holds and sets it again, and
     * does nothing in any other state.
     */
    private fun continua(time: Int? = null) {
        if (state == PlayerState.PAUSE) {
            time?.let {
                seekTo(it)
            }
            mediaPlayer.start()
            state = PlayerState.PLAY
            stateChange?.invoke(this,state)
            shouldContinue = true
        }
    }

    /**
     * Null does nothing; a target past the end is clamped, so 90000 ms on a 60000 ms track seeks
     * to 60000.
     */
    fun seekTo(time: Int?) {
        time?.let {
            var toTime = it
            if (toTime > mediaPlayer.duration)
                toTime = mediaPlayer.duration
            mediaPlayer.seekTo(toTime)
        }
    }

    /**
     * Clearing nowUrl means the next play() of the same URL reloads it rather than resuming.
     */
    private fun reset() {
        mediaPlayer.reset()
        nowUrl = ""
        shouldPlay = false
        shouldContinue = false
        seekTime = null
        state = PlayerState.RESET
        stateChange?.invoke(this,state)
    }

    /**
     * After this, stop() does not reset, because the RELEASE state is excluded there.
     */
    fun release() {
        mediaPlayer.release()
        state = PlayerState.RELEASE
        stateChange?.invoke(this,state)
        abandonFocus()
    }

    /**
     * Goes through stop(), so a finished track reports STOP and RESET and gives up focus.
     */
    override fun onCompletion(mp: MediaPlayer) {
        stop()
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not also call onCompletion.
     */
    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        state = PlayerState.ERROR
        stateChange?.invoke(this,state)
        reset()
        return true
    }

    /**
     * Both pass straight through to MediaPlayer without any state check.
     */
    fun getCurrentPosition() = mediaPlayer.currentPosition
    fun getDuration() = mediaPlayer.duration

}
