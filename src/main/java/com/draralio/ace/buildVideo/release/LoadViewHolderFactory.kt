/*
 * On each call, wraps the release activity's existing loadView in a CommonViewHolder and ignores
 * the given context.
 */
package com.draralio.ace.buildVideo.release

import android.content.Context
import com.draralio.ace.base.BaseViewHolder
import com.draralio.ace.common.CommonViewHolder

internal class LoadViewHolderFactory(private val activity: ReleaseVideoActivity) : (Context) -> BaseViewHolder {
    override fun invoke(context: Context): BaseViewHolder {
        return CommonViewHolder(activity.loadView)
    }
}
