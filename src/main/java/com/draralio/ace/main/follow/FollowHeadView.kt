/*
 * A horizontal RecyclerView lists followed users through a CommonRecycleAdapter and forwards item
 * clicks to clickItem. Each holder gets a lambda that reads lastTime when it binds, so changing
 * lastTime redraws every item.
 */
package com.draralio.ace.main.follow

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.draralio.ace.common.CommonRecycleAdapter
import com.draralio.net.entity.UserListEntity

class FollowHeadView : RecyclerView {
    var clickItem: ((View, Int) -> Unit)? = null
    /**
     * The click lambda reads clickItem at click time, so a listener set after construction still
     * gets the clicks.
     */
    val userAdapter: CommonRecycleAdapter = CommonRecycleAdapter(
            createCustomHolder = { context, _ ->
                HeadViewHolder.createHolder(context, { lastTime })
            },
            clickItem = { view, i ->
                clickItem?.invoke(view, i)
            }
    )
    // Holders read this value, so a change refreshes every item
    var lastTime:Int = 0
    set(value) {
        // The equality check skips a full rebind when the value is unchanged.
        if (field != value) {
            field = value
            userAdapter.notifyDataSetChanged()
        }
    }

    constructor(context: Context) : super(context) {
        adapter = userAdapter
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
    }

    /**
     * If adapter has been swapped for another type, the safe cast yields null and the data is
     * silently dropped.
     */
    fun setData(mutableList:MutableList<UserListEntity.FollowUser>){
        (adapter as? CommonRecycleAdapter)?.setNewData(mutableList)
    }

    fun notifyItem(position:Int) {
        userAdapter.notifyItemChanged(position)
    }

}
