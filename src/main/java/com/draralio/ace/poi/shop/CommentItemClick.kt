/*
 * Routes taps inside a video row's comment list. A tap on a comment container whose comment ID is
 * non-empty opens that comment through the holder. Any other tap, including a comment with an
 * empty ID, is passed to the row's own click listener, so the row behaves as if it were tapped.
 * Nothing happens when the adapter data is null or empty.
 */
package com.draralio.ace.poi.shop

import android.view.View
import com.draralio.ace.R
import com.draralio.ace.common.CommonRecycleAdapter
import com.draralio.net.entity.CommentEntity
import kotlin.jvm.functions.Function2
import org.jetbrains.anko.recyclerview.v7._RecyclerView

class CommentItemClick(private val recyclerView: _RecyclerView, private val holder: VideoItemHolder) : Function2<View, Int, Unit> {
    override fun invoke(view: View, position: Int) {
        val adapter = recyclerView.adapter as CommonRecycleAdapter
        adapter.data?.let { data ->
            if (data.isNotEmpty()) {
                if (view.id == R.id.comment_item_container) {
                    // A position outside the list gives null, which fails the type check below, so
                    // the tap is ignored.
                    val item = data.getOrNull(position)
                    if (item is CommentEntity) {
                        if (item.commentID.isNotEmpty()) {
                            holder.jumpToComment(item)
                        } else {
                            holder.onClickListener.onClick(holder.itemView)
                        }
                    }
                } else {
                    holder.onClickListener.onClick(holder.itemView)
                }
            }
        }
    }
}
