/*
 * Draws a circular progress ring: an arc that starts at the top and sweeps clockwise in proportion
 * to percent, with a label centered inside it. Every styling setter calls invalidate, so the next
 * onDraw repaints with the new value. Setting percent rewrites textProgress, which triggers that
 * redraw as well.
 */
package com.draralio.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import org.jetbrains.anko.dip
import org.jetbrains.anko.sp

class CycleProgressBar(context: Context):View(context){
    /**
     * Assigning the current value does nothing. Values above 100 are stored as 100 and negatives
     * pass through unchanged, so percent = 150 stores 100 and shows "100%". A later direct
     * textProgress assignment replaces the label until percent changes again.
     */
    var percent = 0
        set(value) = if (field == value) Unit else {
            field = if (value <= 100) value else 100
            textProgress = "$field%"
        }


    var textSize = 16f
        set(value) {
            field = value
            invalidate()
        }

    var textProgress = "0%"
        set(value) {
            field = value
            invalidate()
        }

    var textColor = Color.WHITE
        set(value) {
            field = value
            invalidate()
        }
        /*圆弧颜色*/
    var progressColor = Color.WHITE
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Stroke width is in pixels, with a default of 6dp. onDraw also insets the arc's rectangle by
     * half of this width.
     */
    var progressWith = context.dip(6)
        set(value) {
            field = value
            invalidate()
        }

    private val targetRect = RectF()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        /* 设置画笔相关属性 */
        targetRect.left = (0 + progressWith / 2).toFloat() //左上角x
        targetRect.right = width.toFloat() - progressWith / 2 //右下角x
        targetRect.top = (0 + progressWith / 2).toFloat() //左上角y
        targetRect.bottom = height.toFloat() - progressWith / 2 //右下角y
        paint.strokeCap = Paint.Cap.ROUND //设置线冒样式，圆形样式
        paint.strokeWidth = progressWith.toFloat() //设置画笔宽度
        paint.style = Paint.Style.STROKE //空心
        paint.color = progressColor

        /* 设置圆弧的进度位置 */
        val swapAngle: Float = percent / 100f * 360
        canvas.drawArc(targetRect, -90f, swapAngle, false, paint)

        // textSize is treated as sp and converted to pixels on every draw.
        paint.textSize = context.sp(textSize).toFloat() //文字大小
        val fontMetrics: Paint.FontMetricsInt = paint.getFontMetricsInt()
        // FontMetrics top is negative and bottom is positive, so this centers the glyph box on the
        // rectangle's midpoint. For example, a rect from 9 to 191 with top -30 and bottom 8 gives
        // (200 - 8 + 30) / 2 = 111.
        val baseline = (targetRect.bottom + targetRect.top
                - fontMetrics.bottom - fontMetrics.top) / 2
        paint.textAlign = Paint.Align.CENTER
        paint.color = textColor
        // Stroking the text with 1dp on top of the fill makes the label slightly bolder.
        paint.style = Paint.Style.FILL_AND_STROKE
        paint.strokeWidth = context.dip(1).toFloat()
        canvas.drawText(textProgress, targetRect.centerX(), baseline.toFloat(), paint)
    }

}
