/*
 * Reports the snapped story page to the presenter once scrolling stops, using the snap helper to
 * find which child settled in the snap position.
 */
package com.draralio.ace.buildVideo.record

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.LinearSnapHelper
import android.support.v7.widget.RecyclerView
import android.view.View
import org.jetbrains.anko.recyclerview.v7._RecyclerView

class SnapScrollListener(private val helper: LinearSnapHelper,
						 private val manager: LinearLayoutManager,
						 private val activity: RecordActivity,
						 private val list: _RecyclerView) : RecyclerView.OnScrollListener() {

	override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
		// Only the idle state is handled, so dragging and settling frames never reach the
		// presenter.
		if (newState == RecyclerView.SCROLL_STATE_IDLE) {
			val snapView: View? = helper.findSnapView(manager)
			if (snapView != null) {
				// The position is read from the adapter, not the child index, so it stays correct
				// after views are recycled.
				activity.presenter.onPageSelect(list.getChildAdapterPosition(snapView))
			}
		}
	}
}
