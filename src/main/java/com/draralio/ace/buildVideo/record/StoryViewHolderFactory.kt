/*
 * Builds a new StoryViewHolder for any view type; the viewType argument is ignored.
 */
package com.draralio.ace.buildVideo.record

import android.content.Context
import com.draralio.ace.base.BaseViewHolder

object StoryViewHolderFactory : (Context, Int) -> BaseViewHolder {
	override fun invoke(context: Context, viewType: Int): BaseViewHolder = StoryViewHolder(context)
}
