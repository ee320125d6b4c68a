/*
 * Draws a draggable selection frame over a time range and reports the chosen start and end times.
 * The user drags either edge of the frame; on release, `cutChange()` turns the frame's pixel edges
 * into times using `timePerPixel`. If the new span is shorter than `minRange`, the frame snaps
 * back to the last accepted span and a toast is shown. Otherwise the span is passed to the
 * `cutChange` callback. `setRange` must supply the time span first, since every conversion is
 * based on `rangeTimeStart` and `rangeTimeEnd`.
 */
package com.draralio.ace.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import android.widget.Toast
import android.support.v4.content.ContextCompat
import com.draralio.ace.R
import org.jetbrains.anko.dip

/**
 * 进度条选帧
 */
class CutView : View {
    /**
     * Inset of the frame's top and bottom from the view's edges, set to 2dp in the constructor.
     */
    var positionLineWith = 0//每条边的宽度
    /**
     * How close to an edge, in pixels (15dp), a touch must land to grab it; the frame is also kept
     * at least twice this wide.
     */
    var eventWith = 0//可响应事件的宽度

    var leftLineRect = RectF()
    var rightLineRect = RectF()
    /**
     * Current selection in pixels; a top or right of 0 means it has not been set up yet, and
     * `onDraw` then fills it to full width and height.
     */
    var rect = RectF()
    var rectT = RectF()

    val paint = Paint()

    var minRange = 1000 * 6000

    private var startX = 0f
    /**
     * Edge being dragged: 0 is the left edge, 1 is the right edge.
     */
    var nowSide = 0
    var rangeTimeStart = 0L
    var rangeTimeEnd = 0L

    /**
     * Last span accepted by `cutChange()`, restored when a drag makes the span too short.
     */
    var lastStart = 0L
    var lastEnd = 0L

    var cutChange: ((Long, Long) -> Unit)? = null

    constructor(context: Context) : super(context) {
        positionLineWith = context.dip(2)
        eventWith = context.dip(15)
    }

