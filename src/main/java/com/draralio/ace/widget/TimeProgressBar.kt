/*
 * Draws a circular countdown made of a filled background disc, a ring in a fixed color, a pie
 * wedge in progressColor and the remaining whole seconds as centered text. start launches a
 * coroutine on the main thread that sets nowTime from the elapsed wall-clock time about every 20
 * ms. Each assignment clamps the value and posts a redraw. When the time runs out, the coroutine
 * sets state to 2 and calls complete. stop, reset and detaching from the window cancel the shared
 * job.
 */
package com.draralio.ace.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.jetbrains.anko.dip
import org.jetbrains.anko.sp
import kotlin.math.min

/**
 *
 * desc：时间进度条
 *
 */
class TimeProgressBar(context: Context) : View(context) {

    //背景圆颜色
    var backCycleColor: Int = 0

    //完成时间回调
    var complete: (() -> Unit)? = null

    //总时间
    var totalTime: Long = 30 * 1000
        set(value) {
            field = value
            postInvalidate()
        }

    //当前剩余时间
    var nowTime: Long = 30 * 1000
        set(value) {
            field = value
            if (field > totalTime) {
                field = totalTime
            }
            if (field < 0) {
                field = 0
            }
            postInvalidate()
        }

    var edgeWith = dip(1)

    var textSize: Float = 16f
        set(value) {
            field = value
            invalidate()
        }

    var textColor: Int = Color.WHITE
        set(value) {
            field = value
            invalidate()
        }

    var progressColor: Int = Color.RED
        set(value) {
            field = value
            invalidate()
        }


    private val targetRect = RectF()
    private val textPaint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG)
    }
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Insets the wedge bounds by edgeWith on every side; because the bounds follow the view's
        // size, a view that is not square gives an oval wedge.
        targetRect.left = (0 + edgeWith).toFloat()
        targetRect.right = width - edgeWith.toFloat()
        targetRect.top = (0 + edgeWith).toFloat()
        targetRect.bottom = height - edgeWith.toFloat()

        paint.color = backCycleColor
        paint.style = Paint.Style.FILL
        paint.strokeWidth = edgeWith.toFloat()
        // The disc radius leaves 1.5 edge widths of margin, which keeps the disc inside the ring
        // drawn next; that ring's stroke is centred half an edge width in from the bounds, so it
        // just fits inside the view.
        canvas.drawCircle(
                width / 2f,
                height / 2f,
                min(width / 2f, height / 2f) - edgeWith * 1.5f,
                paint
        )

        paint.style = Paint.Style.STROKE
        paint.color = Color.parseColor("#FFFFCD39")
        canvas.drawCircle(
                width / 2f,
                height / 2f,
                min(width / 2f, height / 2f) - edgeWith / 2f,
                paint
        )

        paint.style = Paint.Style.FILL
        paint.color = progressColor
        // The wedge shows only the part left of the current second: 12500 ms gives 12.5 × 360 =
        // 4500, and modulo 360 that is 180 degrees, while any whole second gives 0; sweeping
        // clockwise from 270 minus angle makes the wedge end at 12 o'clock.
        val angle = (nowTime.toFloat() / 1000) * 360 % 360
        canvas.drawArc(targetRect, 270f - angle, angle, true, paint)

        textPaint.textSize = context.sp(textSize).toFloat()
        val fontMetrics = textPaint.fontMetricsInt
        // The font's top metric is negative and its bottom is positive, so this baseline centres
        // the text box vertically in the rect.
        val baseline = (targetRect.bottom + targetRect.top - fontMetrics.bottom - fontMetrics.top) / 2
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.color = textColor
        textPaint.style = Paint.Style.FILL_AND_STROKE
        textPaint.strokeWidth = context.dip(1).toFloat()
        canvas.drawText(
                "${nowTime / 1000}",
                targetRect.centerX(),
                baseline.toFloat(),
                textPaint
        )
    }


    //开启倒计时
    fun start() {
        job?.cancel()
        state = 1
        job = GlobalScope.launch(Dispatchers.Main) {
            // Each tick measures elapsed time from this start timestamp rather than adding up
            // delays, so late ticks do not make the countdown drift.
            val nowStart: Long = System.currentTimeMillis()
            if (!isActive) return@launch
            delay(20)
            while (true) {
                val now = System.currentTimeMillis()
                val time = now - nowStart
                nowTime = totalTime - time
                if (nowTime <= 0) {
                    state = 2
                    complete?.invoke()
                    // Stops this loop at the next isActive check so complete fires once. Only this
                    // coroutine is cancelled, so a countdown that complete started again keeps
                    // running.
                    cancel()
                }
                if (!isActive) return@launch
                delay(20)
            }
        }
    }


    //未开始为0，正在计时为1，停止或结束为2
    var state: Int = 0

    //关闭倒计时
    fun stop() {
        job?.cancel()
        job = null
        state = 2
    }

    var job: Job? = null

    fun reset() {
        // stop sets state to 2, which is overwritten with 0 once nowTime is restored to the full
        // time.
        stop()
        nowTime = totalTime
        state = 0
    }

    /**
     * The job runs in GlobalScope, which is not tied to this view, so it is cancelled here to stop
     * updates after the view is detached.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        job?.cancel()
    }

}
