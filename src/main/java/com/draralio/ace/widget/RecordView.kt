/*
 * A round record button draws a gradient ring and moves through the State values in response to
 * touches, reporting progress through the startRecord, stopRecord and stateChange callbacks. In
 * recordType 0, pressing grows the ring into a thin outline and starts recording. Dragging moves
 * the view, and releasing shrinks the ring back and stops. In recordType 1, each tap toggles
 * between recording and stopped, with an optional countdown first. Each animation is a chain of
 * postDelayed steps that change radius and ringWithNow and then call invalidate. Every step
 * re-checks state, so assigning a different state ends the chain.
 */
package com.draralio.ace.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.support.v4.content.ContextCompat
import android.view.MotionEvent
import android.view.View
import com.draralio.ace.R
import org.jetbrains.anko.dip

class RecordView(context: Context) : View(context) {

    /**
     * The numeric order matters: the enable setter treats values below STOP (TO_RECORD, RECORDING,
     * TO_STOP) as active, while DELAY is above STOP and is not reset there.
     */
    enum class State(val value: Int) {
        TO_RECORD(0),//点击后在初始状态到录制状态中间的过修动画
        RECORDING(1),//录制动画
        TO_STOP(2),//录制结束后在录制状态到结束初始状态间的过修动画
        STOP(3),//初始动画
        DELAY(4)//延迟
    }

    companion object {
        /**
         * For example, a view 200 px wide rests at a radius of 74 px.
         */
        private const val MAX_RADIUS_FLAG = 0.37f//默认半径状态占宽度的0.37
    }

    var enable = true
        set(value) {
            if (value != field) {
                field = value
                // When disabled mid-animation, stopRecord fires only if recording had begun, and
                // the geometry snaps back to that mode's resting values.
                if (!value) {
                    if (state.value < State.STOP.value) {
                        if (state == State.RECORDING || state == State.TO_RECORD) {
                            stopRecord?.invoke()
                        }
                        state = State.STOP
                        ringWithNow = if (recordType == 0) width * MAX_RADIUS_FLAG else minRingWith
                        radius = width * MAX_RADIUS_FLAG
                    }
                    postInvalidate()
                } else
                    postInvalidate()
            }
        }
    /**
     * Colour resource id used for the ring instead of the gradient while disabled.
     */
    var enableColor = R.color.color_D8_transparent
    /**
     * 延迟拍摄的时间（毫秒），大于1000时点击后先倒计时再开始录制
     */
    var delayTime = 0L
    /**
     * 录制模式：0为按住录制、松开停止，1为点击开始录制、再次点击停止
     */
    var recordType = 0
        set(value) {
            if (field == value) {
                return
            }
            // Mode changes are only accepted while in STOP, and are otherwise silently dropped.
            // Hold mode sets the ring thickness equal to the radius, which onDraw turns into a
            // filled disc. Tap mode uses the thin minimum ring.
            if (state == State.STOP) {
                field = value
                ringWithNow = if (value == 1) {
                    minRingWith
                } else {
                    width * MAX_RADIUS_FLAG
                }
                invalidate()
            }
        }


    private var radius = 0f//外环半径
        get() {
            if (field <= 0)
                field = width * MAX_RADIUS_FLAG
            return field
        }
    private var ringWithNow = 0f//外环粗细
        get() {
            if (field <= 0)
                field = if (recordType == 0) {
                    width * MAX_RADIUS_FLAG
                } else {
                    minRingWith
                }
            return field
        }
    private var nowText = 0//当前延迟，应显示的时间
    /**
     * Each countdown takes a new token, so the delayed start only runs for the most recent
     * countdown that is still in DELAY.
     */
    private var delayToken = 0
    private var recordingType = 0//0为外环变大状态，1为外环缩小状态
    var state = State.STOP//当前状态
        set(value) {
            // Listeners and redraws happen only on a real change, so assigning the same state
            // twice notifies once.
            if (field == value)
                return
            field = value
            stateChange?.invoke(value)
            invalidate()
        }
    /**
     * Label shown in hold mode while idle.
     */
    var text = "按住拍"
    private val targetRect = RectF()
    private val rect = RectF()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    var minRingWith = context.dip(4).toFloat()//最小的外环粗细
    /**
     * Raw screen coordinates at press time; drag offsets are measured from here.
     */
    var lastX = 0f
    var lastY = 0f

    var startRecord: (() -> Unit)? = null
    var stopRecord: (() -> Unit)? = null
    /**
     * 按下时的回调，返回true时不处理本次按下
     */
    var clickCallBack: (() -> Boolean)? = null
    var stateChange: ((State) -> Unit)? = null