    override fun onDraw(canvas: Canvas) {

        paint.color = ContextCompat.getColor(this.context, R.color.colorAccent)
        // The frame and the punch-out are drawn into an offscreen layer, so `SRC_OUT` clears only
        // the frame's own pixels and not content beneath the view.
        val layerCount = canvas.saveLayerAlpha(
            0f, 0f, width.toFloat(), height.toFloat(), 255,
            Canvas.MATRIX_SAVE_FLAG or Canvas.CLIP_SAVE_FLAG or Canvas.HAS_ALPHA_LAYER_SAVE_FLAG or Canvas.FULL_COLOR_LAYER_SAVE_FLAG or Canvas.CLIP_TO_LAYER_SAVE_FLAG
        )
        //初始化框
        if (rect.top == 0f) {
            rect.top = positionLineWith.toFloat()
            rect.bottom = (height - positionLineWith).toFloat()
        }
        if (rect.right == 0f) {
            rect.right = width.toFloat()
        }
        canvas.drawRoundRect(rect, context.dip(2).toFloat(), context.dip(2).toFloat(), paint)

        // 填充中间镂空的效果
        paint.color = Color.WHITE
        // 只保留与下层不重叠的部分，重叠处被挖空
        paint.setXfermode(PorterDuffXfermode(PorterDuff.Mode.SRC_OUT))
        // The inner rectangle is inset 7dp at the sides and 3dp at top and bottom, so after the
        // punch-out only a border of that thickness remains.
        rectT.left = rect.left + context.dip(7)
        rectT.top = rect.top + context.dip(3)
        rectT.right = rect.right - context.dip(7)
        rectT.bottom = rect.bottom - context.dip(3)
        canvas.drawRect(rectT, paint)
        paint.setXfermode(null)
        // 还原画布
        canvas.restoreToCount(layerCount)

        // The paint is still white with no xfermode, so the grip lines are white 1dp bars on the
        // side borders, inset 23dp from the top and bottom.
        leftLineRect.left = rect.left + context.dip(3)
        leftLineRect.right = rect.left + context.dip(4)
        leftLineRect.top = rect.top + context.dip(23)
        leftLineRect.bottom = rect.bottom - context.dip(23)
        canvas.drawRoundRect(leftLineRect, 2f, 2f, paint)

        rightLineRect.left = rect.right - context.dip(3)
        rightLineRect.right = rect.right - context.dip(2)
        rightLineRect.top = rect.top + context.dip(23)
        rightLineRect.bottom = rect.bottom - context.dip(23)
        canvas.drawRoundRect(rightLineRect, 2f, 2f, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                startX = event.x
                // Returning false on the down event refuses the whole gesture, so touches outside
                // the frame or in its middle produce no move or up events.
                if (startX < rect.left || startX > rect.right) {
                    return false
                }
                if (startX > rect.left + eventWith && startX < rect.right - eventWith) {
                    return false
                } else {
                    if (rect.left <= startX && startX <= rect.left + eventWith) {
                        nowSide = 0
                    }
                    // When the frame is narrow enough that both edge zones contain the touch, this
                    // later check wins and the right edge is grabbed.
                    if (rect.right - eventWith <= startX && startX <= rect.right) {
                        nowSide = 1
                    }
                }
            }
            MotionEvent.ACTION_MOVE -> {
                // The movement is measured from the previous event's x, not from the down point,
                // because `startX` is updated after each move.
                val distance = event.x - startX
                if (nowSide == 0) {
                    rect.left += distance
                    if (rect.left <= 0) {
                        rect.left = 0f
                    }
                    // Keeps a 2 × `eventWith` gap; for example, with right = 300 and `eventWith` =
                    // 45, left is capped at 210.
                    if (rect.left + eventWith > rect.right - eventWith) {
                        rect.left = rect.right - eventWith * 2
                    }
                } else {
                    rect.right += distance
                    if (rect.right > width) {
                        rect.right = width.toFloat()
                    }
                    if (rect.left + eventWith > rect.right - eventWith) {
                        rect.right = rect.left + eventWith * 2
                    }
                }
                invalidate()
                startX = event.x
            }
            MotionEvent.ACTION_UP -> {
                cutChange()
            }

        }

        return true
    }

    fun setRange(start: Long, end: Long, isReFresh: Boolean = false) {
        this.rangeTimeStart = start
        this.rangeTimeEnd = end
        if (isReFresh) {
            rect = RectF()
            invalidate()
        }
        // Deferred with `post`; `cutChange()` returns early while `width` is still 0.
        post { cutChange() }
    }

    private fun setSelect(start: Long, end: Long) {
        // Inverse of `cutChange()`: with a range of 0..60000 and a width of 600, `timePerPixel` is
        // 100, so a start of 5000 maps to left = 50.
        val timePerPixel = (rangeTimeEnd - rangeTimeStart) / width
        rect.left = (start - rangeTimeStart) / timePerPixel.toFloat()
        rect.right = (end - rangeTimeStart) / timePerPixel.toFloat()
        invalidate()
    }

    private fun cutChange() {
        if (width == 0) return
        // Milliseconds-per-pixel uses integer division. Pixel edges are truncated: with
        // `timePerPixel` 100 and rect.left 50.7, `left` = `rangeTimeStart` + 5000.
        val timePerPixel = (rangeTimeEnd - rangeTimeStart) / width
        val left = rangeTimeStart + rect.left.toLong() * timePerPixel
        val right = rangeTimeStart + rect.right.toLong() * timePerPixel
        if (right == 0L) return
        if (right - left < minRange) {
            setSelect(lastStart, lastEnd)
            Toast.makeText(context, "视频不能低于6秒", Toast.LENGTH_SHORT).show()
            return
        }
        cutChange?.invoke(left, right)
        lastStart = left
        lastEnd = right
    }
}
