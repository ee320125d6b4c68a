/*
 * Builds one comment row in code: a wrap-content linear layout holding a rounded relative layout,
 * where a small circular avatar sits over a one-line, bold, white, shadowed text. On bind, a
 * CommentEntity with a non-empty commentID fills the avatar and text and gets a background chosen
 * through getRandomPosition. That method keeps its last choice in the companion object, so the
 * choice is shared by every holder and consecutive binds never repeat a colour. An empty ID turns
 * the row into a blank placeholder, and proxyClick hands the base class's onClickListener to both
 * the row and the container.
 */
package com.draralio.ace.poi.shop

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
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalPadding

class VideoCommentViewHolder(context: Context) : BaseViewHolder(context.linearLayout {
    layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
}) {
    private lateinit var avatar: ImageView
    private lateinit var comment: TextView
    private lateinit var container: View

    companion object {
        /**
         * Shared by every instance, so the no-repeat rule holds across all rows bound one after
         * another, not per holder; because it starts at 0, the first pick is 1 or 2.
         */
        var lastPosition = 0
        val random = Random()
    }

    init {
        val itemLayout = itemView as LinearLayout
        // A 6dp gap below each bubble keeps stacked comments apart.
        itemLayout.bottomPadding = itemLayout.dip(6)
        container = itemLayout.relativeLayout {
            id = R.id.comment_item_container
            horizontalPadding = dip(7)
            verticalPadding = dip(4)
            // Neither child has positioning rules, so both sit at the container's top-left and the
            // avatar overlaps the start of the text.
            avatar = imageView()
            avatar.layoutParams = RelativeLayout.LayoutParams(dip(20), dip(20))
            comment = textView {
                textSize = 15f
                textColor = Color.WHITE
                setPadding(0, 0, 0, 0)
                typeface = Typeface.DEFAULT_BOLD
                singleLine = true
                // The dark shadow keeps the white text readable over any of the backgrounds.
                setShadowLayer(5F, 1f, 1f, ContextCompat.getColor(context, R.color.black_transparent))
            }
            comment.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }.apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    override fun bindViewHolder(position: Int, data: Any, dataList: Any) {
        super.bindViewHolder(position, data, dataList)
        // Other data types leave the views as they were last bound.
        if (data is CommentEntity) {
            if (data.commentID.isNotEmpty()) {
                avatar.visibility = View.VISIBLE
                comment.visibility = View.VISIBLE
                // The query asks the image host for a copy resized to a height of 160 before it is
                // cropped to a circle.
                avatar.loadUrlCircle(data.avatar + "?x-oss-process=image/resize,h_160")
                // The leading spaces push the visible words past the overlapping avatar.
                comment.text = "       " + data.content
                container.backgroundResource = when (getRandomPosition()) {
                    0 -> R.drawable.background_color771135ab_round6
                    1 -> R.drawable.background_color77bd1313_round6
                    2 -> R.drawable.background_color77d97000_round6
                    3 -> R.drawable.background_color771063c2_round6
                    else -> R.drawable.background_color771135ab_round6
                }
            } else {
                // INVISIBLE rather than GONE keeps the row's space, and clearing the text and
                // background stops a recycled holder from showing the previous comment.
                avatar.visibility = View.INVISIBLE
                comment.visibility = View.INVISIBLE
                comment.text = ""
                container.backgroundDrawable = null
            }
        }
    }

    // Picks a random index that differs from the previously picked one
    private fun getRandomPosition(): Int {
        var result = random.nextInt(3)
        // For example, with lastPosition 1, rolls of 1 are discarded until a 0 or 2 comes up.
        while (result == lastPosition) {
            result = random.nextInt(3)
        }
        lastPosition = result
        return result
    }

    override fun proxyClick() {
        // Both views get the same listener, so a tap on the bubble or on the padding around it
        // reaches it.
        itemView.setOnClickListener(onClickListener)
        container.setOnClickListener(onClickListener)
    }
}
