/*
 * Builds one header cell that shows a music genre's icon above its name, and fills it from a
 * MusicGenreEntity. createHolder lays out a vertical column in code and assigns the ids that the
 * lazy fields later use to find the image and label. So the two places must use the same ids.
 * Binding picks one of three icon outcomes: a bundled resource, a URL to load, or no image.
 */
package com.draralio.ace.selectMusic.musicList.head

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.draralio.ace.R
import com.draralio.ace.base.BaseViewHolder
import com.draralio.net.entity.MusicGenreEntity
import com.draralio.net.loadUrl
import org.jetbrains.anko.*

class HeadItemHolder(itemView: View) : BaseViewHolder(itemView) {
    private val imageView: ImageView by lazy {
        itemView.findViewById<ImageView>(R.id.music_recycle_head_item_image)
    }

    private val textView: TextView by lazy {
        itemView.findViewById<TextView>(R.id.music_recycle_head_item_text)
    }

    override fun bindViewHolder(position: Int, data: Any, dataList: Any) {
        super.bindViewHolder(position, data, dataList)
        if (data is MusicGenreEntity) {
            // A null icon list shows the bundled resource instead of loading anything.
            if (data.icon == null) {
                imageView.setImageResource(R.mipmap.icon_music_genre_more)
            } else {
                data.icon?.apply {
                    // Only the first URL is used. An empty list clears the image.
                    if (this.isNotEmpty()) imageView.loadUrl(this.first()) else imageView.setImageDrawable(null)
                }
            }
            textView.text = data.genreName
        }
    }

    companion object {
        fun createHolder(context: Context): HeadItemHolder {
            // Column centred horizontally: a fixed 40×40 dp icon above a label that wraps its
            // text.
            val ui = context.verticalLayout {
                gravity = Gravity.CENTER_HORIZONTAL
                imageView {
                    id = R.id.music_recycle_head_item_image
                    scaleType = ImageView.ScaleType.FIT_CENTER
                }.lparams(context.dip(40), context.dip(40))
                textView {
                    id = R.id.music_recycle_head_item_text
                    textSize = 12f
                    textColorResource = R.color.color_666
                }.lparams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT) {
                    // Centres the label within the column, so short and long genre names line up
                    // under the icon.
                    gravity = Gravity.CENTER
                }
            }
            return HeadItemHolder(ui)
        }
    }
}
