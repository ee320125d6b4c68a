/*
 * Builds and binds an avatar cell for a recycler list. createHolder lays out the view tree in
 * code: a 56dp square holding an avatar image and a small VIP badge pinned to its bottom-right
 * corner, with a single-line white name below. It then wraps that tree in an AvatarHolder. The
 * views are looked up lazily by id on first access, so binding depends on the ids assigned in
 * createHolder. bindViewHolder only acts on UserEntity data, setting the avatar image and the
 * nickname.
 */
package com.draralio.ace.main.discover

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
import com.draralio.net.loadUrlCircle
import org.jetbrains.anko.alignParentBottom
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.dip
import org.jetbrains.anko.find
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

class AvatarHolder(itemView: View) : BaseViewHolder(itemView) {
    companion object {
        fun createHolder(context: Context): AvatarHolder {
            return context.verticalLayout {
                gravity = Gravity.CENTER_HORIZONTAL
                relativeLayout {
                    // The container and the avatar share the 56dp size, so the badge's
                    // parent-bottom and parent-right alignment lands on the avatar's corner.
                    layoutParams = RelativeLayout.LayoutParams(dip(56), dip(56))
                    imageView {
                        id = R.id.follow_fragment_head_avatar
                        backgroundResource = R.drawable.background_white_cycle
                        // The 1dp padding lets the background drawable show as a thin border
                        // around the loaded image.
                        val padding = dip(1)
                        setPadding(padding, padding, padding, padding)
                    }.lparams(width = dip(56), height = dip(56))

                    imageView {
                        imageResource = R.mipmap.icon_vip_1
                        id = R.id.user_vip
                        visibility = View.GONE
                    }.lparams(width = dip(15), height = dip(15)) {
                        alignParentBottom()
                        alignParentRight()
                    }
                }

                textView {
                    horizontalPadding = dip(2)
                    id = R.id.follow_fragment_head_name
                    textColor = Color.WHITE
                    textSize = 11f
                    ellipsize = TextUtils.TruncateAt.END
                    singleLine = true
                    gravity = Gravity.CENTER_HORIZONTAL
                    // Capping maxWidth at the avatar width, together with singleLine and END
                    // ellipsize, truncates long names to the cell width with a trailing ellipsis.
                    maxWidth = dip(56)
                }.lparams(width = wrapContent, height = wrapContent) {
                    topMargin = dip(5)
                }
            }.let { AvatarHolder(it) }
        }
    }

    private val avatarImage by lazy { itemView.find<ImageView>(R.id.follow_fragment_head_avatar) }
    private val vipImage by lazy { itemView.find<ImageView>(R.id.user_vip) }
    private val nameText by lazy { itemView.find<TextView>(R.id.follow_fragment_head_name) }
    override fun bindViewHolder(position: Int, data: Any, dataList: Any) {
        super.bindViewHolder(position, data, dataList)
        // Data of any other type is ignored, and the views keep whatever they showed before.
        if (data is UserEntity) {
            data.run {
                val urls = avatarUrls
                // A null or empty URL list falls back to the default icon. Otherwise only the
                // first URL is used, with a resize query appended that asks for a 120-pixel-high
                // image.
                if (urls?.isNotEmpty() == true) avatarImage.loadUrlCircle(urls.first() + "?x-oss-process=image/resize,h_120", false, R.mipmap.icon_avatar_defult)
                else avatarImage.imageResource = R.mipmap.icon_avatar_defult
                nameText.setText(nickName)
            }

        }
    }
}
