/*
 * Scroll listener that asks the record model for more stories once the last visible item nears the
 * end of the list. It reads the layout manager of the RecyclerView passed at construction, not the
 * one handed to onScrolled. Each layout type uses its own threshold. Other layout managers, a
 * missing layout manager and zero-delta events never trigger a load.
 */
package com.draralio.ace.buildVideo.record

import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager

internal class LoadMoreScrollListener(
        private val view: RecyclerView,
        private val presenter: RecordPresenter
) : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        // RecyclerView reports (0, 0) after a layout pass with no scrolling, and this check skips
        // those events.
        if (dx == 0 && dy == 0) return
        val layoutManager = view.layoutManager ?: return

        val lastVisiblePosition: Int?

        when (layoutManager) {
            is LinearLayoutManager -> {
                lastVisiblePosition = layoutManager.findLastVisibleItemPosition()
                // With 20 items the threshold is 17, so a load starts once position 18 or 19 is
                // visible.
                if (lastVisiblePosition > layoutManager.itemCount - 3) {
                    presenter.recordModel.getStoryList()
                } else return
            }
            is GridLayoutManager -> {
                lastVisiblePosition = layoutManager.findLastVisibleItemPosition()
                if (lastVisiblePosition > layoutManager.itemCount - layoutManager.spanCount * 2) {
                    presenter.recordModel.getStoryList()
                } else return
            }
            is StaggeredGridLayoutManager -> {
                // Each span reports its own last visible position, and the largest one is used.
                // With 2 spans and 30 items, a load starts past position 26.
                val intArray = IntArray(layoutManager.spanCount)
                layoutManager.findLastVisibleItemPositions(intArray)

                lastVisiblePosition = intArray.maxOrNull()
                if (lastVisiblePosition != null && lastVisiblePosition > layoutManager.itemCount - layoutManager.spanCount * 2) {
                    presenter.recordModel.getStoryList()
                } else return
            }
            else -> {
                return
            }
        }
    }
}
