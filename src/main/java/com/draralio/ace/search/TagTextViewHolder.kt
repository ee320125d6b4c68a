/*
 * Builds a rounded tag chip for a FollowLayout in code with Anko: a 13dp tag icon followed by a
 * short white label on a rounded background. createTag produces the view passed to the
 * FollowViewHolder constructor. bindData then writes a String item into the label and returns the
 * same holder.
 */
package com.draralio.ace.search

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.widget.TextView
import com.draralio.ace.R
import com.draralio.widget.FollowLayout
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent

class TagTextViewHolder(context: Context) : FollowLayout.FollowViewHolder(createTag(context)) {

    /**
     * Looked up once through the holder's view by the id assigned in createTag, then cached.
     */
    private val textView by lazy {
        view.findViewById<TextView>(R.id.tag_text)
    }

    /**
     * Non-String data is ignored, but the holder is still returned so the caller always gets a
     * view holder back.
     */
    override fun bindData(data: Any): FollowLayout.FollowViewHolder {
        if (data is String)
            textView.text = data
        return this
    }

    companion object {
        private fun createTag(context: Context) = with(context) {
            linearLayout {
                gravity = Gravity.CENTER
                // The chip carries its own 15dp left and 12dp bottom margins in its layout params.
                layoutParams = android.widget.LinearLayout.LayoutParams(wrapContent, wrapContent).apply {
                    leftMargin = dip(15)
                    bottomMargin = dip(12)
                }
                horizontalPadding = dip(10)
                backgroundResource = R.drawable.background_tag_round3
                imageView {
                    imageResource = R.mipmap.icon_tag
                }.lparams {
                    width = dip(13)
                    height = dip(13)
                    rightMargin = dip(2)
                }
                textView {
                    id = R.id.tag_text
                    textColor = Color.WHITE
                    textSize = 11f
                    singleLine = true
                    // Together with singleLine and END ellipsizing, this caps the label at roughly
                    // six ems; longer text is cut off with an ellipsis.
                    maxEms = 6
                    ellipsize = TextUtils.TruncateAt.END
                    gravity = Gravity.CENTER
                }.lparams {
                    width = wrapContent
                    // The fixed 28dp height sets the chip's height, and the CENTER gravity set
                    // above keeps the text vertically centred inside it.
                    height = dip(28)
                }
            }
        }
    }
}
