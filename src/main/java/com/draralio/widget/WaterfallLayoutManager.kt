/*
 * Arranges RecyclerView items in wrapping rows and supports only vertical scrolling. Each item
 * goes to the right of the previous one until it no longer fits the horizontal space; then a new
 * row starts lower by the tracked row height. onLayoutChildren resets the scroll and fills from
 * position 0. scrollVerticallyBy clamps the requested distance at both ends, then fillView
 * recycles views leaving the viewport and adds views on the side being exposed. Rects recorded in
 * content coordinates while filling downward are what upward filling replays, so items above are
 * placed from those rects rather than recomputed.
 */
package com.draralio.widget

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.util.SparseArray
import android.view.View

class WaterfallLayoutManager : RecyclerView.LayoutManager() {
    /**
     * Total distance scrolled down from the top; clamping in scrollVerticallyBy keeps it from
     * going below 0.
     */
    private var mVerticalOffset = 0
    private var mFirstVisiPos = 0
    private var mLastVisiPos = 0
    /**
     * Content-coordinate rect of each position, with the screen top plus mVerticalOffset. Upward
     * filling reads these, so a position must have been laid out going down before it can be
     * restored above.
     */
    private val mItemRects: SparseArray<Rect> by lazy {
        SparseArray<Rect>()
    }

