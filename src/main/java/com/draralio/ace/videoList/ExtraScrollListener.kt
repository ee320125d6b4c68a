package com.draralio.ace.videoList

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView

/**
 * For a single video opened by id: the featured feed that follows it pages on once one of the
 * last two rows is in view.
 */
fun RecyclerView.extraScrollListener(presenter: VideoListPresenter) = object : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        // Zero deltas come from layout passes, not from a scroll.
        if (dx == 0 && dy == 0) return
        val manager = layoutManager as? LinearLayoutManager ?: return
        if (manager.findLastVisibleItemPosition() > manager.itemCount - 3) presenter.model.requestVideoList(false, context)
    }
}
