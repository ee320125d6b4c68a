/*
 * A TextView that counts up elapsed time, shown as minutes:seconds.hundredths. start() runs a
 * main-thread coroutine that writes the elapsed milliseconds into time about every 50 ms. The time
 * setter redraws the text. Once a positive totalTime is passed, it clamps the value, stops the
 * coroutine and invokes the completion callback.
 */
package com.draralio.ace.widget

import android.content.Context
import android.widget.TextView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class TimeTextView(context: Context) : TextView(context) {

    var time: Long = 0
        set(value) {
            //如果设定了总时长
            if (totalTime in 1..(value - 1)) {
                field = totalTime

                stop()
                setText(timeToString(totalTime))
                callBack?.invoke()
            } else {
                field = value
                setText(timeToString(value))
            }
        }
    var totalTime: Long = -1//不设定为-1

    var state = 0//0是初始化、无操作状态 1是进行状态 2是暂停状态

    private var callBack: (() -> Unit)? = null

    /**
     * 达到总时长停止后回调
     */
    fun complete(callBack: () -> Unit) {
        this.callBack = callBack
    }

    var job: Job? = null

    fun start() {
        job?.cancel()

        state = 1

        job = GlobalScope.launch(Dispatchers.Main) {
            // Each start measures from zero, so starting again after stop restarts the count
            // instead of resuming it.
            val startTime = System.currentTimeMillis()
            while (isActive) {
                delay(50)

                time = System.currentTimeMillis() - startTime

            }
        }
    }


    fun stop() {
        job?.cancel()
        job = null

        state = 2
    }

    fun reset() {
        stop()
        // Zero makes the range empty, so this shows 00:00.00 without firing the callback.
        time = 0

        state = 0
    }

    private fun timeToString(time: Long): String {

        val stringBuffer = StringBuilder()

        val modeSecond = 1000L

        val timeSecond = time / modeSecond

        val minutes = timeSecond / 60
        if (minutes < 10) {
            stringBuffer.append("0")
        }
        stringBuffer.append(minutes)

        stringBuffer.append(":")
        val seconds = timeSecond % 60
        if (seconds < 10) {
            stringBuffer.append("0")
        }
        stringBuffer.append(seconds)


        stringBuffer.append(".")

        // Example: 61230 ms gives 1 minute, 1 second and 23 hundredths, shown as 01:01.23.
        val hundredths = time % modeSecond / 10
        if (hundredths < 10) {
            stringBuffer.append("0")
        }
        stringBuffer.append(hundredths)


        return stringBuffer.toString()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        job?.cancel()
    }


}
