package com.draralio.ace.selectMusic

import android.content.Context

import com.draralio.ace.base.BaseViewHolder
import com.draralio.ace.common.CommonViewHolder
import com.draralio.ace.selectMusic.musicList.MusicViewHolder

/**
 * Builds both kinds of holder of the music list: the head holder (one argument) and the rows
 * (two arguments).
 */
class MusicHolderFactory(private val fragment: SelectMusicFragment) : (Context) -> BaseViewHolder, (Context, Int) -> BaseViewHolder {
    /**
     * Every call wraps the same fragment headView, so all holders share one view.
     */
    override fun invoke(context: Context): BaseViewHolder =
        CommonViewHolder(fragment.headView)

    override fun invoke(context: Context, viewType: Int): BaseViewHolder {
        // viewType is ignored; every row gets the same MusicViewHolder.
        return MusicViewHolder.createHolder(context)
    }
}
