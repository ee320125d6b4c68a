/*
 * A singleton holder factory that builds a new VideoItemHolder from the given context on each call
 * and ignores the height argument.
 */
package com.draralio.ace.poi.shop

import android.content.Context
import com.draralio.ace.base.BaseViewHolder

object VideoAdapterItemHolderFactory : (Context, Int) -> BaseViewHolder {
    override operator fun invoke(context: Context, height: Int): BaseViewHolder {
        return VideoItemHolder(context)
    }
}
