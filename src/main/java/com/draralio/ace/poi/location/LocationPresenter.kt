/*
 * Backs the place-picker screen: it reads the starting location from the launching intent, asks
 * LocationModel for nearby places by type code, and binds the adapter to the model's own itemList.
 * A scroll listener requests the next page near the list's end, continuing either the type query
 * or the current keyword search. Model results come back through notify and the loading-state
 * methods, which forward to the activity's adapter and loadView. A tapped row is returned to the
 * caller as a LocationInfo and the screen closes.
 */
package com.draralio.ace.poi.location

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import com.draralio.ace.base.BasePresenter
import com.draralio.ace.utils.ArgumentKey
import com.draralio.locationlib.bean.LocationInfo

class LocationPresenter(private val activity: LocationActivity) : BasePresenter(activity) {

    internal val model by lazy { LocationModel(this) }

    fun initData() {
        // A missing extra, or one of another type, falls back to a default LocationInfo, so the
        // model always gets a non-null location.
        model.location = activity.intent.getSerializableExtra(ArgumentKey.LOCATION.value) as? LocationInfo ?: LocationInfo()

        model.getPoi(type = "050000")
        // The adapter shares the model's list, so later pages appended to itemList appear after
        // notify.
        activity.locationAdapter.setNewData(model.itemList)

        val recycleView = activity.recycleView
        // Loads the next page once the list is scrolled close to its end
        recycleView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // RecyclerView also calls onScrolled with zero deltas after layout changes;
                // skipping those keeps a plain relayout from loading a page.
                if (dx == 0 && dy == 0) return
                recycleView.layoutManager?.also {
                    if (it is LinearLayoutManager) {
                        // Pages when the last visible row is among the final two, e.g. with 20
                        // items, position 18 or 19 triggers a load.
                        if (it.findLastVisibleItemPosition() > it.itemCount - 3) {
                            // An empty lastWord means no keyword search is active, so paging goes
                            // on with the type query; otherwise getPoi with no arguments continues
                            // the search.
                            if (model.lastWord.isEmpty()) model.getPoi(type = "050000")
                            else model.getPoi()
                        }
                    } else if (it is GridLayoutManager) {
                        if (it.findLastVisibleItemPosition() > it.itemCount - it.spanCount * 2) {
                            if (model.lastWord.isEmpty()) model.getPoi(type = "050000")
                            else model.getPoi()
                        }
                    } else if (it is StaggeredGridLayoutManager) {
                        val positions = IntArray(it.spanCount)
                        it.findLastVisibleItemPositions(positions)
                        // Each span reports its own last visible row; the largest is used, e.g.
                        // spans 2 and 30 items load once any span shows a row above 26.
                        val last = positions.maxOrNull()
                        if (last != null && last > it.itemCount - it.spanCount * 2) {
                            if (model.lastWord.isEmpty()) model.getPoi(type = "050000")
                            else model.getPoi()
                        }
                    }
                }
            }
        })
    }

    fun closeSearch() {
        // Resetting page and lastWord makes the reload start at page 1 and later scroll paging use
        // the type code again. Clearing isLoading lets the reload replace a keyword query still
        // under way, whose answer is then dropped as stale.
        model.page = 1
        model.itemList.clear()
        activity.locationAdapter.notifyDataSetChanged()
        model.lastWord = ""
        model.isLoading = false
        model.getPoi(type = "050000")
    }

    /**
     * A start of 0 means the list was refilled from its beginning, so the whole list is rebound;
     * otherwise only the new rows are inserted, e.g. start 20, size 20 adds rows 20 to 39.
     */
    fun notify(start: Int, size: Int) {
        if (start != 0) activity.locationAdapter.notifyItemRangeInserted(start, size)
        else activity.locationAdapter.setNewData(model.itemList)
    }

    fun searchLocation(content: String) {
        model.getPoi(content)
    }

    fun clickItem(position: Int) {
        // getOrNull ignores a position outside the list, leaving the screen open with no result.
        model.itemList.getOrNull(position)?.also {
            activity.setResult(Activity.RESULT_OK, Intent().apply {
                putExtra(ArgumentKey.LOCATION_INFO.value, LocationInfo(it.cityName, it.snippet, it.latLonPoint.latitude, it.latLonPoint.longitude, it.title, it.poiId, it.typeCode))
            })
            activity.finish()
        }
    }

    fun isLoading() {
        activity.loadView.showLoading()
    }

    fun hasNoMore() {
        activity.loadView.hasNoMore()
    }

    fun loadError() {
        activity.loadView.loadError()
    }

    fun loadOK() {
        activity.loadView.hideLoading()
    }
}
