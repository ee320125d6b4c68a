package com.draralio.ace.selectMusic

import android.content.Context

import com.draralio.ace.base.BaseViewHolder
import com.draralio.ace.selectMusic.local.LocalViewHolder

object LocalHolderFactory : (Context, Int) -> BaseViewHolder {
    /**
     * Position is ignored; every position gets a holder from createHolder.
     */
    override fun invoke(context: Context, position: Int): BaseViewHolder = LocalViewHolder.createHolder(context)
}
