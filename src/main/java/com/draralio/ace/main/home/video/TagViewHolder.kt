/*
 * Builds and binds a small tag chip for the video list: a 24dp-high rounded row holding a 13dp tag
 * icon and white text. createViewHolder builds the view tree in code and gives the text view the
 * id that the lazy text property later looks up, so holders are meant to come from it.
 * bindViewHolder fills the text only for TagInfo data and stores that object as the item view's
 * tag, and proxyClick routes clicks on the whole chip to the shared onClickListener.
 */
package com.draralio.ace.main.home.video

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.draralio.ace.R
import com.draralio.ace.base.BaseViewHolder
import com.draralio.net.entity.VideoListEntity
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.padding
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView

class TagViewHolder(itemView:View): BaseViewHolder(itemView) {

    /**
     * Looked up in itemView on first access, and found only when the layout carries the id
     * assigned in createViewHolder.
     */
    private val text by lazy {
        itemView.findViewById<TextView>(R.id.videoItem_video_tag_text)
    }

    override fun bindViewHolder(position: Int, data: Any, dataList: Any) {
        super.bindViewHolder(position, data, dataList)
        // Any other data type leaves the previously bound title and tag in place.
        if (data !is VideoListEntity.TagInfo) return
        text?.text = data.title
        // The bound TagInfo travels with the view, so a click handler can read it back from the
        // clicked view.
        itemView.tag = data
    }

    companion object {
        fun createViewHolder(context: Context): TagViewHolder {
            return TagViewHolder(context.linearLayout {
                layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        context.dip(24)
                )
                backgroundResource = R.drawable.background_black_transparent_round3
                id = R.id.videoItem_video_tag_container
                gravity = Gravity.CENTER
                horizontalPadding = context.dip(9)
                imageView {
                    imageResource = R.mipmap.icon_tag
                }.layoutParams = LinearLayout.LayoutParams(context.dip(13), context.dip(13))
                textView {
                    id = R.id.videoItem_video_tag_text
                    padding = 0
                    gravity = Gravity.CENTER
                    textSize = 14f
                    textColor = Color.WHITE
                }.layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    leftMargin = context.dip(2)
                }
            })
        }
    }

    override fun proxyClick() {
        itemView.setOnClickListener(onClickListener)
    }
}
