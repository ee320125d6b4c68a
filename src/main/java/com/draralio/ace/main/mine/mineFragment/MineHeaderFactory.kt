/*
 * Wraps the fragment's existing head view in a view holder, so each call reuses that same view
 * instead of building a new one.
 */
package com.draralio.ace.main.mine.mineFragment

import android.content.Context

import com.draralio.ace.base.BaseViewHolder
import com.draralio.ace.common.CommonViewHolder

class MineHeaderFactory(private val fragment: MineFragment) : Function1<Context, BaseViewHolder>{
    override fun invoke(context: Context): BaseViewHolder = CommonViewHolder(fragment.headView)
}
