/*
 * Draws a horizontally scrollable strip of rounded bars and turns its scroll offset into a
 * selected window measured in the units of select. Touch events go to a VelocityTracker and then
 * to a GestureDetector. Drags move scrollDistance directly, while flings start goOnScrolling,
 * which keeps stepping the offset every 10 ms. Offsets are scaled by select/width into the ranges
 * reported through selectChanged and endScroll. current holds progress in pixels and is painted
 * over the bars with SRC_IN, so only the bars are tinted.
 */
package com.draralio.ace.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.support.v4.content.ContextCompat
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.animation.Interpolator
import com.draralio.ace.R
import kotlin.properties.Delegates
import org.jetbrains.anko.dip

class MusicCutView(context: Context) : View(context), GestureDetector.OnGestureListener {
    override fun onShowPress(e: MotionEvent) {

    }

    override fun onSingleTapUp(e: MotionEvent): Boolean {
        return true
    }

    override fun onLongPress(e: MotionEvent) {

    }

    var selectChanged: ((startPosition: Float, stopPosition: Float) -> Unit)? = null
    var startScroll: (() -> Unit)? = null
    var endScroll: ((startPosition: Float, stopPosition: Float) -> Unit)? = null
    var progressToMax: (() -> Unit)? = null

    /**
     * Left edge of the selection in select units, e.g. width 1000, select 15000 and scrollDistance
     * 500 give 7500.
     */
    val start: Float
        get() = scrollDistance * select / width

    /**
     * Always start plus select, because (width)*select/width adds exactly select.
     */
    val end: Float
        get() = (scrollDistance + width) * select / width

    /**
     * Pattern of relative bar heights that onDraw cycles through.
     */
    private val barHeights = arrayListOf(0.8f, 0.5f, 0.3f, 0.6f, 0.4f, 0.6f, 0.7f, 0.4f, 0.6f, 0.8f, 1.0f, 0.7f, 0.6f, 0.4f, 0.5f, 0.2f)
    private val gestureDetector: GestureDetector by lazy {
        GestureDetector(context, this)
    }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    private val rectF = RectF(0f, 0f, 0f, 0f)
    private var space = context.dip(3)
    private var itemWith = context.dip(3)
    internal var maxDistance = 3160
    /**
     * Rejects unchanged values and values past width. Exactly width fires progressToMax. Any other
     * change of 1 px or less is rejected, so small progress steps cause no redraw.
     */
    private var current by Delegates.vetoable(0f) { _, oldValue: Float, newValue: Float ->
        if (oldValue == newValue || newValue > width) {
            return@vetoable false
        }

        if (newValue == width.toFloat()) {
            postInvalidate()
            progressToMax?.invoke()
            return@vetoable true
        }
        if (Math.abs(newValue - oldValue) > 1) {
            postInvalidate()
            true
        } else false
    }

    /**
     * Rejects offsets past maxDistance - width; every accepted move
     * reports the new range through selectChanged.
     */
    private var scrollDistance by Delegates.vetoable(0f) { _, oldValue: Float, newValue: Float ->
        if (oldValue == newValue || newValue > maxDistance - width) {
            return@vetoable false
        }
        postInvalidate()
        // Same scaling as start and end, so listeners see the range that a later read of those
        // properties would give.
        selectChanged?.invoke(select * newValue / width, (newValue + width) * select / width)
        true
    }

    /**
     * Bounds the value to 0..maxDistance-width, so a scroll past the edge stops at the limit
     * instead of being vetoed and dropped.
     */
    private fun clampScroll(value: Float): Float =
        Math.max(0f, Math.min(value, (maxDistance - width).toFloat()))

    /**
     * Set true by a drag and false by a fresh ACTION_DOWN; goOnScrolling reports endScroll only
     * while it is true.
     */
    private var goOnScroll = true

    private var mVelocityTracker = VelocityTracker.obtain()

    private val minFangVelocity: Int by lazy {
        ViewConfiguration.get(context).scaledMinimumFlingVelocity
    }
    private val maxFangVelocity: Int by lazy {
        ViewConfiguration.get(context).scaledMaximumFlingVelocity
    }
    private val interpolation: Interpolator by lazy {
        Interpolator { input: Float ->
            if (input < 0)
                (input + 2)
            else
                input - 2
        }
    }

    /**
     * Span of the full view width; max is the total span, and setValues uses both to size
     * maxDistance.
     */
    internal var select = 15_000f
    private var max: Float = 45_000f

