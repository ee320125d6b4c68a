/*
 * Builds and binds a list cell that shows a tag's name inside a rounded box, with a cancel icon at
 * the top-right corner. createHolder builds the view tree in code, and the holder later looks up
 * the text view by the id assigned there.
 */
package com.draralio.ace.main.discover.tagChoose

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.draralio.ace.R
import com.draralio.ace.base.BaseViewHolder
import com.draralio.net.entity.TagEntity
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.centerInParent
import org.jetbrains.anko.dip
import org.jetbrains.anko.find
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent

class LikeViewHolder(itemView: View) : BaseViewHolder(itemView) {

    /**
     * This lookup only works because createHolder gives the text view the id R.id.tag_like_text.
     */
    private val text by lazy { itemView.find<TextView>(R.id.tag_like_text) }

    override fun bindViewHolder(position: Int, data: Any, dataList: Any) {
        super.bindViewHolder(position, data, dataList)
        // If data is not a TagEntity, the text keeps whatever it showed before.
        if (data is TagEntity) {
            text.text = data.tagName
            // A four-character name such as "abcd" gets maxEms 2, so it wraps into a narrower
            // column; names of three characters or fewer are allowed 3 ems.
            if (data.tagName.length > 3) {
                text.maxEms = 2
            } else {
                text.maxEms = 3
            }
        }
    }

    companion object {
        fun createHolder(context: Context): LikeViewHolder {

            val layout = context.relativeLayout {
                layoutParams = RelativeLayout.LayoutParams(dip(76), dip(76))

                relativeLayout {
                    backgroundResource = R.drawable.background_colord8_tra_round3
                    textView {
                        gravity = Gravity.CENTER
                        id = R.id.tag_like_text
                        textSize = 17f
                        textColor = Color.LTGRAY
                    }.lparams(wrapContent, wrapContent){
                        centerInParent()
                    }
                }.lparams(dip(65), dip(65)) {
                    topMargin = dip(11)
                    rightMargin = dip(11)
                }

                imageView {
                    imageResource = R.mipmap.icon_cancel_xx_cycle
                }.lparams(dip(20), dip(20)){
                    alignParentRight()
                }

            }
            return LikeViewHolder(layout)
        }
    }
}
