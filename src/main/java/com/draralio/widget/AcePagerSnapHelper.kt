/*
 * A PagerSnapHelper that passes each page position it picks as a snap target to an optional
 * callback.
 */
package com.draralio.widget

import android.support.v7.widget.PagerSnapHelper
import android.support.v7.widget.RecyclerView

class AcePagerSnapHelper(private var targetChangeListener: ((targetPos: Int) -> Unit)? = null) : PagerSnapHelper() {
    private var recycleView: RecyclerView? = null
    override fun findTargetSnapPosition(layoutManager: RecyclerView.LayoutManager, velocityX: Int, velocityY: Int): Int {
        val targetPos = super.findTargetSnapPosition(layoutManager, velocityX, velocityY)
        // Posting via the stored RecyclerView delays the callback to the UI thread. Before
        // attachToRecyclerView no call is made, and NO_POSITION may be passed through.
        recycleView?.post { targetChangeListener?.invoke(targetPos) }
        return targetPos
    }

    override fun attachToRecyclerView(recyclerView: RecyclerView?) {
        super.attachToRecyclerView(recyclerView)
        recycleView = recyclerView
    }
}
