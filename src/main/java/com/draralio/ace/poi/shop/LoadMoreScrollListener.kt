/*
 * Asks the holder for the next page of comments for one video as scrolling nears the end of the
 * list. The threshold depends on the layout manager: the last three items for a plain linear list,
 * and two rows' worth of spans for grid and staggered layouts. The request is made on every scroll
 * event past the threshold, not once.
 */
package com.draralio.ace.poi.shop

import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager

internal class LoadMoreScrollListener(private val view: RecyclerView, private val holder: VideoItemHolder, private val videoId: String) : RecyclerView.OnScrollListener() {

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        // RecyclerView reports 0,0 after a layout pass, so returning here means only real
        // scrolling can trigger a load.
        if (dx == 0 && dy == 0) {
            return
        }
        val layoutManager = view.layoutManager
        if (layoutManager != null) {
            // GridLayoutManager extends LinearLayoutManager, so it must be excluded here for the
            // grid branch below to be reached.
            if (layoutManager is LinearLayoutManager && layoutManager !is GridLayoutManager) {
                // With 20 items, this loads once position 18 or 19 is the last visible one.
                if (layoutManager.findLastVisibleItemPosition() > layoutManager.itemCount - 3) {
                    holder.requestCommentList(videoId)
                }
            } else if (layoutManager is GridLayoutManager) {
                // With 3 spans and 30 items, this loads once the last visible position passes 24.
                if (layoutManager.findLastVisibleItemPosition() > layoutManager.itemCount - layoutManager.spanCount * 2) {
                    holder.requestCommentList(videoId)
                }
            } else if (layoutManager is StaggeredGridLayoutManager) {
                val into = IntArray(layoutManager.spanCount)
                layoutManager.findLastVisibleItemPositions(into)
                // Takes the furthest position across all spans; the result is null only when there
                // are zero spans.
                val position = into.maxOrNull()
                position?.let {
                    if (it > layoutManager.itemCount - layoutManager.spanCount * 2) {
                        holder.requestCommentList(videoId)
                    }
                }
            }
        }
    }
}
