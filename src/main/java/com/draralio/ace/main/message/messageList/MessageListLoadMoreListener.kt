/*
 * Loads the next page of the message list as the user scrolls near its end. On each real scroll it
 * reads the last visible position from the RecyclerView's layout manager. When that position falls
 * close enough to the item count, it asks the presenter's model to fetch more messages.
 */
package com.draralio.ace.main.message.messageList

import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager

class MessageListLoadMoreListener(private val view: RecyclerView, private val presenter: MessageListPresenter) : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        // RecyclerView also reports a zero offset after layout changes, so those calls are skipped
        // and only actual scrolling can trigger a fetch.
        if (dx == 0 && dy == 0) return
        val layoutManager = view.layoutManager
        when (layoutManager) {
            is LinearLayoutManager -> {
                // With 20 items the threshold is 17, so positions 18 and 19 being visible fire a
                // fetch. Every further scroll event inside that zone calls getMessageList again.
                if (layoutManager.findLastVisibleItemPosition() > layoutManager.itemCount - 3) {
                    presenter.model.getMessageList()
                }
            }
            is GridLayoutManager -> {
                if (layoutManager.findLastVisibleItemPosition() > layoutManager.itemCount - layoutManager.spanCount * 2) {
                    presenter.model.getMessageList()
                }
            }
            is StaggeredGridLayoutManager -> {
                // One slot per span is filled, and the largest entry is the furthest item shown.
                // With 2 spans and 20 items the threshold is 16, so a last position of 17 or more
                // fires. maxOrNull is null only when there are zero spans.
                val array = IntArray(layoutManager.spanCount)
                layoutManager.findLastVisibleItemPositions(array)
                val last = array.maxOrNull()
                if (last != null && last > layoutManager.itemCount - layoutManager.spanCount * 2) {
                    presenter.model.getMessageList()
                }
            }
        }
    }
}
