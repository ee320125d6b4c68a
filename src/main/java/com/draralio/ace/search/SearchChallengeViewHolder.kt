/*
 * Builds one row of a challenge search list in code with Anko: a small tag icon, a one-line title,
 * and, at the right edge, a fixed white text label with an arrow beside it. The whole layout is
 * created once in init. The title TextView is kept in a field, so bindViewHolder only sets its
 * text for each bound item.
 */
package com.draralio.ace.search

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.draralio.ace.R
import com.draralio.ace.base.BaseViewHolder
import com.draralio.net.entity.ChallengeListEntity
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent

/**
 * The root LinearLayout is built in the constructor argument so the base class receives it as
 * itemView; init then casts itemView back to LinearLayout to add the children.
 */
class SearchChallengeViewHolder(context: Context) : BaseViewHolder(context.linearLayout {
    padding = dip(10)
}) {
    // Assigned in init, so it is set before bindViewHolder can read it.
    private lateinit var name: TextView

    init {
        (itemView as LinearLayout).apply {
            relativeLayout {
                imageView {
                    setImageResource(R.mipmap.icon_tag)
                }.lparams(dip(13), dip(13)) {
                    addRule(RelativeLayout.CENTER_VERTICAL)
                }
                name = textView{
                    id = R.id.discover_item_tag_text
                    textColor = Color.WHITE
                    textSize = 14f
                    singleLine = true
                    ellipsize = TextUtils.TruncateAt.END
                }.lparams(wrapContent, wrapContent) {
                    leftMargin = dip(15)
                    // The 50dp right margin keeps a long title, which is cut with an ellipsis at
                    // the end, from running under the label and arrow on the right.
                    rightMargin = dip(50)
                    addRule(RelativeLayout.CENTER_VERTICAL)
                }
                imageView {
                    padding = dip(2)
                    id = R.id.discover_item_right_enter
                    setImageResource(R.mipmap.back_right_white)
                }.lparams(dip(16), dip(16)) {
                    addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                    addRule(RelativeLayout.CENTER_VERTICAL)
                    rightMargin = dip(2)
                }
                textView {
                    text = "进入"
                    id = R.id.discover_item_right_num
                    textColor = Color.WHITE
                    textSize = 14f
                    rightPadding = dip(2)
                }.lparams(wrapContent, wrapContent) {
                    // Places the label just left of the arrow; this works because the arrow above
                    // was given this id.
                    addRule(RelativeLayout.LEFT_OF, R.id.discover_item_right_enter)
                    addRule(RelativeLayout.CENTER_VERTICAL)
                }
            }.layoutParams = LinearLayout.LayoutParams(matchParent, dip(20))
        }
    }

    override fun bindViewHolder(position: Int, data: Any, dataList: Any) {
        super.bindViewHolder(position, data, dataList)
        // Data arrives as Any, and only a ChallengeListEntity.Item updates the title; for any
        // other type, the row keeps whatever title it last showed.
        if (data is ChallengeListEntity.Item) {
            name.text = data.title
        }
    }


}
