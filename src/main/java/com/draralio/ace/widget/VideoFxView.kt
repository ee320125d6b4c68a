/*
 * Builds a horizontal list of effect items inside a FrameLayout, with the RecyclerView made
 * through Anko in the constructor. A tap stores the item index in nowIndex and then passes it to
 * the listener given to setOnItemClickListener. New items arrive through updateView, and single
 * rows are redrawn through notifyItem; both cast the adapter to BaseRecycleAdapter.
 */
package com.draralio.ace.widget

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.FrameLayout
import com.draralio.ace.R
import com.draralio.ace.base.BaseRecycleAdapter
import com.draralio.ace.buildVideo.MagicInfo
import com.draralio.ace.buildVideo.record.VideoFxHolder
import com.draralio.ace.common.CommonRecycleAdapter
import com.draralio.ace.common.CustomerSpaceDecoration
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.wrapContent

class VideoFxView: FrameLayout{

    /**
     * Index of the last tapped item, 0 before any tap; it is set before the listener runs, so the
     * listener can read it.
     */
    var nowIndex = 0
    private lateinit var recycle:RecyclerView
    private var itemClick: ((Int) -> Unit)? = null
    constructor(context: Context):super(context){
        recycle = recyclerView {
            id = R.id.record_videoFx_recycle
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            adapter = CommonRecycleAdapter({ctx, _ -> VideoFxHolder.createHolder(ctx)},{_, index ->
                nowIndex = index
                itemClick?.invoke(index)
            })
            // The first item gets 38dp on its left and every item 15dp on its right.
            addItemDecoration(CustomerSpaceDecoration(
                    outRect = { view, parent, outRect ->
                        if (parent.getChildAdapterPosition(view) == 0)
                            outRect.left = dip(38)
                        outRect.right = dip(15)
                    }
            ))
        }
        layoutParams = LayoutParams(matchParent, wrapContent)
    }

    fun setOnItemClickListener (listener: (Int) -> Unit) {
        itemClick = listener
    }

    fun updateView (list: MutableList<MagicInfo>) {
        // An empty list is skipped, so the old items stay shown.
        if (list.isNotEmpty())
            (recycle.adapter as BaseRecycleAdapter<RecyclerView.ViewHolder>).setNewData(list)
    }

    fun notifyItem(position: Int){
        (recycle.adapter as BaseRecycleAdapter<RecyclerView.ViewHolder>).notifyItemChanged(position)
    }
}
