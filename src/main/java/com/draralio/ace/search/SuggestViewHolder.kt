/*
 * Builds one row of a search suggestion list in code with Anko: a search icon followed by a
 * single-line white label. createLayout runs in the companion object because its view must be
 * handed to the BaseViewHolder constructor before the instance exists. bindViewHolder later looks
 * the label up by id and fills it with the String item. When a content lambda is supplied, it is
 * called on each bind, and each occurrence of the returned keyword is wrapped in an orange font
 * tag before the text is set.
 */
package com.draralio.ace.search

import android.content.Context
import android.graphics.Color
import android.text.Html
import android.text.TextUtils
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.draralio.ace.R
import com.draralio.ace.base.BaseViewHolder
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.wrapContent

class SuggestViewHolder(context: Context, private var content : (() -> String)? = null) : BaseViewHolder(createLayout(context)) {

    /**
     * Resolved on first access and then cached; it depends on the id assigned in createLayout.
     */
    private val text by lazy {
        itemView.findViewById<TextView>(R.id.search_suggest_item_text)
    }

    override fun bindViewHolder(position: Int, data: Any, dataList: Any) {
        super.bindViewHolder(position, data, dataList)
        // Items that are not Strings leave the label with whatever an earlier bind put there.
        if (data is String) {
            if (content == null)
                text.text = data
            else {
                // highlight the typed keyword inside the suggestion
                val keyword = content!!.invoke()
                // String.replace is case-sensitive and replaces every match, so data "cat catalog"
                // with keyword "cat" gives two orange spans; Html.fromHtml turns the font tags
                // into styled text.
                text.text = Html.fromHtml(data.replace(keyword , "<font color=\"#FF8500\">$keyword</font>"))
            }
        }
    }

    companion object {
        private fun createLayout(context: Context) = with(context) {
            linearLayout {
                layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent)
                gravity = Gravity.CENTER_VERTICAL
                val padding = dip(15)
                verticalPadding = padding
                leftPadding = dip(19)
                rightPadding = dip(15)
                imageView {
                    topPadding = dip(1)
                    imageResource = R.mipmap.icon_main_search
                }.lparams(dip(15),dip(16))
                textView {
                    // This id is the one the lazy text lookup searches for, so both must stay in
                    // step.
                    id = R.id.search_suggest_item_text
                    textColor = Color.WHITE
                    textSize = 14f
                    singleLine = true
                    this.padding = 0
                    gravity = Gravity.CENTER
                    ellipsize = TextUtils.TruncateAt.END
                }.lparams {
                    leftMargin = dip(8)
                }
            }
        }
    }
}
