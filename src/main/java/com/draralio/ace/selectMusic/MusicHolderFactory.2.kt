package com.draralio.ace.selectMusic

import android.content.Context

import com.draralio.ace.base.BaseViewHolder
import com.draralio.ace.selectMusic.musicList.MusicViewHolder

internal object MusicHolderFactory: (Context, Int) -> BaseViewHolder {

    override fun invoke(parent: Context, viewType: Int): BaseViewHolder {
        // viewType is ignored; every row gets the same MusicViewHolder.
        return MusicViewHolder.createHolder(parent)
    }

}
