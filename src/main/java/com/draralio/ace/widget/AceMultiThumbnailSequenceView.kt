/*
 * Wraps the thumbnail sequence view so that touch scrolling can be turned off and scroll phases
 * are reported as START, SCROLLING and STOP with the latest offset. A scroll listener set in init
 * stores the offset in x. onTouchEvent reports START and SCROLLING while touching. On release it
 * posts this Runnable, which checks x every 200 ms and reports STOP once it has stopped changing.
 */
package com.draralio.ace.widget

import android.content.Context
import android.view.MotionEvent
import com.meicam.sdk.NvsMultiThumbnailSequenceView

class AceMultiThumbnailSequenceView(context: Context)
    : NvsMultiThumbnailSequenceView(context), Runnable {


    private var lastX = 0
    private var x = 0
    private var oldX = 0

    var scrollEnable = true
    var touchLisenter: ((MotionEvent) -> Unit)? = null
    var scrollStateChange: ((state: State, x: Int) -> Unit)? = null

    enum class State {
        START,
        SCROLLING,
        STOP
    }

    init {
        setOnScrollChangeListenser { _, x, oldX ->
            if (x >= 0) {
                this.x = x
                this.oldX = oldX
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (scrollEnable) {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    scrollStateChange?.invoke(State.START, x)
                    touchLisenter?.invoke(event)
                }
                MotionEvent.ACTION_MOVE -> {
                    scrollStateChange?.invoke(State.SCROLLING, x)
                    touchLisenter?.invoke(event)
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // Polls until the scroll position settles, then reports STOP
                    postDelayed(this, 200)
                    touchLisenter?.invoke(event)
                }
            }

            return super.onTouchEvent(event)
        }
        // With scrolling off, the event is consumed before the base view sees it, so nothing
        // scrolls.
        return true
    }

    override fun run() {
        if (lastX == x) {
            scrollStateChange?.invoke(State.STOP, x)
        } else {
            scrollStateChange?.invoke(State.SCROLLING, x)
            postDelayed(this, 200)
        }

        lastX = x
    }

}
