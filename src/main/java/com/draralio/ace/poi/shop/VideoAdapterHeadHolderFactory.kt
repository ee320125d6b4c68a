/*
 * A holder factory that ignores the supplied context and wraps the activity's existing headView in
 * a CommonViewHolder, so each call reuses that same view.
 */
package com.draralio.ace.poi.shop

import android.content.Context
import com.draralio.ace.base.BaseViewHolder
import com.draralio.ace.common.CommonViewHolder

class VideoAdapterHeadHolderFactory(private val activity: ShopActivity) : (Context) -> BaseViewHolder {
    override operator fun invoke(context: Context): BaseViewHolder {
        return CommonViewHolder(activity.headView)
    }
}
