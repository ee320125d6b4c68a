package com.draralio.ace.poi.shop

import android.content.Context
import com.draralio.ace.base.BaseViewHolder

/**
 * The view type is ignored, so every comment row uses VideoCommentViewHolder.
 */
val CommentViewHolderFactory: (Context, Int) -> BaseViewHolder = { context: Context, _: Int ->
    VideoCommentViewHolder(context)
}
