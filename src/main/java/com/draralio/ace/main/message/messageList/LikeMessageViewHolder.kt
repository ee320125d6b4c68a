/*
 * Builds and binds one row of a message list that shows who acted on a message, with an avatar and
 * level badge, nickname plus action text, relative time, an optional cover image and a nested list
 * of users. createViewHolder builds the view tree in code and gives each view an id, and the lazy
 * fields below look those views up by id on first use. bindViewHolder fills the views from a
 * MessageItem and resets every view a reused row may still carry from an earlier item. proxyClick
 * attaches the holder's click listener to the avatar only.
 */
package com.draralio.ace.main.message.messageList

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.draralio.ace.R
import com.draralio.ace.base.BaseViewHolder
import com.draralio.ace.common.CommonRecycleAdapter
import com.draralio.common.utils.timeToStringAgo
import com.draralio.net.entity.MessageItem
import com.draralio.net.loadUrlCircle
import com.draralio.net.loadUrlRound
import org.jetbrains.anko.alignParentBottom
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.dip
import org.jetbrains.anko.find
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.leftOf
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

class LikeMessageViewHolder(itemView: View) : BaseViewHolder(itemView) {

    /**
     * Each lookup runs once per holder, on first access, and depends on the ids assigned in
     * createViewHolder, so an itemView built without those ids fails when the field is first read.
     */
    private val nickname by lazy { itemView.find<TextView>(R.id.message_list_nickname) }
    private val action by lazy { itemView.find<TextView>(R.id.message_list_action) }
    private val avatar by lazy { itemView.find<ImageView>(R.id.message_list_avatar) }
    private val vipImage by lazy { itemView.find<ImageView>(R.id.user_vip) }
    private val cover by lazy { itemView.find<ImageView>(R.id.message_list_cover) }
    private val time by lazy { itemView.find<TextView>(R.id.message_list_time) }
    private val recycle by lazy { itemView.find<RecyclerView>(R.id.message_list_user_recycle) }
    /**
     * The cast holds for views made by createViewHolder, which installs a CommonRecycleAdapter on
     * this RecyclerView.
     */
    private val userAdapter by lazy { recycle.adapter as CommonRecycleAdapter }


    companion object {
        fun createViewHolder(context: Context): LikeMessageViewHolder {
            val itemView = context.relativeLayout {
                topPadding = dip(18)
                bottomPadding = dip(15)
                horizontalPadding = dip(16)
                backgroundColorResource = R.color.color_D8_transparent

//                頭像
                relativeLayout {
                    imageView {
                        id = R.id.message_list_avatar
                    }.lparams {
                        width = matchParent
                        height = matchParent
                    }

                    // The badge sits over the avatar's bottom-right corner and starts hidden;
                    // bindViewHolder shows it only for label levels 1 to 4.
                    imageView {
                        imageResource = R.mipmap.icon_vip_1
                        id = R.id.user_vip
                        visibility = View.GONE
                    }.lparams {
                        width = dip(12)
                        height = dip(12)
                        alignParentBottom()
                        alignParentRight()
                    }
                }.lparams {
                    width = dip(45)
                    height = dip(45)
                }

//                封面
                imageView {
                    id = R.id.message_list_cover
                }.lparams {
                    width = dip(60)
                    height = dip(60)
                    alignParentRight()
                }

//                用户名、評論、點贊用戶
                verticalLayout {
                    // The 55dp left padding clears the 45dp avatar with a 10dp gap, and leftOf
                    // keeps the text column from running under the 60dp cover on the right.
                    leftPadding = dip(55)
                    linearLayout {
                        textView {
                            id = R.id.message_list_nickname
                            textSize = 13f
                            textColorResource = R.color.white
                            singleLine = true
                            // The nickname is capped at 120dp and ellipsized so that a long name
                            // still leaves room for the action text on the same line.
                            maxWidth = dip(120)
                            ellipsize = TextUtils.TruncateAt.END
                        }.lparams(width = wrapContent, height = wrapContent)
                        textView {
                            id = R.id.message_list_action
                            textSize = 13f
                            textColorResource = R.color.color_BFBFC5
                            singleLine = true
                            ellipsize = TextUtils.TruncateAt.END
                        }.lparams(width = wrapContent, height = wrapContent)
                    }

                    textView {
                        id = R.id.message_list_time
                        textSize = 12f
                        textColorResource = R.color.color_9797A4
                    }.lparams {
                        topMargin = dip(5)
                    }

                    recyclerView {
                        id = R.id.message_list_user_recycle
                        layoutManager = LinearLayoutManager(context)
                        // The factory ignores both of its arguments, so every row of the nested
                        // list is a LikeUserViewHolder.
                        adapter = CommonRecycleAdapter{_,_->  LikeUserViewHolder.createViewHolder(context)}
                    }.lparams {
                        topMargin = dip(4)
                    }

                }.lparams {
                    width = matchParent
                    height = wrapContent
                    leftOf(R.id.message_list_cover)
                }
            }
            return LikeMessageViewHolder(itemView)
        }
    }


