/*
 * Sets horizontal gaps around story list items so the first and last items get wide outer padding,
 * and every other item gets 12dp on both sides.
 */
package com.draralio.ace.buildVideo.record

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View
import com.draralio.common.AppConfig
import org.jetbrains.anko.dip
import org.jetbrains.anko.recyclerview.v7._RecyclerView

class ItemOffsetDecoration(private val recyclerView: _RecyclerView,
						   private val activity: RecordActivity) : RecyclerView.ItemDecoration() {

	override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
		val itemPosition = parent.getChildAdapterPosition(view)
		if (itemPosition == 0) {
			// Outer padding is (screen width − 64dp) / 2, for example (1080 − 192) / 2 = 444 px at
			// density 3; with one item only this branch runs, so its right side gets 12dp.
			outRect?.left = (AppConfig.screenWidth - recyclerView.context.dip(64)) / 2
			outRect?.right = recyclerView.context.dip(12)
		} else if (itemPosition == activity.storyAdapter.getItemCount() - 1) {
			outRect?.right = (AppConfig.screenWidth - recyclerView.context.dip(64)) / 2
			outRect?.left = recyclerView.context.dip(12)
		} else {
			outRect?.left = recyclerView.context.dip(12)
			outRect?.right = recyclerView.context.dip(12)
		}
	}
}
