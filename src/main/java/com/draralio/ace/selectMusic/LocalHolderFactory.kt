package com.draralio.ace.selectMusic

import android.content.Context

import com.draralio.ace.base.BaseViewHolder
import com.draralio.ace.selectMusic.local.LocalViewHolder

object LocalHolderFactory : (Context, Int) -> BaseViewHolder {
    /**
     * viewType is ignored; every view type gets a holder from createHolder.
     */
    override fun invoke(context: Context, viewType: Int): BaseViewHolder = LocalViewHolder.createHolder(context)
}