    override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams {
        return RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT)
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State?) {
        // Nothing is laid out for an empty adapter or during pre-layout. Any full layout scrolls
        // back to the top.
        if (itemCount < 1 || state?.isPreLayout == true) return
        detachAndScrapAttachedViews(recycler)
        mVerticalOffset = 0
        mFirstVisiPos = 0
        mLastVisiPos = itemCount - 1
        fillView(recycler,state)

    }


    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State?): Int {
        if (dy == 0 || childCount == 0) {
            return 0
        }
        var travel = dy

        // Scrolling past the top is clamped: with offset 30 and dy -50, travel becomes -30.
        if (mVerticalOffset + dy < 0) {
            travel = -mVerticalOffset
        } else if (dy > 0) {
            val view = getChildAt(childCount - 1)
            val position = getPosition(view!!)
            // Downward travel is limited only once the last adapter item is attached. If it ends
            // 20 px below the visible bottom (gap -20) and dy is 50, travel is 20. If it already
            // ends at or above the bottom, travel is 0.
            if (position == itemCount - 1) {
                val gap = height - paddingBottom - getDecoratedBottom(view)
                travel = when {
                    gap > 0 -> 0
                    gap != 0 -> Math.min(dy, -gap)
                    else -> 0
                }
            }
        }
        // fillView can shrink travel further when the final item would leave empty space below.
        travel = fillView(recycler,state, travel)

        mVerticalOffset += travel
        offsetChildrenVertical(-travel)
        return travel
    }


    /**
     * Recycles children that will be off-screen after moving by dy, then adds views on the exposed
     * side. It returns the travel to apply, which may be less than dy at the bottom.
     */
    private fun fillView(recycler: RecyclerView.Recycler?, state: RecyclerView.State?,dy:Int = 0):Int{
        var travel = dy
        val paddingTop = paddingTop
        var paddingLeft = paddingLeft
        mLastVisiPos = itemCount - 1
        if (recycler != null) {
            //先回收掉滑出屏幕的View
            if (childCount > 0) {
                (childCount - 1 downTo 0).map {
                    getChildAt(it)
                }.forEach {
                    if (dy > 0) { // 向上滑动
                        if (getDecoratedBottom(it!!) - dy < paddingTop) {
                            removeAndRecycleView(it, recycler)
                            mFirstVisiPos++
                        }
                    } else if (dy < 0) {
                        if (getDecoratedTop(it!!) - dy > height - paddingBottom) {
                            removeAndRecycleView(it, recycler)
                            mLastVisiPos--
                        }
                    }
                }
            }

            //dy>=0 时向下填充新的内容，否则填充上方的内容
            if (dy >= 0) {

                var startPos = mFirstVisiPos
                mLastVisiPos = itemCount - 1
                var lastRowCountSum = 0
                var top = paddingTop
                var left = paddingLeft
                // Filling continues after the last attached child: the next item starts at that
                // child's right edge on its row, and the row height starts from that child's
                // height alone.
                if (childCount > 0) {
                    val lastView = getChildAt(childCount - 1)
                    startPos = getPosition(lastView!!) + 1
                    top = getDecoratedTop(lastView)
                    left = getDecoratedRight(lastView)
                    lastRowCountSum = Math.max(0,getDecoratedMeasurementVertical(lastView))
                }

                var itemHeightSum = lastRowCountSum
                for (i in startPos..mLastVisiPos) {
                    val view = recycler.getViewForPosition(i)
                    addView(view)
                    measureChildWithMargins(view, 0, 0)
                    val viewWidth = horizontalSpace
                    // The item fits on the current row. It is placed at left, its rect is recorded
                    // shifted by mVerticalOffset, and the row height grows to the tallest item so
                    // far.
                    if (getDecoratedMeasurementHorizontal(view) + left <= viewWidth) {
                        layoutDecoratedWithMargins(view, left, top, left + getDecoratedMeasurementHorizontal(view), top + getDecoratedMeasurementVertical(view))
                        val rect = Rect(left, mVerticalOffset + top, getDecoratedMeasurementHorizontal(view) + left, getDecoratedMeasurementVertical(view) + top + mVerticalOffset)
                        mItemRects.put(i, rect)
                        left += getDecoratedMeasurementHorizontal(view)
                        itemHeightSum = Math.max(itemHeightSum, getDecoratedMeasurementVertical(view))
                    } else {
                        left = paddingLeft
                        // Wrap: with a row height of 100 at top 0, the new row starts at top 100.
                        top += itemHeightSum
                        // If the new row would start below the visible bottom after the scroll,
                        // the view is handed back and filling stops, leaving the previous position
                        // as the last visible one.
                        if (top - dy > height - paddingBottom) { //超出屏幕范围，回收
                            removeAndRecycleView(view, recycler)
                            mLastVisiPos = i - 1
                            itemHeightSum = 0
                            break
                        } else {
                            layoutDecoratedWithMargins(view, left, top, left + getDecoratedMeasurementHorizontal(view), top + getDecoratedMeasurementVertical(view))
                            val rect = Rect(left, mVerticalOffset + top, getDecoratedMeasurementHorizontal(view) + left, getDecoratedMeasurementVertical(view) + top + mVerticalOffset)
                            mItemRects.put(i, rect)
                            left += getDecoratedMeasurementHorizontal(view)
                            // The wrapped item opens the new row, so the row height restarts from
                            // its own height.
                            itemHeightSum = Math.max(0, getDecoratedMeasurementVertical(view))
                        }
                    }
                }
                val lastView = getChildAt(childCount - 1)
                // When the last item ends above the visible bottom, travel shrinks by that gap: dy
                // 50 with a gap of 20 gives travel 30.
                if (getPosition(lastView!!) == itemCount - 1) {
                    val gap = height - paddingBottom - getDecoratedBottom(lastView)
                    if (gap > 0) {
                        travel = dy - gap
                    }
                }
            } else {
                // Upward filling starts just above the first attached child, or at the final item
                // when none are attached, and walks back to mFirstVisiPos.
                val inFrontPos = if (childCount > 0) getPosition(getChildAt(0)!!) - 1 else {
                    itemCount - 1
                }
                for (i in inFrontPos downTo mFirstVisiPos) {
                    val rect = mItemRects.get(i)
                    // A recorded item whose bottom would still be above the top padding after the
                    // scroll is skipped, and mFirstVisiPos moves past it.
                    if (rect.bottom - mVerticalOffset - dy < paddingTop) {
                        //不在显示范围内，即不绘制
                        mFirstVisiPos = i + 1
                    } else {
                        val view = recycler.getViewForPosition(i)
                        // Adding at index 0 keeps children ordered by position, and both the
                        // recycle loop and the code that reads the last child rely on that order.
                        addView(view, 0)
                        measureChildWithMargins(view, 0, 0)
                        layoutDecoratedWithMargins(view, rect.left, rect.top - mVerticalOffset, rect.right, rect.bottom - mVerticalOffset)


                    }
                }
            }
        }
        return travel
    }


    /**
     * Horizontal room an item takes, including decorations and its left and right margins; row
     * fitting uses this value.
     */
    fun getDecoratedMeasurementHorizontal(view: View):Int{
        val layoutParams = view.layoutParams as RecyclerView.LayoutParams
        return getDecoratedMeasuredWidth(view) + layoutParams.leftMargin + layoutParams.rightMargin
    }


    /**
     * Vertical room an item takes, including decorations and its top and bottom margins; row
     * heights are built from this value.
     */
    fun getDecoratedMeasurementVertical(view: View):Int{
        val layoutParams = view.layoutParams as RecyclerView.LayoutParams
        return getDecoratedMeasuredHeight(view) + layoutParams.topMargin + layoutParams.bottomMargin
    }


    val verticalSpace: Int
        get() = height - paddingTop - paddingBottom

    /**
     * An item wraps to a new row when its left edge plus its width would exceed this value.
     */
    val horizontalSpace: Int
        get() = width - paddingLeft - paddingRight

    override fun canScrollVertically(): Boolean =  true

}
