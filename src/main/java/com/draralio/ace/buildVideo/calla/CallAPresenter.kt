/*
 * A presenter for a user picker that shows either the model's follow list or its search list in
 * one RecyclerView adapter. It tells which list is on screen by comparing the adapter's data with
 * each list by reference (===), not by contents. Scrolling near the end asks the model for more of
 * whichever list is shown. The model receives this presenter, and notifyList and loadState push
 * its results into the activity's views. Tapping a row returns that UserEntity to the calling
 * activity as the result and finishes the screen.
 */
package com.draralio.ace.buildVideo.calla

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.view.View

import com.draralio.ace.base.BasePresenter
import com.draralio.ace.utils.ArgumentKey
import com.draralio.ace.widget.LoadingState
import com.draralio.common.entity.UserEntity

class CallAPresenter(private val activity: CallAActivity) : BasePresenter(activity) {

    /**
     * Lazy, so the model is built on first use and receives this presenter.
     */
    private val model: CallAModel by lazy { CallAModel(this) }

    fun initData() {
        // The adapter is bound to the follow list object itself, so the reference checks in
        // notifyList and closeSearch match it later.
        activity.userAdapter.setNewData(model.followList.data.items)
        model.getFollow()
        val recycleView = activity.recycleView
        recycleView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Calls with no movement, such as those after a layout pass, must not trigger a
                // load.
                if (dx == 0 && dy == 0) return
                val layoutManager = recycleView.layoutManager
                layoutManager?.let {
                    // Load the next page once the list nears its end
                    when (it) {
                        is LinearLayoutManager -> {
                            // Example: with 20 items, a last visible index of 17 or less returns
                            // early, and an index of 18 or 19 falls through to load.
                            if (it.findLastVisibleItemPosition() <= it.itemCount - 3) return
                        }
                        is GridLayoutManager -> {
                            if (it.findLastVisibleItemPosition() <= it.itemCount - it.spanCount * 2) return
                        }
                        is StaggeredGridLayoutManager -> {
                            val lastPositions = IntArray(it.spanCount)
                            it.findLastVisibleItemPositions(lastPositions)
                            val lastPosition = lastPositions.maxOrNull()
                            // The largest last-visible index across spans is used. With 2 spans
                            // and 30 items, indexes up to 26 return early and 27 or more load.
                            if (lastPosition == null || lastPosition <= it.itemCount - it.spanCount * 2) return
                        }
                        else -> {
                            return
                        }
                    }
                    // The list shown decides which request pages, and a search repeats the last
                    // query text.
                    if (activity.userAdapter.data === model.searchList.data.items) {
                        model.searchUser(model.lastContent)
                    } else {
                        model.getFollow()
                    }
                }
            }
        })
    }


    fun closeSearch() {
        if (activity.userAdapter.data !== model.followList.data.items) activity.userAdapter.setNewData(model.followList.data.items)
    }

    fun clickItem(position: Int) {
        // A position outside the list gives null from getOrNull, so the tap is ignored.
        val data = activity.userAdapter.data as? MutableList<*>
        if (data != null) {
            val item = data.getOrNull(position) as UserEntity?
            if (item != null) {
                val intent = Intent()
                intent.putExtra(ArgumentKey.USER_ENTITY.value, item)
                activity.setResult(Activity.RESULT_OK, intent)
                activity.finish()
            }
        }
    }

    fun loadState(state: LoadingState) {
        activity.loadView.state = state
    }

    fun notifyList(start: Int, size: Int, items: List<UserEntity>) {
        // Results for a list that is not on screen are dropped.
        if (activity.userAdapter.data !== items) return
        // A start of 0 is treated as a fresh first page and rebinds the whole list. Otherwise only
        // the appended range is announced.
        if (start == 0) {
            activity.userAdapter.setNewData(items)
        } else {
            activity.userAdapter.notifyItemRangeInserted(start, size)
        }
    }

    fun contentChange(content: String) {
        if (content.isNotEmpty()) {
            activity.typeText.visibility = View.GONE
            if (activity.userAdapter.data !== model.searchList.data.items) {
                activity.userAdapter.setNewData(model.searchList.data.items)
            }
            model.searchUser(content)
        } else {
            // Clearing the text restores the follow list and its saved load state only when the
            // search list was showing, so repeated empty input does nothing.
            if (activity.userAdapter.data !== model.followList.data.items) {
                model.lastContent = ""
                activity.userAdapter.setNewData(model.followList.data.items)
                loadState(model.floadState)
                activity.typeText.visibility = View.VISIBLE
            }
        }
    }
}
