/*
 * Shows one tag name as centered light gray text inside a 65dp rounded tile, and sends taps on
 * that tile to the base holder's click listener. createHolder builds the view tree and sets the
 * ids that the lazy lookups search for. A holder built around any other view would not have those
 * ids. bindViewHolder fills the text only when the item is a TagEntity.
 */
package com.draralio.ace.main.discover

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import com.draralio.ace.R
import com.draralio.ace.base.BaseViewHolder
import com.draralio.net.entity.TagEntity

import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.centerInParent
import org.jetbrains.anko.dip
import org.jetbrains.anko.find
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent

class TagTextViewHolder(itemView: View): BaseViewHolder(itemView) {
    /**
     * Both lookups happen on first use, not when the holder is constructed.
     */
    private val text by lazy { itemView.find<TextView>(R.id.tag_choose_text) }
    private val container by lazy { itemView.find<RelativeLayout>(R.id.tag_choose_text_container) }
    override fun bindViewHolder(position: Int, data: Any, dataList: Any) {
        super.bindViewHolder(position, data, dataList)
        if (data is TagEntity) {
            text.text = data.tagName
            // A name longer than three characters gets a maximum width of 2 ems, so a
            // four-character name breaks across lines inside the tile. Names of up to three
            // characters get 3 ems.
            if (data.tagName.length > 3){
                text.maxEms = 2
            }else{
                text.maxEms = 3
            }
        }
    }

    override fun proxyClick() {
        // The listener goes on the tile container, not the text, so a tap anywhere on the square
        // counts.
        container.setOnClickListener(onClickListener)
    }

    companion object {
        fun createHolder(context: Context): TagTextViewHolder {
            // The tile sits inside an outer frame, and that frame becomes the holder's itemView.
            return TagTextViewHolder(context.frameLayout {
                relativeLayout {
                    id = R.id.tag_choose_text_container
                    layoutParams = RelativeLayout.LayoutParams(dip(65), dip(65))
                    backgroundResource = R.drawable.background_colord8_tra_round3
                    textView {
                        id = R.id.tag_choose_text
                        textSize = 17f
                        textColor = Color.LTGRAY
                        gravity = Gravity.CENTER
                    }.lparams() {
                        centerInParent()
                        width = wrapContent
                        height = wrapContent
                    }
                }
            })
        }
    }
}
