/*
 * Builds a user row in code with Anko: a 46dp avatar with a VIP badge in its bottom-right corner,
 * then a name and description column, then a one-pixel divider. The view fields are lateinit and
 * are assigned inside the init layout blocks, so they exist before any bind. bindViewHolder fills
 * them only when the data is a UserEntity. For any other data the views keep whatever a previous
 * bind left in them.
 */
package com.draralio.ace.buildVideo.calla

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.draralio.ace.R
import com.draralio.ace.base.BaseViewHolder
import com.draralio.common.entity.UserEntity
import com.draralio.net.cancelLoad
import com.draralio.net.loadUrlCircle
import com.draralio.widget.LineView

import org.jetbrains.anko._RelativeLayout
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.verticalLayout

/**
 * The item view starts as an empty relative layout, and init fills it. init casts itemView to
 * _RelativeLayout so that Anko's child builders and lparams can be used on it.
 */
class CallAViewHolder(context: Context) : BaseViewHolder(context.relativeLayout { }) {

    private lateinit var avatar: ImageView
    private lateinit var name: TextView
    private lateinit var vipImage: ImageView
    private lateinit var des: TextView

    init {
        with(itemView as _RelativeLayout) {
            leftPadding = dip(15)
            rightPadding = dip(15)
            topPadding = dip(11)
            linearLayout {
                gravity = Gravity.CENTER_VERTICAL
                // This id is needed by the divider below, which positions itself with a BELOW rule
                // that refers to it.
                id = R.id.call_item_container
                relativeLayout {
                    avatar = imageView {
                        // The 1dp padding leaves a thin edge of the background drawable visible
                        // around the loaded image.
                        setPadding(dip(1), dip(1), dip(1), dip(1))
                        setBackgroundResource(R.drawable.background_white_cycle)
                    }.lparams(dip(46), dip(46))
                    // The badge shares the avatar's 46dp box and is pinned to its bottom-right
                    // corner. It starts hidden until a bind sets a level.
                    vipImage = imageView {
                        id = R.id.user_vip
                        visibility = View.GONE
                    }.lparams(dip(12), dip(12)) {
                        addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                        addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                    }
                }.lparams(dip(46), dip(46))
                verticalLayout {
                    name = textView {
                        textSize = 14f
                        textColor = Color.WHITE
                        singleLine = true
                        ellipsize = TextUtils.TruncateAt.END

                    }.lparams {
                        // The 30dp right margin stops ellipsized text from running to the row's
                        // right edge.
                        rightMargin = dip(30)
                    }
                    des = textView {
                        textSize = 12f
                        textColorResource = R.color.color_9797A4
                        singleLine = true
                        ellipsize = TextUtils.TruncateAt.END
                    }.lparams {
                        topMargin = dip(4)
                        rightMargin = dip(30)
                    }
                }.lparams {
                    leftMargin = dip(10)
                }
            }.lparams {
                addRule(RelativeLayout.CENTER_VERTICAL)
            }

            // The divider is one raw pixel high, not 1dp. Its 11dp top margin matches the row's
            // 11dp top padding, which spaces the content evenly between rows.
            LineView(context).also {
                it.setBackgroundResource(R.color.color_292929)
                addView(it, RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1).apply {
                    addRule(RelativeLayout.BELOW, R.id.call_item_container)
                    topMargin = dip(11)
                })
            }
        }
    }

    override fun bindViewHolder(position: Int, data: Any, dataList: Any) {
        super.bindViewHolder(position, data, dataList)
        if (data is UserEntity) {
            val avatarUrl = data.avatar
            if (!avatarUrl.isNullOrEmpty()) {
                // Requests a server-side resize to 160px height; a null or empty URL clears the
                // avatar.
                avatar.loadUrlCircle("$avatarUrl?x-oss-process=image/resize,h_160")
            } else {
                avatar.cancelLoad()
            }
            name.text = data.nickName
            // An empty signature is replaced by a fixed fallback text.
            if (data.signature.isEmpty()) {
                des.text = "本宝宝暂时没有想好签名"
            } else {
                des.text = data.signature
            }
            // Level 0 hides the badge, and levels 1 to 4 show the matching icon. Each of these
            // branches sets visibility explicitly, because a recycled holder may still show the
            // badge from an earlier user.
            when (data.awardInfo.labelLevel) {
                0 -> {
                    vipImage.visibility = View.GONE
                }
                1 -> {
                    vipImage.visibility = View.VISIBLE
                    vipImage.setImageResource(R.mipmap.icon_vip_1)
                }
                2 -> {
                    vipImage.visibility = View.VISIBLE
                    vipImage.setImageResource(R.mipmap.icon_vip_2)
                }
                3 -> {
                    vipImage.visibility = View.VISIBLE
                    vipImage.setImageResource(R.mipmap.icon_vip_3)
                }
                4 -> {
                    vipImage.visibility = View.VISIBLE
                    vipImage.setImageResource(R.mipmap.icon_vip_4)
                }
            }
        }
    }
}
