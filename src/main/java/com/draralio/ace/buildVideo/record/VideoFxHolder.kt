/*
 * Builds and fills one cell of the effect picker list. createHolder lays out the cell in code with
 * Anko: a 46dp cover image, a same-sized selection overlay stacked on it in a FrameLayout, and a
 * name label below, all centred horizontally. bindViewHolder then finds those views by the ids
 * assigned in createHolder, so the ids in both places must stay in step.
 */
package com.draralio.ace.buildVideo.record

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.draralio.ace.R
import com.draralio.ace.base.BaseViewHolder
import com.draralio.ace.buildVideo.MagicInfo
import com.draralio.ace.buildVideo.NvsConfig
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout

/**
 * Each view is looked up lazily, so findViewById runs on first access during a bind, after
 * createHolder has given the views their ids.
 */
class VideoFxHolder(itemView: View) : BaseViewHolder(itemView) {

    private val fxItemName: TextView by lazy {
        itemView.findViewById<TextView>(R.id.record_videoFx_item_name)
    }
    private val selectImage: ImageView by lazy {
        itemView.findViewById<ImageView>(R.id.record_filter_item_select)
    }
    private val coverImage: ImageView by lazy {
        itemView.findViewById<ImageView>(R.id.record_filter_item_cover)
    }

    /**
     * Only MagicInfo data changes the views; any other type leaves them as they were.
     */
    override fun bindViewHolder(position: Int, data: Any, dataList: Any) {

        super.bindViewHolder(position, data, dataList)

        when (data) {
            is MagicInfo -> {
                fxItemName.text = data.nickName
                // The icon is picked by list position, not from data, so position must be a valid
                // index into NvsConfig.magicIcon: with three icons, position 3 would throw.
                coverImage.setImageResource(NvsConfig.magicIcon[position])
                // Both branches set visibility, so a reused holder does not keep the overlay shown
                // for a different item.
                if (data.isSelect)
                    selectImage.visibility = View.VISIBLE
                else selectImage.visibility = View.GONE
            }
        }

    }


    companion object {

        fun createHolder(context: Context): VideoFxHolder {

            val layout = context.verticalLayout {

                gravity = Gravity.CENTER_HORIZONTAL

                frameLayout {

                    imageView {

                        id = R.id.record_filter_item_cover

                        layoutParams = FrameLayout.LayoutParams(
                                context.dip(46), context.dip(46)
                        )

                    }

                    // Added after the cover, so the FrameLayout draws it on top; it starts hidden
                    // until a bind marks the item selected.
                    imageView {

                        id = R.id.record_filter_item_select

                        visibility = View.GONE

                        imageResource = R.mipmap.magic_select

                        layoutParams = FrameLayout.LayoutParams(
                                context.dip(46), context.dip(46)
                        )

                    }

                    layoutParams = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                }

                textView {
                    textSize = 13f
                    setTextColor(Color.WHITE)
                    id = R.id.record_videoFx_item_name
                    setText(R.string.record_magic_normal)
                    layoutParams = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                }
            }

            return VideoFxHolder(layout)
        }
    }

}
