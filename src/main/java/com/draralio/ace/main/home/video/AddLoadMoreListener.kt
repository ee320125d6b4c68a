package com.draralio.ace.main.home.video

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView

/**
 * 首页视频列表加载更多
 */
class AddLoadMoreListener(private val view: RecyclerView, private val presenter: AceVideoPresenter) : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        // Calls with no movement, such as after a layout pass, never trigger a load.
        if (dx == 0 && dy == 0) return
        val layoutManager = view.layoutManager as? LinearLayoutManager ?: return
        // Loads when one of the last two items is visible; the model skips it while a page loads.
        if (layoutManager.findLastVisibleItemPosition() > layoutManager.itemCount - 3) {
            presenter.requestVideoList()
        }
    }
}
