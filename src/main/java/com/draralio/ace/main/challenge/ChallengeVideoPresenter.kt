/*
 * Presents a paged list of hot challenges by binding a fragment's RecyclerView, loading view and
 * refresh layout to a lazily created ChallengeModel. initData hands the adapter the model's item
 * list, requests the first page and adds a scroll listener that requests more pages. The other
 * public methods update the loading view, refresh spinner and adapter. updateHot assumes the
 * adapter shares the model's item list.
 */
package com.draralio.ace.main.challenge

import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.view.View

import com.draralio.ace.R
import com.draralio.ace.base.BasePresenter
import com.draralio.ace.challenge.ChallengeActivity
import com.draralio.ace.utils.ArgumentKey
import com.draralio.net.report.ActionID
import com.draralio.net.report.EventPage
import com.draralio.net.report.EventURL
import com.draralio.net.rest.ReportRest

import org.jetbrains.anko.support.v4.startActivity

class ChallengeVideoPresenter(private val fragment: ChallengeFragment) : BasePresenter(fragment.activity) {

    private val model by lazy { ChallengeModel(this) }

    fun initData() {
        fragment.recycleAdapter.setNewData(model.hotList.data.items)
        model.getHotChallenge()
        val recycleView = fragment.recycleView
        // Load the next page once the last visible item gets close to the end of the list
        recycleView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Skip callbacks with no movement, such as those RecyclerView sends after a layout
                // pass.
                if (dx == 0 && dy == 0) return
                recycleView.layoutManager?.let {
                    val isLast = when (it) {
                        is LinearLayoutManager -> it.findLastVisibleItemPosition() > it.itemCount - 3
                        is GridLayoutManager -> it.findLastVisibleItemPosition() > it.itemCount - it.spanCount * 2

                        is StaggeredGridLayoutManager -> {
                            // Each span reports its own last visible position, and the largest is
                            // used. With 2 spans and 30 items, loading starts once it passes 26.
                            val intArray = IntArray(it.spanCount)
                            it.findLastVisibleItemPositions(intArray)
                            (intArray.maxOrNull() ?: return) > it.itemCount - it.spanCount * 2
                        }
                        else -> return
                    }
                    if (isLast) model.getHotChallenge()
                }
            }
        })
    }

    fun clickItem(view: View, position: Int) {
        when (view.id) {
            R.id.discover_item_right_enter,
            R.id.discover_item_right_num -> model.hotList.data.items.getOrNull(position)?.let {
                ReportRest.instance.report(EventURL.EVENT_UGC_ACTION,
                        "referpage" to EventPage.HOME_CHALLENGE.value,
                        "action" to ActionID.ENTER_CHALLENGE.value,
                        "param1" to it.challengeID)
                fragment.startActivity<ChallengeActivity>(ArgumentKey.CHALLENGE_ID.value to it.challengeID)
            }
        }
    }

    fun isLoading() {
        fragment.loadView.showLoading()
    }

    fun hasNoMore() {
        fragment.loadView.hasNoMore()
    }

    fun loadError() {
        // Also stops the pull-to-refresh spinner so a failed refresh does not leave it running.
        fragment.refreshLayout.isRefreshing = false
        fragment.loadView.loadError()
    }

    fun loadOK() {
        fragment.loadView.hideLoading()
    }

    fun updateHot(start: Int, size: Int) {
        // A start of 0 resets the whole list. Otherwise only the newly appended range is
        // announced.
        if (start == 0) {
            fragment.recycleAdapter.setNewData(model.hotList.data.items)
        } else {
            fragment.recycleAdapter.notifyItemRangeInserted(start, size)
        }
        fragment.refreshLayout.isRefreshing = false
    }

    fun refresh() {
        model.getHotChallenge(true)
    }
}
