/*
 * A ViewPager that can switch paging off entirely or only in one swipe direction. It compares each
 * move against the raw X of the last press. Both intercept and touch handling apply the same
 * block. It also defers to horizontally scrollable RecyclerViews under the touch point.
 */
package com.draralio.widget

import android.content.Context
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

class AceViewPager : ViewPager {

    var canScrollLeft = true
    var canScrollRight = true
    /**
     * Raw screen X recorded on each ACTION_DOWN during interception; isBlockedMove measures moves
     * against it.
     */
    var downX = 0f

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    // 默认情况可以左右切换
    var canScroll: Boolean = true

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return if (canScroll) {
            if (ev != null) {
                when (ev.action) {
                    MotionEvent.ACTION_DOWN -> {
                        // 记录按下的X值
                        downX = ev.rawX
                    }
                    MotionEvent.ACTION_MOVE -> {
                        // 判断当前在那个方向移动
                        if (isBlockedMove(ev)) return false
                    }
                }
            }
            // Unblocked events fall through to ViewPager's own drag detection.
            super.onInterceptTouchEvent(ev)
        } else {
            false
        }
    }

    /**
     * Repeats the direction check so a drag that was already intercepted also stops once it turns
     * toward a blocked side.
     */
    override fun onTouchEvent(ev: MotionEvent?) = if (canScroll && !isBlockedMove(ev)) super.onTouchEvent(ev) else false

    private fun isBlockedMove(ev: MotionEvent?): Boolean {
        if (ev == null || ev.action != MotionEvent.ACTION_MOVE) return false
        // With a press at 100 and a move to 150, the finger goes right and the move is blocked
        // when canScrollLeft is false; an equal X is checked against canScrollRight.
        return if (downX < ev.rawX) !canScrollLeft else !canScrollRight
    }

    override fun canScroll(v: View?, checkV: Boolean, dx: Int, x: Int, y: Int
    ): Boolean {
        if (v is RecyclerView) {
            val left = v.left
            val top = v.top
            val right = v.right
            val bottom = v.bottom
            if ((x >= left && x <= right && y >= top && y <= bottom)) {
                // 触点在可横向滚动的RecyclerView内时交给它处理, 不拦截.
                if (dx != 0 && v.canScrollHorizontally(dx)) {
                    return true
                }
            }
        }
        // Hidden views never claim the scroll, so the pager can page over them.
        if (v != null && !v.isShown) {
            return false
        }
        return super.canScroll(v, checkV, dx, x, y)
    }

}
