/*
 * Builds and binds a list cell for one of a user's videos, showing its cover, its like count and a
 * selection highlight. createViewHolder builds the view tree in code with Anko and assigns the ids
 * that the lazy lookups later resolve, so the two must stay in step. bindViewHolder fills every
 * view from a VideoListEntity.Item, and updateSelect reapplies only the highlight from the held
 * data. Clicks are taken by the overlay image that covers the whole cell.
 */
package com.draralio.ace.main.home.userAndVideo

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.draralio.ace.R
import com.draralio.ace.base.BaseViewHolder
import com.draralio.common.utils.toRoundString
import com.draralio.net.loadUrlRound
import com.draralio.net.entity.VideoListEntity

import org.jetbrains.anko.*

class UserVideoViewHolder(itemView: View) : BaseViewHolder(itemView) {
    // Each lookup runs on first access, after createViewHolder has built the tree, and finds the
    // view by an id set there.
    private val cover by lazy { itemView.find<ImageView>(R.id.user_video_item_cover) }
    private val top by lazy { itemView.find<ImageView>(R.id.user_video_item_top) }
    private val num by lazy { itemView.find<TextView>(R.id.user_video_item_num_like) }
    private val back by lazy { itemView.find<FrameLayout>(R.id.user_video_item_back_like) }

    override fun bindViewHolder(position: Int, data: Any, dataList: Any) {
        super.bindViewHolder(position, data, dataList)
        // Data of any other type is skipped, so the views keep whatever they last showed.
        if (data is VideoListEntity.Item) {
            num.text = data.countInfo.numLike.toRoundString()
            val coverUrl = data.cover
            // With a null or empty URL no load starts, so the cover is cleared instead.
            if (!coverUrl.isNullOrEmpty()) {
                // Ask the image service for a copy scaled to 360px on the long side
                cover.loadUrlRound(coverUrl + "?x-oss-process=image/resize,l_360", 9)
            } else {
                cover.setImageDrawable(null)
            }
            // The selected look shows the bottom backing frame and swaps the overlay drawable;
            // updateSelect repeats this branch, so the two must change together.
            if (data.isSelect) {
                back.visibility = View.VISIBLE
                top.imageResource = R.drawable.background_coloraccent_rect_round9
            } else {
                back.visibility = View.GONE
                top.imageResource = R.drawable.background_black_transparent_round9
            }
        }
    }

    // Refreshes the highlight without reloading the cover, for example after isSelect is toggled
    // on the item already bound.
    fun updateSelect() {
        val bean = data as? VideoListEntity.Item
        if (bean != null) {
            if (bean.isSelect) {
                back.visibility = View.VISIBLE
                top.imageResource = R.drawable.background_coloraccent_rect_round9
            } else {
                back.visibility = View.GONE
                top.imageResource = R.drawable.background_black_transparent_round9
            }
        }
    }

    // The listener goes on the overlay because it is added last, spans the full 131 by 199 dp cell
    // and so sits above the cover and like row.
    override fun proxyClick() {
        top.setOnClickListener(onClickListener)
    }

    companion object {
        fun createViewHolder(context: Context): UserVideoViewHolder {
            // RelativeLayout draws children in the order they are added, so the cover is at the
            // bottom, then the backing frame and like row along the bottom edge, then the overlay
            // on top.
            val view = context.relativeLayout {
                leftPadding = dip(16)
                imageView {
                    id = R.id.user_video_item_cover
                    scaleType = ImageView.ScaleType.CENTER_CROP
                }.lparams(dip(131), dip(199))

                frameLayout {
                    id = R.id.user_video_item_back_like
                    backgroundResource = R.drawable.background_main_item_back
                }.lparams(dip(131), dip(67)) { alignParentBottom() }

                linearLayout {
                    gravity = Gravity.CENTER_VERTICAL
                    bottomPadding = dip(11)
                    leftPadding = dip(9)
                    imageView {
                        id = R.id.user_video_item_icon_like
                        imageResource = R.mipmap.heart_white
                    }.lparams(dip(13), dip(13))
                    textView {
                        id = R.id.user_video_item_num_like
                        textColor = Color.WHITE
                        textSize = 12f
                        setPadding(0, 0, 0, 0)
                    }.lparams(wrapContent, wrapContent){
                        leftMargin = dip(6)
                    }
                }.lparams(wrapContent, wrapContent) { alignParentBottom() }

                imageView {
                    id = R.id.user_video_item_top
                    imageResource = R.drawable.background_black_transparent_round9
                }.lparams(dip(131), dip(199))
            }
            return UserVideoViewHolder(view)
        }
    }
}
