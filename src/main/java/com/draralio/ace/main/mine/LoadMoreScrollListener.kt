/*
 * Loads the next page of a video list when the user scrolls near its end. On each real scroll it
 * reads the last visible position from the watched RecyclerView's layout manager. When that
 * position falls within a margin of the item count, it asks the presenter for more items from the
 * list chosen by the fragment's head tab: index 0 loads own videos and index 1 liked videos. Other
 * tab indexes, other layout managers and a missing layout manager do nothing.
 */
package com.draralio.ace.main.mine

import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager

/**
 * 用户主页 视频列表加载更多
 */
internal class LoadMoreScrollListener(private val view: RecyclerView,
                                      private val presenter: MinePresenter) : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        // Zero deltas come from layout passes rather than user scrolling, so they never trigger
        // loading.
        if (dx == 0 && dy == 0) return
        this@LoadMoreScrollListener.view.layoutManager?.let {
            when (it) {
                is LinearLayoutManager -> {
                    // Margin is three items: with 20 items, positions up to 17 return early, and
                    // position 18 or later requests a page.
                    if (it.findLastVisibleItemPosition() <= it.itemCount - 3) return
                    if (presenter.fragment.headView.tabLayout.selectIndex == 0) {
                        // Own-video paging stops only when the fragment is neither marked visible
                        // to the user nor visible; the liked tab has no such check.
                        if (!presenter.fragment.isVisibleToUser && !presenter.fragment.isVisible()) return
                        presenter.requestMyVideoList()
                    } else if (presenter.fragment.headView.tabLayout.selectIndex == 1) {
                        presenter.requestLikeVideoList()
                    }
                }
                is GridLayoutManager -> {
                    // Margin is two rows: with 3 spans and 30 items, loading starts once position
                    // 25 is visible.
                    if (it.findLastVisibleItemPosition() <= it.itemCount - it.spanCount * 2) return
                    if (presenter.fragment.headView.tabLayout.selectIndex == 0) {
                        if (!presenter.fragment.isVisibleToUser && !presenter.fragment.isVisible()) return
                        presenter.requestMyVideoList()
                    } else if (presenter.fragment.headView.tabLayout.selectIndex == 1) {
                        presenter.requestLikeVideoList()
                    }
                }
                is StaggeredGridLayoutManager -> {
                    // Each span reports its own last visible position, and the largest one is
                    // compared with the margin; an empty array, possible only with zero spans,
                    // ends the call.
                    val positions = IntArray(it.spanCount)
                    it.findLastVisibleItemPositions(positions)
                    val last = positions.maxOrNull() ?: return
                    if (last <= it.itemCount - it.spanCount * 2) return
                    if (presenter.fragment.headView.tabLayout.selectIndex == 0) {
                        if (!presenter.fragment.isVisibleToUser && !presenter.fragment.isVisible()) return
                        presenter.requestMyVideoList()
                    } else if (presenter.fragment.headView.tabLayout.selectIndex == 1) {
                        presenter.requestLikeVideoList()
                    }
                }
            }
        }
    }
}
