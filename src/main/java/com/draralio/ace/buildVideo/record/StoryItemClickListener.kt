/*
 * Forwards a story item tap, with its view and position, to the record presenter.
 */
package com.draralio.ace.buildVideo.record

import android.view.View

class StoryItemClickListener(private val activity: RecordActivity) : (View, Int) -> Unit {
	override fun invoke(itemView: View, position: Int) {
		activity.presenter.clickStoryItem(itemView, position)
	}
}
