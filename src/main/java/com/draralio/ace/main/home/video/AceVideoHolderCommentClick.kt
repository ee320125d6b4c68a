/*
 * Handles clicks coming from the comment list inside a video holder. A tap on a comment row whose
 * comment ID is non-empty opens that comment through the holder. A comment without an ID, or a tap
 * on any other view, is passed to the holder's own click listener as if the whole item had been
 * clicked.
 */
package com.draralio.ace.main.home.video

import android.view.View
import com.draralio.ace.R
import com.draralio.ace.common.CommonRecycleAdapter
import com.draralio.net.entity.CommentEntity
import com.draralio.widget.AceRecycleView

class AceVideoHolderCommentClick(
    private val aceRecycleView: AceRecycleView,
    private val holder: AceVideoHolder
) : (View, Int) -> Unit {

    override fun invoke(v: View, pos: Int) {
        // A null or empty adapter list drops the click.
        val data = (aceRecycleView.adapter as CommonRecycleAdapter).data ?: return

        if (data.isEmpty()) {
            return
        }

        if (v.id == R.id.comment_item_container) {
            val item = data.getOrNull(pos)
            // Rows that are not a CommentEntity are ignored.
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
