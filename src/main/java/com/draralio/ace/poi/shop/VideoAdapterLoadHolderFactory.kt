/*
 * A holder factory that ignores the supplied context and wraps the activity's existing loadView in
 * a CommonViewHolder, so each call reuses that same view.
 */
package com.draralio.ace.poi.shop

import android.content.Context
import com.draralio.ace.base.BaseViewHolder
import com.draralio.ace.common.CommonViewHolder

class VideoAdapterLoadHolderFactory(private val activity: ShopActivity) : (Context) -> BaseViewHolder {
    override operator fun invoke(context: Context): BaseViewHolder {
        return CommonViewHolder(activity.loadView)
    }
}
