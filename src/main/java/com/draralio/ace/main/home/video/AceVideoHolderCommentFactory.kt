/*
 * Builds a new comment view holder on every call, and ignores the position, so all rows get the
 * same holder type.
 */
package com.draralio.ace.main.home.video

import android.content.Context
import com.draralio.ace.base.BaseViewHolder

object AceVideoHolderCommentFactory : (Context, Int) -> BaseViewHolder {

    override fun invoke(context: Context, position: Int): BaseViewHolder {
        return VideoCommentViewHolder(context)
    }

}
