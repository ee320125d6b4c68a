/*
 * Builds, in code, a fixed-layout share card as a ConstraintLayout: a full-size background, an
 * avatar row at the top, a title and description, a square image framed by a slightly larger box,
 * and a bottom band holding a text image and a 78dp image beside it. Each child is created through
 * Anko's builder and added to this layout in order, so later children draw above earlier ones. Its
 * layout params are then replaced with constraints that point at sibling ids. Children that are
 * public vals are left for callers to fill; the private ones keep the resources set here.
 */
package com.draralio.ace.challenge

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.support.constraint.ConstraintLayout
import android.text.TextUtils
import android.widget.ImageView
import android.widget.TextView
import com.draralio.ace.R
import com.draralio.common.AppConfig
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.constraint.layout.matchConstraint
import org.jetbrains.anko.wrapContent

class ChallengeShareView(context: Context) : ConstraintLayout(context) {

    /**
     * Full-bleed background added first so that every other child draws over it; with matchParent
     * on both axes and no constraints, it fills the layout.
     */
    private val imageView: ImageView

    val avatar: ImageView

    val name: TextView

    private val _text: ImageView

    val title: TextView

    val des: TextView

    val _challengeImage: ImageView

    val challengeImage: ImageView

    private val _bottomImage: ImageView

    private val _bottomText: ImageView

    val code: ImageView

