/*
 * Wraps one MediaRecorder in a state machine that records mono AAC audio to a file. Callers run
 * prepare, then start, then stop or cancel, and call release at the end. The state setter drives
 * everything: each change notifies callBack with the output path. Entering RECORDING starts an 80
 * ms amplitude poll for decibelListener, which stops on STOP, CANCEL or RELEASE.
 */
package com.draralio.record

import android.media.MediaRecorder
import java.io.File
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class AudioRecord(var decibelListener: ((decibel: Double, totalTime: Long, filePath: String) -> Unit)? = null, var callBack: ((State, String) -> Unit)? = null) {

    private val TAG = this::class.simpleName ?: ""

    // MediaRecorder 对象
    private val mediaRecorder = MediaRecorder()
    // 输出文件路径
    var outPutFile = ""
    // 录音状态
    var state: State = State.RESET
        set(value) {
            // Assigning the current state again does nothing, and RELEASE is the only state not
            // passed to callBack.
            if (field != value) {
                field = value
                if (value != State.RELEASE) {
                    callBack?.invoke(value, outPutFile)
                }
                when (value) {
                    State.RECORDING -> startUpdate()
                    State.STOP, State.CANCEL, State.RELEASE -> job?.cancel()
                    else -> {}
                }
            }
        }

    init {
        // The state already starts as RESET, so this call only configures the recorder and fires
        // no callback.
        reset()
    }

    fun start() {
        when(state) {
            State.PREPARE -> {
                mediaRecorder.start()
                state = State.RECORDING
            }
            else -> {}
        }
    }

    /**
     * max goes to setMaxDuration in milliseconds, so the default is 100 seconds; any existing file
     * of that name is replaced by an empty one.
     */
    fun prepare(directory: String, fileName: String, max: Int = 100_000) {
        reset()
        val file = File(directory)
        if (!file.exists()) {
            file.mkdirs()
        }
        val out = File(directory, fileName)
        if (out.exists()) {
            out.delete()
        }
        out.createNewFile()
        mediaRecorder.setMaxDuration(max)
        mediaRecorder.setOutputFile(out.absolutePath)
        outPutFile = out.absolutePath
        mediaRecorder.prepare()
        state = State.PREPARE
    }

    fun stop() {
        when(state) {
            State.RECORDING -> {
                mediaRecorder.stop()
                state = State.STOP
            }
            else -> {}
        }
    }

    fun cancel() {
        when(state) {
            State.RECORDING -> {
                mediaRecorder.stop()
                val file = File(outPutFile)
                if (file.exists()) {
                    file.delete()
                }
                // The path is cleared before the state changes, so the CANCEL callback receives an
                // empty string.
                outPutFile = ""
                state = State.CANCEL
            }
            else -> {}
        }
    }

    fun reset() {
        // Stopping first makes a running recording report STOP, which also cancels the polling
        // job, before RESET is reported.
        if (state == State.RECORDING) {
            stop()
        }
        state = State.RESET
        mediaRecorder.reset()
        outPutFile = ""

        // 设置音频输入源 (麦克风)
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
        // 设置输出文件格式
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS)
        // 设置音频编码器
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        // 设置通道数
        mediaRecorder.setAudioChannels(1)
        // 设置编码比特率
        mediaRecorder.setAudioEncodingBitRate(192000)
        // 设置采样率
        mediaRecorder.setAudioSamplingRate(44100)
    }

    fun release() {
        if (state == State.RECORDING) {
            stop()
        }
        mediaRecorder.release()
        state = State.RELEASE
        outPutFile = ""
    }

    internal fun upDateDecibel(totalTime: Long) {
        val decibelListener = decibelListener
        if (state == State.RECORDING && decibelListener != null) {
            // The value passed as decibel is the raw maxAmplitude reading, not a decibel figure;
            // readings of 0 or 1 are dropped.
            val decibel = mediaRecorder.maxAmplitude.toDouble()
            if (decibel > 1) {
                decibelListener.invoke(decibel, totalTime, outPutFile)
            }
        }
    }

    var job: Job? = null
    private fun startUpdate() {
        // The listener is checked only when recording starts, so one set later gets no updates
        // until the next recording. totalTime counts milliseconds since that start: about 80, then
        // 160, and so on.
        if (decibelListener != null) {
            job = GlobalScope.launch(context = Dispatchers.Main, start = CoroutineStart.DEFAULT) {
                val startTime = System.currentTimeMillis()
                while (isActive) {
                    delay(80)
                    val newTime = System.currentTimeMillis()
                    val totalTime = newTime - startTime
                    upDateDecibel(totalTime)
                }
            }
        }
    }

    enum class State {
        RESET,
        PREPARE,
        RECORDING,
        STOP,
        CANCEL,
        RELEASE
    }
}
