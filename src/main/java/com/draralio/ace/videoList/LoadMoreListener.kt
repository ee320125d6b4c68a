package com.draralio.ace.videoList

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView

/**
 * Asks for the next page of the list's type once one of the last two rows is in view.
 */
fun RecyclerView.loadMoreListener(presenter: VideoListPresenter) = object : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        // Zero deltas come from layout passes, not from a scroll.
        if (dx == 0 && dy == 0) return
        val manager = layoutManager as? LinearLayoutManager ?: return
        if (manager.findLastVisibleItemPosition() > manager.itemCount - 3) presenter.requestVideoList()
    }
}
