/*
 * Creates each view holder through the supplied factory and, when a click callback is given, sends
 * item clicks to it with the holder's current adapter position. Each time an AceVideoHolder is
 * attached to the window, it is refreshed from the data entry at its position, so reused holders
 * show current data.
 */
package com.draralio.ace.main.home.video

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.draralio.ace.base.BaseViewHolder
import com.draralio.ace.common.CommonRecycleAdapter

class VideoRecycleAdapter : CommonRecycleAdapter {

    constructor(createCustomHolder: (Context, Int) -> BaseViewHolder, clickItem: (View, Int) -> Unit) : super(createCustomHolder, clickItem)

    constructor(createCustomHolder: (Context, Int) -> BaseViewHolder) : super(createCustomHolder)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val holder = createCustomHolder.invoke(parent.context, viewType)
        clickItem?.apply {
            holder.itemView.setOnClickListener { v ->
                invoke(v, holder.adapterPosition)
            }
            holder.proxyClick()
        }
        return holder
    }

    override fun onViewAttachedToWindow(holder: BaseViewHolder) {
        super.onViewAttachedToWindow(holder)
        if (holder is AceVideoHolder) {
            var position: Int = holder.adapterPosition
            // The adapter position is -1 when the holder is not bound to a position, and it can
            // also be past the end of the list. This check skips both cases, as well as null
            // entries.
            if (position >= 0 && position < data.size) {
                var entity = data[position]
                entity?.apply {
                    holder.updateView(this)
                }
            }
        }
    }

}