    init {
        // The root id is set before any child is built because the children's constraints refer to
        // this layout by this id.
        id = R.id.challenge_share_parent
        imageView = imageView {
            scaleType = ImageView.ScaleType.CENTER_CROP
            imageResource = R.mipmap.background_challenge_share
        }.apply {
            // validate() is called last in each params block, after every constraint and margin
            // has been set.
            layoutParams = ConstraintLayout.LayoutParams(matchParent, matchParent).apply {
                validate()
            }
        }
        avatar = imageView {
            id = R.id.challenge_share_avatar
            imageResource = R.mipmap.icon_launcher_round
        }.apply {
            // Every size and margin goes through context.dip, so values scale with screen density,
            // for example 45dp becomes 135px at density 3.
            layoutParams = ConstraintLayout.LayoutParams(context.dip(45), context.dip(45)).apply {
                topToTop = R.id.challenge_share_parent
                leftToLeft = R.id.challenge_share_parent
                topMargin = context.dip(47)
                leftMargin = context.dip(30)
                validate()
            }
        }
        name = textView {
            text = "示例昵称"
            textSize = 15f
            textColor = Color.WHITE
            singleLine = true
            ellipsize = TextUtils.TruncateAt.END
            typeface = Typeface.DEFAULT_BOLD
        }.apply {
            // Top-aligned with the avatar plus 3dp and starting 13dp right of it; _text below is
            // bottom-aligned with the avatar minus 3dp, so the two stack beside the 45dp avatar.
            layoutParams = ConstraintLayout.LayoutParams(wrapContent, wrapContent).apply {
                leftToRight = R.id.challenge_share_avatar
                topToTop = R.id.challenge_share_avatar
                leftMargin = context.dip(13)
                rightMargin = context.dip(30)
                topMargin = context.dip(3)
                validate()
            }
        }
        _text = imageView {
            imageResource = R.mipmap.icon_challenge_share_yaoqing
        }.apply {
            layoutParams = ConstraintLayout.LayoutParams(wrapContent, context.dip(16)).apply {
                leftToRight = R.id.challenge_share_avatar
                bottomToBottom = R.id.challenge_share_avatar
                leftMargin = context.dip(13)
                bottomMargin = context.dip(3)
                validate()
            }
        }
        title = textView {
            id = R.id.challenge_share_title
            textSize = 18f
            textColorResource = R.color.color_FCDB00
            text = "挑战标题啦啦啦"
            singleLine = true
            ellipsize = TextUtils.TruncateAt.END
            typeface = Typeface.DEFAULT_BOLD
        }.apply {
            // matchConstraint between the parent's left and right with 30dp margins gives a width
            // of the parent minus 60dp; singleLine with END ellipsize cuts longer titles on that
            // width.
            layoutParams = ConstraintLayout.LayoutParams(matchConstraint, wrapContent).apply {
                leftToLeft = R.id.challenge_share_parent
                leftMargin = context.dip(30)
                rightMargin = context.dip(30)
                rightToRight = R.id.challenge_share_parent
                topToBottom = R.id.challenge_share_avatar
                topMargin = context.dip(20)
                validate()
            }
        }
        // Limited to two lines, with the overflow ellipsized; the framed image below hangs off
        // this id, so it moves down as this text grows.
        des = textView {
            id = R.id.challenge_share_des
            textColor = Color.WHITE
            textSize = 15f
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
        }.apply {
            layoutParams = ConstraintLayout.LayoutParams(matchConstraint, wrapContent).apply {
                topToBottom = R.id.challenge_share_title
                leftToLeft = R.id.challenge_share_parent
                rightToRight = R.id.challenge_share_parent
                topMargin = context.dip(6)
                leftMargin = context.dip(30)
                rightMargin = context.dip(30)
                validate()
            }
        }
        _challengeImage = imageView {
            id = R.id.challenge_share_image
            backgroundResource = R.drawable.background_black_transparent4_rect
        }.apply {
            // Height subtracts a dip() pixel value from AppConfig.screenWidth, so that width is
            // used as pixels; with 1080px and density 3, this is 1080 - 180 = 900px.
            layoutParams = ConstraintLayout.LayoutParams(matchParent, AppConfig.screenWidth - context.dip(60)).apply {
                topToBottom = R.id.challenge_share_des
                topMargin = context.dip(15)
                leftToLeft = R.id.challenge_share_parent
                rightToRight = R.id.challenge_share_parent
                leftMargin = context.dip(30)
                rightMargin = context.dip(30)
                validate()
            }
        }
        challengeImage = imageView {
            scaleType = ImageView.ScaleType.CENTER_CROP
            imageResource = R.mipmap.icon_challenge_image_default
        }.apply {
            // A square 4dp smaller than the frame's height, constrained to all four sides of the
            // frame so it sits centred: 1080 - 192 = 888px, leaving 6px (2dp) above and below at
            // density 3.
            layoutParams = ConstraintLayout.LayoutParams(
                AppConfig.screenWidth - context.dip(64),
                AppConfig.screenWidth - context.dip(64)
            ).apply {
                topToTop = R.id.challenge_share_image
                leftToLeft = R.id.challenge_share_image
                rightToRight = R.id.challenge_share_image
                bottomToBottom = R.id.challenge_share_image
                validate()
            }
        }
        _bottomImage = imageView {
            id = R.id.challenge_share_bottom_container
            scaleType = ImageView.ScaleType.CENTER_CROP
            imageResource = R.mipmap.background_challenge_share_bottom
        }.apply {
            // Pinned only to the parent's bottom, 194dp tall, and acting as the anchor for the
            // bottom text and, through that text, for code.
            layoutParams = ConstraintLayout.LayoutParams(matchParent, context.dip(194)).apply {
                bottomToBottom = R.id.challenge_share_parent
                validate()
            }
        }
        _bottomText = imageView {
            imageResource = R.mipmap.icon_challenge_share_bottom_text
            id = R.id.challenge_share_bottom_text
        }.apply {
            // The biases place the 132x52dp image inside the bottom band; vertically the free
            // space is 194 - 52 = 142dp, and 0.6 of it puts the top about 85dp down.
            layoutParams = ConstraintLayout.LayoutParams(context.dip(132), context.dip(52)).apply {
                topToTop = R.id.challenge_share_bottom_container
                bottomToBottom = R.id.challenge_share_bottom_container
                verticalBias = 0.6f
                horizontalBias = 0.33f
                leftToLeft = R.id.challenge_share_bottom_container
                rightToRight = R.id.challenge_share_bottom_container
                validate()
            }
        }
        code = imageView {
            setPadding(context.dip(2), context.dip(2), context.dip(2), context.dip(2))
            imageResource = R.mipmap.icon_launcher_round
        }.apply {
            // Centred on the bottom text's top and bottom; at 78dp against 52dp it reaches 13dp
            // past each edge, starting 15dp to the right of that text.
            layoutParams = ConstraintLayout.LayoutParams(context.dip(78), context.dip(78)).apply {
                topToTop = R.id.challenge_share_bottom_text
                bottomToBottom = R.id.challenge_share_bottom_text
                leftToRight = R.id.challenge_share_bottom_text
                leftMargin = context.dip(15)
                validate()
            }
        }
    }
}