    override fun bindViewHolder(position: Int, data: Any, dataList: Any) {
        super.bindViewHolder(position, data, dataList)
        if (data is MessageItem) {
            // A null sender clears the nickname, action text and badge and shows the default avatar.
            data.sender?.run {
                nickname.text = nickName
                // The leading space separates the action from the nickname, because they are two
                // adjacent TextViews with no margin between them.
                action.text = " ${data.action}"
                // This check and the next one are exact opposites, so exactly one runs. A
                // non-empty list loads its first URL with a circle crop and the default avatar as
                // placeholder. A null or empty list sets the default directly, so a reused row
                // never keeps the previous user's picture.
                if (!avatarUrls.isNullOrEmpty()) {
                    this@LikeMessageViewHolder.avatar.loadUrlCircle(avatarUrls!!.first(), false, R.mipmap.icon_avatar_defult)
                }
                if (avatarUrls.isNullOrEmpty()) {
                    this@LikeMessageViewHolder.avatar.imageResource = R.mipmap.icon_avatar_defult
                }
                // A labelLevel outside 0..4 matches no branch, which leaves the badge's visibility
                // and image as the previously bound item left them.
                when (awardInfo.labelLevel) {
                    0 -> vipImage.visibility = View.GONE
                    1 -> {
                        vipImage.visibility = View.VISIBLE
                        vipImage.imageResource = R.mipmap.icon_vip_1
                    }
                    2 -> {
                        vipImage.visibility = View.VISIBLE
                        vipImage.imageResource = R.mipmap.icon_vip_2
                    }
                    3 -> {
                        vipImage.visibility = View.VISIBLE
                        vipImage.imageResource = R.mipmap.icon_vip_3
                    }
                    4 -> {
                        vipImage.visibility = View.VISIBLE
                        vipImage.imageResource = R.mipmap.icon_vip_4
                    }
                }

            }
            if (data.sender == null) {
                nickname.text = ""
                action.text = ""
                avatar.setImageResource(R.mipmap.icon_avatar_defult)
                vipImage.visibility = View.GONE
            }
            // createTime is turned into relative text by timeToStringAgo rather than shown as a
            // timestamp.
            time.text = data.createTime.timeToStringAgo()
            // A null or empty cover clears the image so a reused row shows nothing. Otherwise only
            // the first URL is loaded, with a resize query appended; for example, "a.jpg" becomes
            // "a.jpg?x-oss-process=image/resize,h_100".
            if (data.cover.isNullOrEmpty()) cover.setImageDrawable(null)
            data.cover?.run {
                if (!isNullOrEmpty())
                    cover.loadUrlRound(first()+"?x-oss-process=image/resize,h_100", 3)
            }

        }
    }

    /**
     * Only the avatar receives onClickListener, so taps elsewhere in the row are not routed
     * through it.
     */
    override fun proxyClick() {
        avatar.setOnClickListener(onClickListener)
    }



}
