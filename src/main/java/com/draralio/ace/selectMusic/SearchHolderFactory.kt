/*
 * Holder factory for search results that ignores viewType and always creates a MusicViewHolder
 * from the given context.
 */
package com.draralio.ace.selectMusic

import android.content.Context

import com.draralio.ace.base.BaseViewHolder
import com.draralio.ace.selectMusic.musicList.MusicViewHolder

internal object SearchHolderFactory: (Context, Int) -> BaseViewHolder {

    override fun invoke(context: Context, viewType: Int): BaseViewHolder {
        return MusicViewHolder.createHolder(context)
    }

}
