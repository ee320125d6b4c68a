/*
 * Builds a story list cell in code and fills it from a story entry. The cell is a centered
 * RelativeLayout holding four views added in order: a background frame, the cover image, the name
 * text and a dark overlay. Because views added later draw on top, the overlay covers the others
 * until binding hides it for a selected story.
 */
package com.draralio.ace.buildVideo.record

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.draralio.ace.R
import com.draralio.ace.base.BaseViewHolder
import com.draralio.net.entity.StoryListEntity
import com.draralio.net.loadUrlRound
import org.jetbrains.anko.dip
import org.jetbrains.anko.relativeLayout

/**
 * The root layout exists before init runs, so init casts itemView back to RelativeLayout to add
 * children.
 */
class StoryViewHolder(context: Context) : BaseViewHolder(context.relativeLayout {
    gravity = Gravity.CENTER
}) {
    private lateinit var image: ImageView
    private lateinit var storyName: TextView
    private lateinit var foreImageView: ImageView

    init {
        val itemView = this.itemView as RelativeLayout
        itemView.apply {
            // Background frame goes in first so it sits at the bottom; at 64x113 dp it fills the
            // whole cell and is not kept in a field.
            ImageView(context).apply {
                setBackgroundResource(R.mipmap.background_item_story)
                addView(this)
                layoutParams = RelativeLayout.LayoutParams(context.dip(64), context.dip(113))
            }
            // Cover takes the top 76 dp; its 1 dp padding lets the frame beneath show as a thin
            // edge.
            image = ImageView(context).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                setPadding(context.dip(1), context.dip(1), context.dip(1), context.dip(1))
                addView(this)
                layoutParams = RelativeLayout.LayoutParams(context.dip(64), context.dip(76))
            }
            // Name starts at 78 dp, just below the cover, and is capped at two lines ending in an
            // ellipsis.
            storyName = TextView(context).apply {
                setTextColor(Color.BLACK)
                textSize = 11f
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
                gravity = Gravity.CENTER
                // Only the side padding changes; the existing top and bottom values are kept.
                setPadding(context.dip(2), paddingTop, context.dip(2), paddingBottom)
                addView(this)
                layoutParams = RelativeLayout.LayoutParams(context.dip(64), ViewGroup.LayoutParams.WRAP_CONTENT)
                        .apply {
                            topMargin = context.dip(78)
                        }
            }
            // Overlay is added last at full size, so when visible it draws over every other view.
            foreImageView = ImageView(context).apply {
                setBackgroundResource(R.mipmap.background_item_story_black)
                addView(this)
                layoutParams = RelativeLayout.LayoutParams(context.dip(64), context.dip(113))
            }
        }

    }

    // Data that is not a StoryListEntity.Story leaves all three views unchanged.
    override fun bindViewHolder(position: Int, data: Any, dataList: Any) {
        super.bindViewHolder(position, data, dataList)
        (data as? StoryListEntity.Story)?.also {
            // Appends a resize query asking for a 320 px high cover and passes 4 to loadUrlRound.
            image.loadUrlRound(it.cover + "?x-oss-process=image/resize,h_" + 320, 4)
            storyName.text = it.name
            // Selected stories hide the overlay; every other story keeps it visible.
            foreImageView.visibility = if (it.isSelect) View.GONE else View.VISIBLE
        }
    }

}
