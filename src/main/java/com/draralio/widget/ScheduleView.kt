/*
 * Draws a capsule-shaped progress indicator: a stroked rounded outline inset by strokeWith, and
 * inside it a filled rounded bar whose length is progress / max of the inner width. Changing
 * progress, color or max requests a redraw. strokeWith has no setter, so a new value shows only on
 * the next redraw.
 */
package com.draralio.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

import org.jetbrains.anko.dip

class ScheduleView(context: Context) : View(context) {
    var progress = 0
        set(value) {
            field = value
            postInvalidate()
        }

    var strokeWith = context.dip(1)

    var color = Color.RED
        set(value) {
            field = value
            postInvalidate()
        }

    var max = 1000
        set(value) {
            field = value
            postInvalidate()
        }

    val paint = Paint(Paint.ANTI_ALIAS_FLAG)


    override fun onDraw(canvas: Canvas) {

        paint.color = color
        paint.style = Paint.Style.STROKE

        //最外面 圆角矩形
        val rectF = RectF(strokeWith.toFloat(), strokeWith.toFloat(), width.toFloat() - strokeWith, height.toFloat() - strokeWith)
        // The corner radius is half of rectF.bottom, which is close to half the height, so both
        // ends are drawn as near-semicircles.
        canvas?.drawRoundRect(rectF, rectF.bottom / 2, rectF.bottom / 2, paint)

        //绘制实心 圆角r矩形
        var right = (rectF.right - context.dip(1)) - (rectF.left + context.dip(1))
        if (max != 0) {
            // With an inner width of 200 px, max 1000 and progress 50, this gives 10 px. If that
            // is shorter than about the bar height, it is raised to that height, so a small
            // nonzero progress still shows a full round cap.
            var progressRight = right / max * progress
            if (progress > 0 && progressRight < rectF.bottom - context.dip(1)){
                progressRight = rectF.bottom - context.dip(1)
            }
            right = progressRight + rectF.left + context.dip(1)
        }
        val left = rectF.left + context.dip(1)
        val top = rectF.top + context.dip(1)
        val bottom = rectF.bottom - context.dip(1)

        val progressRectF = RectF(left, top, right, bottom)
        paint.style = Paint.Style.FILL
        canvas?.drawRoundRect(progressRectF, progressRectF.bottom / 2, progressRectF.bottom / 2, paint)
    }
}
