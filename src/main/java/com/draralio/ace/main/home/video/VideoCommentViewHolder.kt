/*
 * View holder for a comment row: a full-width LinearLayout wrapping a padded RelativeLayout with a
 * 20dp circular avatar over bold, white, shadowed text. init builds the inner views and fills the
 * lateinit fields. bindViewHolder then fills or blanks them for each CommentEntity, and proxyClick
 * sends clicks on both the row and the inner container to onClickListener. The background colour
 * is chosen using companion state shared by all holders, so two rows bound one after another never
 * get the same colour.
 */
package com.draralio.ace.main.home.video

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.support.v4.content.ContextCompat
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.draralio.ace.R
import com.draralio.ace.base.BaseViewHolder
import com.draralio.net.entity.CommentEntity
import com.draralio.net.loadUrlCircle
import java.util.Random
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalPadding

class VideoCommentViewHolder(context: Context): BaseViewHolder(context.linearLayout {
    layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
    )
}) {

    private lateinit var comment: TextView
    private lateinit var avatar: ImageView
    private lateinit var container: View

    companion object {
        /**
         * Shared by every instance and starts at 0, so the very first pick is 1 or 2.
         */
        var lastPosition = 0
        val random = Random()
    }

    override fun bindViewHolder(position: Int, data: Any, dataList: Any) {
        super.bindViewHolder(position, data, dataList)
        if (data !is CommentEntity) return
        // An empty commentID gives a blank row: the views turn INVISIBLE but keep their space, and
        // the background is removed.
        if (data.commentID.isNotEmpty()) {
            avatar.visibility = View.VISIBLE
            comment.visibility = View.VISIBLE
            avatar.loadUrlCircle("${data.avatar}?x-oss-process=image/resize,h_160")
            // The leading spaces keep the first words clear of the avatar, which shares the
            // container's top-left corner because neither child has RelativeLayout rules.
            comment.text = "       ${data.content}"
            container.backgroundResource = when(getRandomPosition()) {
                0 -> R.drawable.background_color771135ab_round6
                1 -> R.drawable.background_color77bd1313_round6
                2 -> R.drawable.background_color77d97000_round6
                3 -> R.drawable.background_color771063c2_round6
                else -> R.drawable.background_color771135ab_round6
            }
        } else {
            avatar.visibility = View.INVISIBLE
            comment.visibility = View.INVISIBLE
            comment.text = ""
            container.backgroundDrawable = null
        }
    }

    // Picks a background index that differs from the previous one
    private fun getRandomPosition(): Int {
        // nextInt(3) returns 0 to 2, and drawing again until the value differs from lastPosition
        // means, for example, that with lastPosition 1 the draws 1 then 2 return 2 and store 2.
        var index = random.nextInt(3)
        while (index == lastPosition) {
            index = random.nextInt(3)
        }
        lastPosition = index
        return index
    }

    override fun proxyClick() {
        itemView.setOnClickListener(onClickListener)
        container.setOnClickListener(onClickListener)
    }

    init {
        (itemView as LinearLayout).apply {
            bottomPadding = context.dip(6)
            relativeLayout{
                id = R.id.comment_item_container
                horizontalPadding = context.dip(7)
                verticalPadding = context.dip(4)
                avatar = imageView {
                }.apply {
                    layoutParams = RelativeLayout.LayoutParams(
                            context.dip(20),
                            context.dip(20))
                }
                comment = textView {
                    textSize = 15f
                    textColor = Color.WHITE
                    padding = 0
                    typeface = Typeface.DEFAULT_BOLD
                    setShadowLayer(5f, 1f, 1f, ContextCompat.getColor(context, R.color.black_transparent))
                }

            }.apply {
                // Kept so that bindViewHolder and proxyClick can reach the inner layout rather
                // than itemView.
                container = this
            }
        }
    }
}
