/*
 * Lets a wrapped RecyclerView be pulled past either end and springs back, firing a refresh or
 * load-more listener when it is pulled far enough. The list's nested-scroll callbacks drive it:
 * onNestedPreScroll first takes back any existing offset, onNestedScroll turns leftover scroll
 * into a damped offset of this layout, and onStopNestedScroll picks a target and starts the
 * Scroller, which computeScroll plays until state returns to idle.
 */
package com.draralio.widget

import android.content.Context
import android.graphics.Color
import android.support.v4.view.NestedScrollingParent2
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Scroller
import android.widget.TextView
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textView

class JellyLayout(context: Context) : LinearLayout(context), NestedScrollingParent2 {
    private var headContainer: RelativeLayout? = null
    private var footContainer: RelativeLayout? = null
    private var container: RelativeLayout? = null
    private var headImage: ImageView? = null
    private var headText: TextView? = null
    private var isScrolling = false
    /**
     * Rest offset in pixels after a trigger; 1.5 times it (180) is the release threshold, and at 3
     * times it (360) the drag damping reaches zero.
     */
    private val heightText = 120
    private var lastVelocityY = 0f
    /**
     * 0 while dragging may move the offset; 1 from release until computeScroll sees the Scroller
     * finish or setComplete runs, and meanwhile onNestedPreScroll swallows all scrolling.
     */
    private var state = 0
    private var isRefreshEnable = true
    private var scroller: Scroller? = Scroller(context)
    var onRefreshListener: (() -> Unit)? = null
    var onLoadMoreListener: (() -> Unit)? = null


    init {
        orientation = LinearLayout.VERTICAL
        container = relativeLayout {
            id = R.id.action_container
            headContainer = relativeLayout {
                if (!isRefreshEnable) visibility = View.GONE
            }

        }
        footContainer = relativeLayout {
            backgroundColor = Color.YELLOW
            alpha = 0.5f
            textView("我是尾部")
            layoutParams = RelativeLayout.LayoutParams(matchParent, dip(100)).apply { addRule(RelativeLayout.ALIGN_PARENT_BOTTOM) }
        }
    }

    override fun addView(child: View?) {
        // RecyclerView children go into the inner container with the header; anything else is
        // appended after the footer.
        when (child) {
            is RecyclerView -> container?.addView(child)
            else            -> super.addView(child)
        }
    }


    override fun onStartNestedScroll(child: View, target: View, axes: Int, type: Int): Boolean {
        isScrolling = true
        lastVelocityY = 0f
        return true
    }

    override fun onStopNestedScroll(target: View, type: Int) {
        if (scrollY != 0 && isScrolling) {
            // A still-running animation is stopped where it is, so the new one starts from the
            // current offset.
            if (scroller!!.computeScrollOffset()) {
                scroller?.finalY = scroller!!.currY
                scroller!!.abortAnimation()
                scroller!!.forceFinished(true)
            }
            state = 1
            if (scrollY > 0) {
                // A positive offset (pulled up past the end) beyond 180 with no negative fling
                // invokes onLoadMoreListener and settles at 120. For example, 200 animates by -80.
                // Anything else springs back to 0.
                if (scrollY < heightText * 1.5 || lastVelocityY < 0) {
                    scroller!!.startScroll(0, scrollY, 0, -scrollY, 100)
                } else {
                    onLoadMoreListener?.invoke()
                    scroller!!.startScroll(0, scrollY, 0, -scrollY + heightText, 100)
                }
            } else {
                // The negative side (pulled down at the top) settles at -120 after
                // onRefreshListener. It is gated by isRefreshEnable.
                if (-scrollY < heightText * 1.5 || lastVelocityY > 0 || !isRefreshEnable) {
                    scroller!!.startScroll(0, scrollY, 0, -scrollY, 100)
                } else {
                    onRefreshListener?.invoke()
                    // Example: at -200 the animation moves by 80, ending at -120.
                    scroller!!.startScroll(0, scrollY, 0, -scrollY - heightText, 100)
                }
            }
            invalidate()
        }
        isScrolling = false
    }

    override fun onNestedFling(target: View, velocityX: Float, velocityY: Float, consumed: Boolean): Boolean {
        // Only stored here; on release, a fling whose sign is opposite to the offset's cancels the
        // trigger.
        lastVelocityY = velocityY
        return super.onNestedFling(target, velocityX, velocityY, consumed)
    }


    override fun onNestedScrollAccepted(child: View, target: View, axes: Int, type: Int) {

    }


    override fun onNestedScroll(target: View, dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int, type: Int) {
        // Only scroll the list could not consume moves this layout, scaled by 1 - |scrollY| / 360:
        // at -180 a pull of -20 moves it by -10, and toward 360 the step shrinks to zero.
        if (isScrolling && state == 0) {
            when {
                dyUnconsumed < 0 -> {
                    scrollBy(0, (dyUnconsumed * (1 - Math.abs(scrollY) / (heightText * 3f))).toInt())
                }
                dyUnconsumed > 0 -> {
                    scrollBy(0, (dyUnconsumed * (1 - Math.abs(scrollY) / (heightText * 3f))).toInt())
                }
            }
        }
    }


    override fun onNestedPreScroll(target: View, dx: Int, dy: Int, consumed: IntArray, type: Int) {
        // Scroll is taken here before the list sees it, moving the offset toward 0 and capped to
        // land exactly on it: at -50 a dy of 20 moves to -30, while at -10 it moves by 10 and the
        // rest goes to the list.
        if (scrollY != 0 && state == 0) {
            val consumedDy = if (Math.abs(scrollY) < Math.abs(dy)) -scrollY else dy
            when {
                scrollY < dy && dy > 0 -> {
                    consumed[1] = consumedDy
                    scrollBy(0, consumedDy)
                }
                scrollY > 0 && dy < 0 -> {
                    consumed[1] = consumedDy
                    scrollBy(0, consumedDy)
                }
            }
        }

        // During the settle animation all vertical scroll is swallowed.
        if (state != 0) consumed[1] = dy
    }


    override fun computeScroll() {
        if (scroller!!.computeScrollOffset()) {
            scrollTo(scroller!!.currX, scroller!!.currY)
            invalidate()
        } else {
            state = 0
        }

    }

    /**
     * Animates the offset back to 0 over 100 ms after cancelling any running animation, and
     * re-enables dragging at once.
     */
    fun setComplete() {
        state = 0
        // The layout itself is scrolled (see scrollBy / computeScroll), so return from its own offset
        val scrollY = scrollY
        scroller!!.abortAnimation()
        if (scrollY != 0) {
            scroller!!.startScroll(0, scrollY, 0, -scrollY, 100)
            invalidate()
        }
    }

    fun setRefreshEnable(isRefreshEnable: Boolean) {
        this.isRefreshEnable = isRefreshEnable
        headContainer?.visibility = if (isRefreshEnable) View.VISIBLE else View.GONE
        setComplete()
    }

    fun setRefreshView(headView: View) {

    }

    fun setLoadMoreView(footView: View) {

    }
}