    override fun onDraw(canvas: Canvas) {
        val saveCount = canvas.saveLayerAlpha(0f, 0f, width.toFloat(), height.toFloat(), 255, Canvas.ALL_SAVE_FLAG)

        paint.color = 0xFFD8D8D8.toInt()
        paint.alpha = 200
        // Negative remainder, so the first bar starts partly off screen, e.g. scrollDistance 10
        // with a 6 px pitch gives -4.
        val start: Float = -scrollDistance % (itemWith + space)
        // Whole bars already scrolled past, which keeps each height attached to its bar while
        // scrolling.
        val index: Int = (scrollDistance / (itemWith + space)).toInt()
        var i = 0
        var w = width
        while (w > 0) {
            if (i == 0) {
                rectF.left = start
            } else {
                rectF.left = rectF.right + space
            }

            val barHeight: Float = height * barHeights[(i + index) % barHeights.size]
            rectF.top = (height - barHeight) / 2
            rectF.right = rectF.left + itemWith
            rectF.bottom = (height + barHeight) / 2

            canvas.drawRoundRect(rectF, context.dip(10).toFloat(), context.dip(10).toFloat(), paint)
            i++
            w = width - rectF.right.toInt()
        }


        paint.color = ContextCompat.getColor(context, R.color.colorAccent)
        // SRC_IN keeps the accent only where bars were drawn in this layer, so the gaps stay
        // clear.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawRect(0f, 0f, current, height.toFloat(), paint)
        paint.xfermode = null
        canvas.restoreToCount(saveCount)
    }

    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        // Velocities under the fling minimum become 0, and others are clamped to the maximum. The
        // interpolator moves the value 2 toward zero, so 1000 px/s gives 10, then 8, and the chain
        // scrolls 8, 6, 4 and 2 px.
        val realVelocityX = if (Math.abs(velocityX) < minFangVelocity) 0f else Math.max(-maxFangVelocity.toFloat(), Math.min(velocityX, maxFangVelocity.toFloat()))
        goOnScrolling(interpolation.getInterpolation(realVelocityX / 100f))
        return true
    }

    /**
     * Resets progress and notifies startScroll on every touch start.
     */
    override fun onDown(e: MotionEvent): Boolean {
        if (e.action == MotionEvent.ACTION_DOWN) {
            goOnScroll = false
        }
        startScroll?.invoke()
        current = 0f
        return true
    }

    /**
     * On release, a slow finger reports endScroll at once, while a fast one leaves the report to
     * the fling chain.
     */
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        mVelocityTracker.addMovement(ev)
        when (ev.action) {
            MotionEvent.ACTION_UP -> {
                val pointerId = ev.getPointerId(0)
                mVelocityTracker.computeCurrentVelocity(1000, ViewConfiguration.getMaximumFlingVelocity().toFloat())
                val yVelocity = mVelocityTracker.getYVelocity(pointerId)
                val xVelocity = mVelocityTracker.getXVelocity(pointerId)
                if (Math.abs(yVelocity) > minFangVelocity || Math.abs(xVelocity) > minFangVelocity) {
                } else {
                    endScroll?.invoke(scrollDistance * select / width, (scrollDistance + width) * select / width)
                }
            }
        }
        return gestureDetector.onTouchEvent(ev)
    }

    /**
     * distanceX is positive when the finger moves left, which increases the offset.
     */
    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        goOnScroll = true
        scrollDistance = clampScroll(scrollDistance + distanceX)
        current = 0f
        return true
    }

    /**
     * Each step subtracts distanceX and schedules the next, smaller step. A step under 2 px ends
     * the chain.
     */
    private fun goOnScrolling(distanceX: Float) {
        if (Math.abs(distanceX) < 2f) {
            if (goOnScroll) endScroll?.invoke(scrollDistance * select / width, (scrollDistance + width) * select / width)
        } else {
            scrollDistance = clampScroll(scrollDistance - distanceX)
            postDelayed({ goOnScrolling(interpolation.getInterpolation(distanceX)) }, 10)
        }
    }

    /**
     * Posted so that width is known after layout, e.g. width 1000, select 15000 and max 45000 give
     * maxDistance 3000.
     */
    fun setValues(select: Float, max: Float) {
        this.max = max
        this.select = select
        post {
            if (width == 0) {
                return@post
            }
            maxDistance = (width / select * max).toInt()
            scrollDistance = 0f
        }
    }

    /**
     * Converts a position in select units to pixels relative to the visible window and caps it at
     * width.
     */
    var currentPosition = 0f
        set(value) {
            field = value
            val progressX = field * (width / select) - scrollDistance
            current = if (progressX > width) {
                width.toFloat()
            } else {
                progressX
            }
        }


    /**
     * Scrolls so that cutPosition sits at the left edge, e.g. 7500 with width 1000 and select
     * 15000 gives 500 px.
     */
    fun setCutPosition(cutPosition: Float) {
        post {
            current = 0f
            scrollDistance = (cutPosition * (width / select))
        }
    }
}
