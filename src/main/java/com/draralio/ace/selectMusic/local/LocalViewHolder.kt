/*
 * Builds one grid cell for a local video, a cover image with its duration in a badge at the
 * bottom-right corner, and fills it from a VideoInfo. createHolder assembles the view tree in code
 * with Anko and gives each child an id. The lazy fields then find those views by the same ids on
 * first bind, so the ids set in createHolder and the ids looked up here must stay in step.
 */
package com.draralio.ace.selectMusic.local

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.draralio.ace.R
import com.draralio.ace.base.BaseViewHolder
import com.draralio.ace.buildVideo.VideoInfo
import com.draralio.common.AppConfig
import com.draralio.common.utils.timeToString
import com.draralio.net.loadUrl
import org.jetbrains.anko.*

class LocalViewHolder(itemView: View) : BaseViewHolder(itemView) {

    // Resolved on first access, not at construction. It fails if createHolder does not give the
    // image this id.
    private val videoImage: ImageView by lazy {
        itemView.findViewById<ImageView>(R.id.video_local_item_image)
    }

    private val videoTime: TextView by lazy {
        itemView.findViewById<TextView>(R.id.video_local_item_time)
    }

    // Data of any other type changes nothing, so the cell keeps the cover and time from its
    // previous bind.
    override fun bindViewHolder(position: Int, data: Any, dataList: Any) {
        super.bindViewHolder(position, data, dataList)
        if (data is VideoInfo) {
            videoImage.loadUrl(data.videoCover)
            videoTime.text = data.videoTime.timeToString()
        }
    }

    companion object {
        fun createHolder(context: Context): LocalViewHolder {
            // The cell fills the parent's width and is a third of the screen width tall. For
            // example, a screen 1080 px wide gives cells 360 px tall.
            val ui = context.relativeLayout {
                layoutParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    AppConfig.screenWidth / 3
                )
                setPadding(context.dip(1), context.dip(1), context.dip(1), context.dip(1))
                imageView {
                    id = R.id.video_local_item_image
                    // Bundled placeholder that stays visible until loadUrl in bindViewHolder
                    // replaces it.
                    imageResource = R.mipmap.background_main_music
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    layoutParams = RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT
                    )
                }
                // Declared after the image, so RelativeLayout draws the badge over the cover.
                textView {
                    id = R.id.video_local_item_time
                    textSize = 14f
                    textColor = Color.WHITE
                    backgroundResource = R.drawable.background_color09_round3
                    horizontalPadding = context.dip(3)
                }.lparams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT) {
                    rightMargin = context.dip(5)
                    bottomMargin = context.dip(5)
                    // These two rules pin the badge to the bottom-right corner, inset by the 5 dp
                    // margins above.
                    addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                    addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                }
            }
            return LocalViewHolder(ui)
        }
    }
}
