/*
 * Builds and binds a grid cell for a video item, with a cover image, a text tag, a rank badge and
 * a like count. The companion factory builds the view tree in code with Anko and gives each child
 * a resource id, which the holder later resolves lazily. On each bind the cover is loaded or its
 * load cancelled, then the isPlazaList callback picks one of two modes: a tag driven by the
 * video's isSample value, or a rank badge driven by the adapter position. Both modes hide the
 * other mode's view and write the like count, so a recycled holder never shows stale state from
 * its earlier item.
 */
package com.draralio.ace.challenge

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.draralio.ace.R
import com.draralio.ace.base.BaseViewHolder
import com.draralio.common.utils.toRoundString
import com.draralio.net.cancelLoad
import com.draralio.net.loadUrl
import com.draralio.net.entity.SampleVideoEntity

import org.jetbrains.anko.alignParentBottom
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.centerInParent
import org.jetbrains.anko.dip
import org.jetbrains.anko.find
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.wrapContent

class ChallengeViewHolder(itemView: View) : BaseViewHolder(itemView) {
    companion object {
        /**
         * isPlazaList is kept as a function, so each bind reads the current mode instead of the value at
         * creation time.
         */
        fun createViewHolder(context: Context, isPlazaList: () -> Boolean): ChallengeViewHolder {
            val itemView = context.relativeLayout {
                // The cell's height is fixed at 167dp while its width follows the parent, so the
                // cover fills the cell and CENTER_CROP trims whatever does not fit.
                layoutParams = RelativeLayout.LayoutParams(matchParent, dip(167))

                imageView {
                    id = R.id.challenge_item_cover
                    scaleType = ImageView.ScaleType.CENTER_CROP
                }.lparams(width = matchParent, height = matchParent)

                textView {
                    id = R.id.challenge_item_tag
                    horizontalPadding = dip(3)
                    verticalPadding = dip(2)
                    gravity = Gravity.CENTER
                    // This text is only the initial value; bindViewHolder rewrites it or hides the
                    // tag on every plaza-mode bind.
                    text = "示范"
                    textColor = Color.WHITE
                    textSize = 11f
                    backgroundResource = R.drawable.background_coloraccent_round3
                }.lparams(width = wrapContent, height = wrapContent) {
                    alignParentRight()
                    topMargin = dip(7)
                    rightMargin = dip(5)
                }

                // The like icon and count sit in a row pinned to the bottom-right corner, drawn
                // above the cover because they are added after it.
                linearLayout {
                    gravity = Gravity.CENTER
                    imageView {
                        id = R.id.challenge_item_like
                        setImageResource(R.mipmap.icon_mine_like_count)
                    }.lparams(width = dip(13), height = dip(13)) {
                        rightMargin = dip(2)
                    }
                    textView {
                        id = R.id.challenge_item_like_count
                        setPadding(0, 0, 0, 0)
                        gravity = Gravity.CENTER
                        setShadowLayer(5f, 1f, 1f, ContextCompat.getColor(context, R.color.black_transparent))
                        textColor = Color.WHITE
                        textSize = 12f
                    }
                }.lparams(width = wrapContent, height = wrapContent) {
                    alignParentRight()
                    alignParentBottom()
                    rightMargin = dip(3)
                    bottomMargin = dip(4)
                }

                // The rank badge overlays a number text on a background image inside a 32x30dp box
                // at the top-right, the same corner as the tag; only one of the two is visible
                // after a bind.
                relativeLayout {
                    id = R.id.challenge_item_num

                    imageView {
                        id = R.id.challenge_item_num_image
                    }.lparams(width = matchParent, height = matchParent)

                    textView {
                        textSize = 12f
                        textColor = Color.WHITE
                        id = R.id.challenge_item_num_text
                        typeface = Typeface.DEFAULT_BOLD
                    }.lparams(width = wrapContent, height = wrapContent) {
                        centerInParent()
                    }
                }.lparams(width = dip(32), height = dip(30)) {
                    alignParentRight()
                    topMargin = dip(5)
                    rightMargin = dip(5)
                }
            }

            val holder = ChallengeViewHolder(itemView)
            // The callback is assigned after construction, so the default in the field below
            // applies only to holders made without this factory.
            holder.isPlazaList = isPlazaList
            return holder
        }
    }

    /**
     * Without the factory, the default returns false, so the holder binds in ranking mode.
     */
    var isPlazaList: () -> Boolean = { false }

    /**
     * Each view is looked up by id on first access and cached, which needs itemView to be the tree
     * built in createViewHolder.
     */
    private val videoCover by lazy { itemView.find<ImageView>(R.id.challenge_item_cover) }
    private val tag by lazy { itemView.find<TextView>(R.id.challenge_item_tag) }
    private val likeCount by lazy { itemView.find<TextView>(R.id.challenge_item_like_count) }

    private val challengeNum by lazy { itemView.find<RelativeLayout>(R.id.challenge_item_num) }
    private val numText by lazy { itemView.find<TextView>(R.id.challenge_item_num_text) }
    private val numImage by lazy { itemView.find<ImageView>(R.id.challenge_item_num_image) }

    /**
     * Items that are not SampleVideoEntity.Video leave every view unchanged.
     */
    override fun bindViewHolder(position: Int, data: Any, dataList: Any) {
        super.bindViewHolder(position, data, dataList)
        if (data is SampleVideoEntity.Video) {
            val cover = data.cover
            if (cover?.isNotEmpty() == true) {
                // The query string asks the image service for a copy resized to a height of 320
                // pixels instead of the full-size cover.
                videoCover.loadUrl("$cover?x-oss-process=image/resize,h_320")
            } else {
                // A null or empty cover cancels any load still pending from the item this holder
                // showed before.
                videoCover.cancelLoad()
            }

            if (isPlazaList()) {
                challengeNum.visibility = View.GONE
                // An isSample value other than 0, 1 or 2 matches no branch, so the tag keeps the
                // visibility and text from the previous bind.
                when (data.isSample) {
                    0 -> {
                        tag.visibility = View.GONE
                    }
                    1 -> {
                        tag.visibility = View.VISIBLE
                        tag.text = "示范"
                    }
                    2 -> {
                        tag.visibility = View.VISIBLE
                        tag.text = "正确答案"
                    }
                }
            } else {
                tag.visibility = View.GONE
                challengeNum.visibility = View.VISIBLE
                // Padding and number text are reset first, because a holder last bound at ranks 4
                // to 9 would otherwise keep them when rebound to a medal rank.
                numImage.setPadding(0, 0, 0, 0)
                numText.text = ""
                // Top three get medal images; ranks 4 to 9 show their number; beyond that no rank badge
                when (position) {
                    0 -> {
                        numImage.setImageResource(R.mipmap.icon_challenge_first)
                    }
                    1 -> {
                        numImage.setImageResource(R.mipmap.icon_challenge_second)
                    }
                    2 -> {
                        numImage.setImageResource(R.mipmap.icon_challenge_third)
                    }
                    else -> {
                        // Position is zero-based, so position 5 shows "6", while position 9 gives
                        // 10, which hides the badge.
                        val currentPosition = position + 1
                        if (currentPosition > 9) {
                            challengeNum.visibility = View.GONE
                        } else {
                            numImage.verticalPadding = itemView.context.dip(3)
                            numImage.horizontalPadding = itemView.context.dip(2)
                            numText.text = currentPosition.toString()
                            numImage.setImageResource(R.mipmap.icon_challenge_last)
                        }
                    }
                }
            }
            // The count is set after either branch, so both modes show it.
            likeCount.text = data.countInfo.numLike.toRoundString()
        }
    }

}