    /**
     * targetRect covers the whole view for text centring. rect is the middle third on both axes,
     * both measured with width, and is drawn as the stop square while recording in tap mode.
     */
    override fun onDraw(canvas: Canvas) {
        targetRect.left = 0f
        targetRect.right = width.toFloat()
        targetRect.top = 0f
        targetRect.bottom = height.toFloat()

        rect.left = width / 3f
        rect.right = width / 3f * 2
        rect.top = width / 3f
        rect.bottom = width / 3f * 2
        if (recordType == 0) {
            //按住拍摄模式
            paint.alpha = 255
            paint.style = Paint.Style.STROKE
            if (enable)
                // The vertical gradient runs from the bottom of the ring to its top.
                paint.shader = LinearGradient(width / 2f, height / 2f + radius, width / 2f, height / 2f - radius, ContextCompat.getColor(context, R.color.colorAccent), ContextCompat.getColor(context, R.color.color_FDB612), Shader.TileMode.REPEAT)
            else {
                paint.shader = null
                paint.color = ContextCompat.getColor(context, enableColor)
            }
            paint.strokeWidth = ringWithNow
            // The stroke is centred on radius minus half its width, so the outer edge lands
            // exactly on radius. With width equal to radius, it fills a disc from the centre
            // outward.
            canvas.drawCircle(width / 2f, height / 2f, radius - ringWithNow / 2, paint)
            if (state == State.STOP) {
                paint.shader = null
                paint.style = Paint.Style.FILL
                paint.textSize = width * 0.145f
                val fontMetrics = paint.fontMetricsInt
                // Centres text vertically: for a 100 px view with fontMetrics top -30 and bottom
                // 8, the baseline is (100 - 8 + 30) / 2 = 61.
                val baseline = (targetRect.bottom + targetRect.top - fontMetrics.bottom - fontMetrics.top) / 2
                paint.textAlign = Paint.Align.CENTER
                paint.color = Color.WHITE
                paint.style = Paint.Style.FILL_AND_STROKE
                paint.strokeWidth = context.dip(1).toFloat()
                canvas.drawText(text, targetRect.centerX(), baseline, paint)
            }
        } else {
            //点击拍摄模式
            paint.style = Paint.Style.STROKE
            if (enable)
                paint.shader = LinearGradient(width / 2f, height / 2f + radius, width / 2f, height / 2f - radius, ContextCompat.getColor(context, R.color.colorAccent), ContextCompat.getColor(context, R.color.color_FDB612), Shader.TileMode.CLAMP)
            else {
                paint.shader = null
                paint.alpha = 255
                paint.color = ContextCompat.getColor(context, enableColor)
            }
            paint.strokeWidth = ringWithNow
            canvas.drawCircle(width / 2f, height / 2f, radius - ringWithNow / 2, paint)
            // The inner fill reuses the same gradient, drawn as a disc 2 dp inside the ring, or as
            // the rounded middle-third square while recording.
            paint.strokeWidth = 0f
            paint.style = Paint.Style.FILL
            if (enable)
                paint.alpha = 255
            if (state != State.RECORDING)
                canvas.drawCircle(width / 2f, height / 2f, radius - ringWithNow - context.dip(2), paint)
            else
                canvas.drawRoundRect(rect, width / 15f, width / 15f, paint)
            // Each draw shows nowText, decrements it and schedules a redraw one second later. With
            // delayTime 3500, the view shows 3, 2 and 1, and stops drawing digits at 0.
            if (state == State.DELAY && nowText != 0) {
                paint.shader = null
                paint.style = Paint.Style.FILL
                paint.textSize = width * 0.345f

                val fontMetrics = paint.fontMetricsInt
                val baseline = (targetRect.bottom + targetRect.top - fontMetrics.bottom - fontMetrics.top) / 2
                paint.textAlign = Paint.Align.CENTER
                paint.color = Color.WHITE
                paint.style = Paint.Style.FILL_AND_STROKE
                paint.strokeWidth = context.dip(1).toFloat()
                canvas.drawText(nowText.toString(), targetRect.centerX(), baseline, paint)
                nowText--
                postInvalidateDelayed(1000)
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Touches while disabled are still consumed. A true result from clickCallBack returns
        // false on ACTION_DOWN, so the view receives no further events of that gesture.
        if (enable)
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    if (clickCallBack?.invoke() == true) {
                        return false
                    }
                    // Starts from the resting filled disc. startRecord fires at press time, not
                    // when the grow animation finishes.
                    if (recordType == 0) {
                        lastX = event.rawX
                        lastY = event.rawY
                        state = State.TO_RECORD
                        ringWithNow = width * MAX_RADIUS_FLAG
                        radius = width * MAX_RADIUS_FLAG
                        toRecord()
                        startRecord?.invoke()
                    }
                }
                MotionEvent.ACTION_MOVE -> {
                    if (recordType == 0) {
                        // The view follows the finger relative to the press point, and the offset
                        // is cleared on release.
                        translationX = event.rawX - lastX
                        translationY = event.rawY - lastY
                    }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    if (recordType == 0) {
                        state = State.TO_STOP
                        toStop()
                        stopRecord?.invoke()
                        translationX = 0f
                        translationY = 0f
                    } else if (state != State.DELAY)
                        if (state == State.STOP) {
                            // Only delays longer than one second count down, so exactly 1000 ms
                            // starts at once.
                            if (delayTime > 1000) {
                                nowText = (delayTime / 1000).toInt()
                                state = State.DELAY
                                val token = ++delayToken
                                // The start runs 100 ms after delayTime and only if this countdown
                                // is still the current one.
                                postDelayed({
                                    if (state == State.DELAY && token == delayToken) {
                                        startRecord?.invoke()
                                        state = State.RECORDING
                                        // Recording in tap mode uses the full half-width radius
                                        // right away, with no grow animation.
                                        radius = width / 2f
                                        invalidate()
                                        recording()
                                    }
                                }, delayTime + 100)
                            } else {
                                startRecord?.invoke()
                                state = State.RECORDING
                                radius = width / 2f
                                invalidate()
                                recording()
                            }
                        } else {
                            // The second tap returns straight to the resting thin ring without the
                            // shrink animation.
                            state = State.STOP
                            ringWithNow = minRingWith
                            radius = width * MAX_RADIUS_FLAG
                            invalidate()
                            stopRecord?.invoke()
                        }
                }
            }
        return true
    }

