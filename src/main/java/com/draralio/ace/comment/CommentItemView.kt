/*
 * Builds one comment row in code: a nickname, a tag label to its right and the comment text
 * beneath the nickname. The caller fills the row through setData and decides separately, through
 * showOrHide, whether the tag appears.
 */
package com.draralio.ace.comment

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.draralio.ace.R
import com.draralio.net.entity.CommentItemEntity
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalPadding

class CommentItemView(context: Context) : RelativeLayout(context) {
    init {
        // Padding under the whole row keeps stacked rows 10dp apart.
        bottomPadding = context.dip(10)
    }

    private val name: TextView = textView {
        // The tag and content layout rules anchor to this id, so without it RIGHT_OF and BELOW
        // would have nothing to attach to.
        id = R.id.comment_item_reply_name
        textSize = 12F
        textColorResource = R.color.color_EB
        gravity = Gravity.TOP
        alpha = 0.7f
        text = ""
        setPadding(0, 0, 0, 0)
    }

    private val tagView: TextView = textView {
        horizontalPadding = context.dip(3)
        verticalPadding = context.dip(1)
        id = R.id.comment_item_reply_tag
        textSize = 9F
        text = "作者"
        textColorResource = R.color.colorAccent
        backgroundResource = R.drawable.background_coloraccent_rect_round1
        layoutParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT

        ).apply {
            // The tag sits 5dp right of the nickname and 2dp lower, beside the name rather than
            // under it.
            addRule(RelativeLayout.RIGHT_OF, R.id.comment_item_reply_name)
            leftMargin = context.dip(5)
            topMargin = context.dip(2)
        }
    }
    private val content: TextView = textView {

        text = ""
        textSize = 13f
        textColorResource = R.color.color_EB
        alpha = 0.7f
        layoutParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT

        ).apply {
            // Content is anchored to the nickname and not to the tag, so hiding the tag never
            // moves the text.
            addRule(RelativeLayout.BELOW, R.id.comment_item_reply_name)
            topMargin = context.dip(2)
        }
    }

    /**
     * Only the two texts change here, and the tag keeps whatever visibility it had before.
     */
    fun setData(it: CommentItemEntity) {
        name.text = it.nickname
        content.text = it.content
    }

    /**
     * GONE rather than INVISIBLE, so a hidden tag takes up no room in the row.
     */
    fun showOrHide(iShow: Boolean) {
        if (iShow) {
            tagView.visibility = View.VISIBLE
        } else {
            tagView.visibility = View.GONE
        }
    }


}
