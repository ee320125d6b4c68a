/*
 * Builds, with Anko, the header of the same-style screen: a 256dp area holding a 155x113dp
 * tappable container with a rotated disc, a cover image and a play icon, then the music name and
 * the use count stacked beneath it. setAudio fills the cover and the texts from an AudioEntity
 * after construction. Taps on the container go to the clickView callback, and playIcon is exposed
 * so the owner can change it. The ids set on the container and the name view anchor the BELOW
 * rules of the views under them.
 */
package com.draralio.ace.sameStyle

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.draralio.ace.R
import com.draralio.common.utils.toRoundString
import com.draralio.net.entity.AudioEntity
import com.draralio.net.loadUrl
import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.sdk25.coroutines.onClick

class SameStyleHeadView(context: Context): FrameLayout(context) {

    private lateinit var musicName: TextView
    private lateinit var musicImage: ImageView
    private lateinit var useNum: TextView
    lateinit var playIcon: ImageView
    /**
     * Assigned by the owner and handed the inner container view, not this FrameLayout; while it is
     * null, taps do nothing.
     */
    var clickView: ((View) -> Unit)? = null

    init {
        backgroundColorResource = R.color.black_Theme
        relativeLayout {
            layoutParams = RelativeLayout.LayoutParams(matchParent, dip(256))
            relativeLayout {
                // The name view's BELOW rule anchors to this id.
                id = R.id.same_item_head_container
                imageView {
                    setPadding(dip(1.5F), dip(1.5F), dip(1.5F), dip(1.5F))
                    // The 87dp disc is aligned right in the 155dp container, so it spans 68 to
                    // 155dp. The centred 113dp cover spans 21 to 134dp, so 21dp of the tilted disc
                    // shows past the cover's right edge. It is drawn underneath because it is
                    // added first.
                    rotation = -45f
                    backgroundResource = R.drawable.background_white_cycle_alpha13
                    imageResource = R.mipmap.background_main_music
                }.lparams(dip(87), dip(87)) {
                    addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                    addRule(RelativeLayout.CENTER_VERTICAL)
                }

                musicImage = imageView {
                    id = R.id.same_item_head_image

                }.lparams(dip(113),dip(113)) {
                    addRule(RelativeLayout.CENTER_IN_PARENT)
                }

                // The play icon is added after the cover, so it is drawn over its centre.
                playIcon = imageView {
                    id = R.id.same_item_head_play
                    imageResource = R.mipmap.icon_play_main

                }.lparams(dip(27),dip(27)) {
                    addRule(RelativeLayout.CENTER_IN_PARENT)
                }

                // The listener sits on the container, so a tap anywhere in the 155x113dp box
                // reaches clickView.
                onClick { clickView?.invoke(this@relativeLayout) }
            }.lparams(dip(155),dip(113)) {
                addRule(RelativeLayout.CENTER_IN_PARENT)
            }


            musicName = textView {
                horizontalPadding = dip(20)
                gravity = Gravity.CENTER_HORIZONTAL
                id = R.id.same_item_head_music_name
                textSize = 15F
                // The Long literal is opaque white; toInt is needed because textColor takes an
                // Int.
                textColor = 0xFFFFFFFF.toInt()
                singleLine = true
                // With a single line and 20dp side padding, long names are cut with an ellipsis at
                // the end.
                ellipsize = TextUtils.TruncateAt.END
            }
            .lparams(matchParent, wrapContent) {
                topMargin = dip(10)
                addRule(RelativeLayout.BELOW, R.id.same_item_head_container)
                addRule(RelativeLayout.CENTER_HORIZONTAL)
            }

            useNum = textView {
                id = R.id.same_item_head_use_num
                textSize = 13F
                textColor = 0xFFFFFFFF.toInt()
            }
                .lparams(wrapContent, wrapContent) {
                    topMargin = dip(7)
                    addRule(RelativeLayout.BELOW, R.id.same_item_head_music_name)
                    addRule(RelativeLayout.CENTER_HORIZONTAL)
                }
        }
    }

    fun setAudio(audioEntity: AudioEntity) {
        audioEntity.apply {
            // Only the first cover URL is loaded; a null or empty list leaves the image unset.
            if (cover!=null && !cover!!.isEmpty()) {
                musicImage.loadUrl(cover!!.first())
            }

            if (cover == null || cover!!.isEmpty()) {

            }

            // Blank names are replaced with placeholders that are written back into the entity
            // itself, so the caller's object changes too. For example, an empty nickname and the
            // title "Rain" show as the anonymous placeholder, then a dash, then "Rain".
            if (nickname.isEmpty()) nickname = "匿名"
            if (title.isEmpty()) title = "用户上传音乐"
            musicName.text = "$nickname-$title"
            // The rounded use count is wrapped in dashes, with the users suffix inside them.
            useNum.text = "- ${this.numUser.toRoundString()} 人使用 -"
        }
    }
}
