/*
 * Turns a view type code into a view holder for the list. The codes come from
 * MineSelectTypeFunction, and any unknown code gets the same video item holder as type 0.
 */
package com.draralio.ace.main.mine.mineFragment

import android.content.Context

import com.draralio.ace.base.BaseViewHolder
import com.draralio.ace.main.mine.BadgeLineViewHolder
import com.draralio.ace.main.mine.BadgeViewHolder
import com.draralio.ace.main.mine.MineViewHolder

// View types: 0 video item, 1 badge, 2 badge without id
object MineAdapterFactory : Function2<Context,Int,BaseViewHolder>{
    override fun invoke(context: Context,viewType:Int): BaseViewHolder = when(viewType){
        0 -> MineViewHolder.createHolder(context)
        1 -> BadgeViewHolder(context)
        2 -> BadgeLineViewHolder(context)
        else -> MineViewHolder.createHolder(context)
    }
}
