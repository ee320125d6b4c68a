package com.draralio.ace.selectMusic

import android.content.Context

import com.draralio.ace.base.BaseViewHolder
import com.draralio.ace.common.CommonViewHolder

class MusicHolderFactory(private val fragment: SelectMusicFragment) : (Context) -> BaseViewHolder {
    /**
     * Every call wraps the same fragment headView, so all holders share one view.
     */
    override fun invoke(context: Context): BaseViewHolder =
        CommonViewHolder(fragment.headView)
}
