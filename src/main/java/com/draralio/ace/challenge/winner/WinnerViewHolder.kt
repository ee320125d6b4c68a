/*
 * Builds and binds one cell of the winner grid. createItemView builds the view tree in code and
 * gives each child an id, and the holder later looks up its text views lazily by those ids on
 * first bind. Binding writes a rank label taken from the position, plus fixed nickname and alias
 * text, without reading the item data.
 */
package com.draralio.ace.challenge.winner

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.text.SpannableString
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.draralio.ace.R
import com.draralio.ace.base.BaseViewHolder
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.dip
import org.jetbrains.anko.find
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding

class WinnerViewHolder(context: Context) : BaseViewHolder(createItemView(context)) {

    private val avatar by lazy {
        itemView.find<ImageView>(R.id.winner_item_avatar)
    }

    private val nickname by lazy {
        itemView.find<TextView>(R.id.winner_item_nickname)
    }

    private val alias by lazy {
        itemView.find<TextView>(R.id.winner_item_alias)
    }
    private val number by lazy {
        itemView.find<TextView>(R.id.winner_item_number)
    }

    /**
     * Suppresses the lint warning about setting literal or concatenated strings as text.
     */
    @SuppressLint("SetTextI18n")
    override fun bindViewHolder(position: Int, data: Any, dataList: Any) {
        super.bindViewHolder(position, data, dataList)
        nickname.text = "劳斯莱斯"
        // The rank is one-based: position 0 gives "NO.1" and position 9 gives "NO.10". The span
        // range 0..3 covers the three prefix characters. AbsoluteSizeSpan takes pixels here, so
        // dip(10) converts first.
        val numberText = SpannableString("NO.${position + 1}")
        // Show the "NO." prefix in a smaller size
        numberText.setSpan(AbsoluteSizeSpan(number.context.dip(10)), 0, 3, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        number.text = numberText
        alias.text = "高手号：A8888888"
    }
}

/**
 * This is a top-level function so it can run in the superclass constructor argument, before any
 * holder property exists.
 */
private fun createItemView(context: Context): View {
    return context.run {
        relativeLayout {
            imageView {
                id = R.id.winner_item_head
                imageResource = R.mipmap.icon_winner_head
            }.lparams(dip(39), dip(31))

            // The avatar is 66 dp square and sits 15 dp below the top, so its bottom is at 81 dp.
            // The number label aligns its bottom edge there.
            imageView {
                id = R.id.winner_item_avatar
                backgroundResource = R.drawable.background_colore17e2d2_ring
                imageResource = R.mipmap.icon_avatar_defult
                padding = dip(3)
            }.lparams(dip(66), dip(66)) {
                topMargin = dip(15)
            }

            textView {
                id = R.id.winner_item_number
                backgroundResource = R.mipmap.icon_winner_number
                textSize = 15f
                text = "NO.1"
                // Shadow radius 5, offset 2 right and 2 up, in the same colour as the text.
                setShadowLayer(5f, 2f, -2f, ContextCompat.getColor(this@run, R.color.color_9415EE))
                padding = 0
                gravity = Gravity.CENTER
                textColorResource = R.color.color_9415EE
            }.lparams(dip(65), dip(14)) { addRule(RelativeLayout.ALIGN_BOTTOM, R.id.winner_item_avatar) }

            // The name panel sits below the 31 dp head image with a 50 dp margin, so it also
            // starts at 81 dp, right under the avatar and the number label.
            linearLayout {
                topPadding = dip(32)
                gravity = Gravity.CENTER_HORIZONTAL
                backgroundResource = R.drawable.background_colorf420fc0_round5
                textView {
                    id = R.id.winner_item_nickname
                    textColorResource = R.color.color_FCDB00
                    gravity = Gravity.CENTER
                    textSize = 8f
                }
                textView {
                    id = R.id.winner_item_alias
                    textSize = 7f
                    gravity = Gravity.CENTER
                    textColor = Color.WHITE
                }
            }.lparams(dip(66), dip(34)) {
                addRule(RelativeLayout.BELOW, R.id.winner_item_head)
                topMargin = dip(50)
            }
        }
    }
}
