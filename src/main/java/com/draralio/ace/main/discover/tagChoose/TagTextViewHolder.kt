/*
 * Renders one selectable tag as a 65dp square tile whose text colour and background show whether
 * the tag is liked. createHolder builds the view tree with the two ids that the lazy lookups later
 * find. bindViewHolder reads a TagEntity, paints its state and installs a click handler. That
 * click flips the entity's isLike in place, repaints the tile and then forwards the click through
 * the base holder's onClickListener, so the bound entity is the state shared between list data and
 * view.
 */
package com.draralio.ace.main.discover.tagChoose

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import com.draralio.ace.R
import com.draralio.ace.base.BaseViewHolder
import com.draralio.net.entity.TagEntity

import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.dip
import org.jetbrains.anko.find
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView

class TagTextViewHolder(itemView:View):BaseViewHolder(itemView){


    /**
     * Looked up lazily by id, so it resolves only against a layout that uses the same ids as
     * createHolder.
     */
    private val text by lazy {
        itemView.find<TextView>(R.id.tag_choose_text)
    }
    private val container by lazy {
        itemView.find<RelativeLayout>(R.id.tag_choose_text_container)
    }
    /**
     * When data is not a TagEntity, this method changes nothing, so the previous text, style and
     * click handler stay in place.
     */
    override fun bindViewHolder(position: Int, data: Any, dataList: Any) {
        super.bindViewHolder(position, data, dataList)
        if (data is TagEntity){

            val enty = data
            text.text = enty.tagName
            // Names longer than three characters are capped at two ems of width so they wrap
            // inside the tile; names of three or fewer characters get three ems.
            if (enty.tagName.length > 3){
                text.maxEms = 2
            }else{
                text.maxEms = 3
            }

            // Only isLike == 1 counts as liked; any other value is drawn in the grey, unliked
            // style.
            if (enty.isLike == 1){
                text.textColor = 0xff000000.toInt()
                container.backgroundResource = R.drawable.background_colordfcdb00_round3
            }else{
                text.textColor = 0xffcccccc.toInt()
                container.backgroundResource = R.drawable.background_colord8_tra_round3
            }

            // Toggles the liked state, then forwards the click to the holder's listener
            container.setOnClickListener {

                // Writes the new state into the entity object itself, so a later rebind of the
                // same item shows the toggled state; 0 becomes 1 and any other value becomes 0.
                if (enty.isLike == 0){
                    enty.isLike = 1
                    text.textColor = 0xff000000.toInt()
                    container.backgroundResource = R.drawable.background_colordfcdb00_round3
                }else{
                    enty.isLike = 0
                    text.textColor = 0xffcccccc.toInt()
                    container.backgroundResource = R.drawable.background_colord8_tra_round3
                }

                // Runs after the toggle, so the listener already sees the updated isLike.
                onClickListener.onClick(container)

            }

        }

    }

    companion object {
        /**
         * The outer FrameLayout becomes itemView; the 65dp RelativeLayout inside it carries the
         * container id, and the TextView is centred in it at wrap-content size.
         */
        fun createHolder(ctx: Context) =  TagTextViewHolder(
                ctx.frameLayout {
                    relativeLayout{

                        id = R.id.tag_choose_text_container
                        layoutParams = RelativeLayout.LayoutParams(dip(65),dip(65))
                        // Starts in the unliked style, matching what bindViewHolder applies when
                        // isLike is not 1.
                        backgroundResource = R.drawable.background_colord8_tra_round3

                        textView{
                            id = R.id.tag_choose_text
                            textSize = 17f
                            textColor = 0xffcccccc.toInt()
                            gravity = Gravity.CENTER
                        }.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { addRule(RelativeLayout.CENTER_IN_PARENT) }

                    }
                })
    }



}