    /**
     * 从初始状态到录制状态间的过修
     */
    private fun toRecord() {
        // Each 15 ms frame adds width/100 to the radius and removes width/60 from the thickness,
        // using integer division. For width 200, that is +2 and -3 per frame, starting from 74 and
        // 74. Once both values are clamped, the view switches to RECORDING.
        postDelayed({
            if (state == State.TO_RECORD) {
                radius += width / 100
                ringWithNow -= width / 60
                if (radius > width / 2f) radius = width / 2f
                if (ringWithNow < minRingWith) ringWithNow = minRingWith
                invalidate()
                if (radius == width / 2f && ringWithNow == minRingWith) {
                    state = State.RECORDING
                    recordingType = 0
                    recording()
                } else
                    toRecord()
            }
        }, 15)
    }

    /**
     * 录制动画
     */
    private fun recording() {
        // Pulses the ring thickness between minRingWith and 2.5 times it in steps of 0.075 times.
        // That is 20 frames each way at 20 ms, about 400 ms per half cycle.
        postDelayed({
            if (state == State.RECORDING) {
                if (recordingType == 0) {
                    ringWithNow += minRingWith * 0.075f
                    if (ringWithNow > minRingWith * 2.5) {
                        ringWithNow = minRingWith * 2.5f
                        recordingType = 1
                    }

                } else {
                    ringWithNow -= minRingWith * 0.075f
                    if (ringWithNow < minRingWith) {
                        ringWithNow = minRingWith
                        recordingType = 0
                    }
                }
                invalidate()
                recording()
            }
        }, 20)

    }

    /**
     * 从录制状态到初始状态间的过修
     */
    private fun toStop() {
        // Mirrors toRecord: the radius shrinks and the ring thickens, both clamped to the resting
        // 0.37 width. The view reaches STOP only when both values match it exactly.
        postDelayed({
            if (state == State.TO_STOP) {
                radius -= width / 100
                ringWithNow += width / 60
                if (radius < width * MAX_RADIUS_FLAG) radius = width * MAX_RADIUS_FLAG
                if (ringWithNow > width * MAX_RADIUS_FLAG) ringWithNow = width * MAX_RADIUS_FLAG
                invalidate()
                if (radius == width * MAX_RADIUS_FLAG && ringWithNow == width * MAX_RADIUS_FLAG)
                    state = State.STOP
                else
                    toStop()
            }
        }, 15)
    }

    /**
     * Forces the idle look from outside without calling stopRecord. The resting thickness depends
     * on the current recordType.
     */
    fun setStop() {
        if (recordType == 0) {
            state = State.STOP
            radius = width * MAX_RADIUS_FLAG
            ringWithNow = width * MAX_RADIUS_FLAG
        } else {
            state = State.STOP
            ringWithNow = minRingWith
            radius = width * MAX_RADIUS_FLAG
        }
        invalidate()
    }
}
