/*
 * Builds a card-style list item in code with Anko and fills it from a video entry: a cover image,
 * a two-line description, and a bottom row with avatar, nickname, a count and a small icon. Child
 * views are created with fixed ids and later looked up lazily by those ids. At construction the
 * holder picks a configured item from AppConfig.thinkData whose type equals its own type. Binding
 * then chooses between a like count with the built-in heart (type 0) and an idea count with that
 * configured item's icon (any other type). proxyClick hooks the avatar and nickname up to the base
 * holder's click listener.
 */
package com.draralio.ace.main.home.tagVideo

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
import com.draralio.common.AppConfig
import com.draralio.common.entity.ThinkEntity
import com.draralio.common.utils.toRoundString
import com.draralio.net.entity.VideoListEntity
import com.draralio.net.loadUrl
import com.draralio.net.loadUrlCircle
import com.draralio.net.loadUrlRound
import org.jetbrains.anko.find
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

/**
 * The type defaults to 0, which selects the like-count display in bindViewHolder; it also selects
 * which configured item init keeps.
 */
class TagViewHolder(context: Context, val type: Int = 0) : BaseViewHolder(context.verticalLayout {
    backgroundResource = R.drawable.background_colord8_tra_round3
    bottomPadding = dip(9)
    imageView {
        id = R.id.tag_item_cover
        scaleType = ImageView.ScaleType.CENTER_CROP
    }.lparams(width = matchParent, height = dip(230))
    textView {
        id = R.id.tag_item_desc
        textColor = Color.WHITE
        textSize = 12F
        // A fixed two lines, with an ellipsis at the end, keeps the description's height equal
        // across cards for both short and long names.
        setLines(2)
        ellipsize = TextUtils.TruncateAt.END
        horizontalPadding = dip(10)
    }.lparams(width = matchParent, height = wrapContent) {

        topMargin = dip(10)
    }
    relativeLayout {
        horizontalPadding = dip(10)
        gravity = Gravity.CENTER_VERTICAL
        imageView {
            id = R.id.tag_item_avatar
        }.lparams(dip(17), dip(17))
        textView {
            id = R.id.tag_item_nickname
            singleLine = true
            textSize = 11F
            textColor = Color.WHITE
            alpha = 0.8F
            ellipsize = TextUtils.TruncateAt.END
        }.lparams(width = dip(80), height = wrapContent) {
            leftMargin = dip(5)
            addRule(RelativeLayout.RIGHT_OF, R.id.tag_item_avatar)

        }
        textView {
            id = R.id.tag_item_likeNum
            singleLine = true
            textSize = 12F
            textColor = Color.WHITE
            alpha = 0.8F
            setPadding(0, 0, 0, 0)
            gravity = Gravity.CENTER
        }.lparams(wrapContent, wrapContent) {
            // The count anchors the row's right edge, and the icon below is laid out relative to
            // it.
            addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        }
        imageView {
            id = R.id.tag_item_icon
            // The icon stays hidden until bindViewHolder makes it visible.
            visibility = View.GONE
            imageResource = R.mipmap.heart_white
        }.lparams(dip(12), dip(12)) {
            addRule(RelativeLayout.LEFT_OF, R.id.tag_item_likeNum)
            rightMargin = dip(5)
            addRule(RelativeLayout.CENTER_VERTICAL)
        }

    }.lparams(width = matchParent, height = dip(18)) {
        topMargin = dip(9)
    }
}) {

    // Each lookup runs once on first access and the view is cached after that.
    private val coverImage: ImageView by lazy { itemView.find<ImageView>(R.id.tag_item_cover) }
    private val descText: TextView by lazy { itemView.find<TextView>(R.id.tag_item_desc) }
    private val avatarImage: ImageView by lazy { itemView.find<ImageView>(R.id.tag_item_avatar) }
    private val nickname: TextView by lazy { itemView.find<TextView>(R.id.tag_item_nickname) }
    private val likeNum: TextView by lazy { itemView.find<TextView>(R.id.tag_item_likeNum) }
    private val icon: ImageView by lazy { itemView.find<ImageView>(R.id.tag_item_icon) }
    private var item: ThinkEntity.Item? = null

    init {
        // Remember the configured think item whose type matches this holder
        for (item in AppConfig.thinkData.data.items) {
            // The loop does not break, so if several items share the type the last one wins; if
            // none match, item stays null.
            if (item.type == type) {
                this.item = item
            }
        }
    }

    override fun bindViewHolder(position: Int, data: Any, dataList: Any) {
        super.bindViewHolder(position, data, dataList)
        // Any other data type returns right after super, leaving the views with whatever a
        // previous bind put in them.
        if (data !is VideoListEntity.Item) return

        if (!data.cover.isNullOrEmpty()) {
            // The URL gets an image-resize query for a 480 px height, and corners are rounded by
            // 3. The image is cleared for a null or empty cover.
            coverImage.loadUrlRound(data.cover + "?x-oss-process=image/resize,h_480", 3)
        } else {
            coverImage.setImageDrawable(null)
        }
        if (type == 0) {
            likeNum.text = data.countInfo.numLike.toRoundString()
            icon.visibility = View.VISIBLE
        } else {
            // With no matching configured item, the icon's visibility and image are left
            // unchanged, but the idea count is still set.
            item?.let {
                icon.visibility = View.VISIBLE
                icon.loadUrl(it.icon)
            }
            likeNum.text = data.countInfo.numIdea.toRoundString()
        }
        data.user?.let {
            // The emptiness check keeps first() from throwing. The avatar and nickname are
            // cleared when no user is present.
            if (!it.avatarUrls.isNullOrEmpty()) {
                avatarImage.loadUrlCircle(it.avatarUrls!!.first(), false)
            } else {
                avatarImage.setImageDrawable(null)
            }
            nickname.text = it.nickName
        } ?: run {
            avatarImage.setImageDrawable(null)
            nickname.text = ""
        }

        descText.text = data.videoName
    }


    override fun proxyClick() {
        super.proxyClick()
        // Both views share the one listener set up by the base holder, so a tap on either reaches
        // the same handler.
        avatarImage.setOnClickListener(onClickListener)
        nickname.setOnClickListener(onClickListener)
    }
}
