/*
 * Shows one message-list row about a user event: createViewHolder builds the row in code with Anko
 * and gives each child an id, and the lazy properties later find those views by the same ids, so
 * the two sets of ids must match. bindViewHolder fills the nickname, action, avatar, follow button
 * and level badge from a MessageItem's sender, blanks them when there is no sender, and always
 * sets the relative time. proxyClick hands only the follow button the listener held by
 * BaseViewHolder.
 */
package com.draralio.ace.main.message.messageList

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.draralio.ace.R
import com.draralio.ace.base.BaseViewHolder
import com.draralio.common.AppConfig
import com.draralio.common.utils.timeToStringAgo
import com.draralio.net.loadUrlCircle
import com.draralio.net.entity.MessageItem

import org.jetbrains.anko.alignParentBottom
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.button
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

class FansMessageViewHolder(itemView: View) : BaseViewHolder(itemView) {
    /**
     * Each view is looked up on first use; the !! throws if the row has no view with this id,
     * which holds only while createViewHolder keeps assigning it.
     */
    private val nickname: TextView by lazy { itemView.findViewById<TextView>(R.id.message_list_nickname)!! }
    private val action: TextView by lazy { itemView.findViewById<TextView>(R.id.message_list_action)!! }
    private val avatar: ImageView by lazy { itemView.findViewById<ImageView>(R.id.message_list_avatar)!! }
    private val vipImage: ImageView by lazy { itemView.findViewById<ImageView>(R.id.user_vip)!! }
    private val time: TextView by lazy { itemView.findViewById<TextView>(R.id.message_list_time)!! }
    private val followButton: Button by lazy { itemView.findViewById<Button>(R.id.message_list_follow)!! }

    /**
     * Anything other than a MessageItem leaves the row unchanged.
     */
    override fun bindViewHolder(position: Int, data: Any, dataList: Any) {
        super.bindViewHolder(position, data, dataList)
        if (data is MessageItem) {
            //加载头像
            data.sender?.let {
                //昵称
                nickname.text = it.nickName
                // The leading space separates the action from the nickname, because the two
                // TextViews sit side by side in a horizontal layout with no margin.
                action.text = " "+data.action
                it.avatarUrls?.let { urls ->
                    if (urls.isNotEmpty()) {
                        // Only the first URL is used, cropped to a circle, with the default avatar
                        // as the fallback image.
                        avatar.loadUrlCircle(urls.first(), false, R.mipmap.icon_avatar_defult)
                    }
                }
                //关注
                if (it.avatarUrls.isNullOrEmpty()) {
                    avatar.setImageResource(R.mipmap.icon_avatar_defult)

                }
                // When the sender is the user held in AppConfig.userEntity, the button shows the
                // look text in muted colours instead of a follow state.
                if (AppConfig.userEntity.userID == it.userID) {
                    //是自己
                    followButton.setBackgroundResource(R.drawable.background_color434358_round3)
                    followButton.setText(R.string.look)
                    followButton.textColorResource = R.color.color_BDBDCA
                } else {
                    //不是自己
                    if (it.isFollow == 0) {
                        //未关注
                        followButton.setBackgroundResource(R.drawable.background_coloraccent_round3)
                        followButton.setText(R.string.follow)
                        followButton.setTextColor(Color.WHITE)
                    } else {
                        //已关注
                        followButton.setBackgroundResource(R.drawable.background_color434358_round3)
                        followButton.setText(R.string.follow_already)
                        followButton.textColorResource = R.color.color_BDBDCA
                    }
                }
                //v标
                when (it.awardInfo.labelLevel) {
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
                    0 -> {
                        vipImage.visibility = View.GONE
                    }
                }
            }
            // Resets every sender field so a recycled row shows nothing from an earlier item.
            if (data.sender == null) {
                nickname.text = ""
                action.text = ""
                avatar.setImageResource(R.mipmap.icon_avatar_defult)
                vipImage.visibility = View.GONE
            }
            //时间
            time.text = data.createTime.timeToStringAgo()
        }
    }

    /**
     * Clicks on the rest of the row are not routed here; only the follow button gets the listener.
     */
    override fun proxyClick() {
        followButton.setOnClickListener(onClickListener)
    }

    companion object {
        fun createViewHolder(context: Context): FansMessageViewHolder {
            // Children of this RelativeLayout have no position rules except the button, so they
            // all start at the top-left and the horizontal spacing comes from padding: the 45dp
            // avatar plus a 10dp gap gives the text column its 55dp left padding, and the 59dp
            // button plus a 2dp gap gives its 61dp right padding.
            return context.relativeLayout {
                topPadding = dip(18)
                bottomPadding = dip(15)
                horizontalPadding = dip(16)
                backgroundColorResource = R.color.color_D8_transparent

                relativeLayout {
                    imageView {
                        id = R.id.message_list_avatar
                    }.lparams(matchParent, matchParent)
                    //名人
                    imageView {
                        // The badge starts hidden with a placeholder image; bindViewHolder decides
                        // its image and visibility.
                        imageResource = R.mipmap.icon_vip_1
                        id = R.id.user_vip
                        visibility = View.GONE
                    }.lparams(width = dip(12), height = dip(12)) {
                        alignParentBottom()
                        alignParentRight()
                    }
                }.lparams(width = dip(45), height = dip(45))

                verticalLayout {
                    leftPadding = dip(55)
                    rightPadding = dip(61)

                    linearLayout {
                        textView {
                            id = R.id.message_list_nickname
                            textSize = 13f
                            textColorResource = R.color.white
                            setSingleLine(true)
                            // Capping the nickname at 120dp with an end ellipsis keeps the action
                            // text visible after long names.
                            maxWidth = dip(120)
                            ellipsize = TextUtils.TruncateAt.END
                        }.lparams(wrapContent, wrapContent)

                        textView {
                            id = R.id.message_list_action
                            textSize = 13f
                            textColorResource = R.color.color_BFBFC5
                            setSingleLine(true)
                        }.lparams(wrapContent, wrapContent)
                    }

                    textView {
                        id = R.id.message_list_time
                        textSize = 12f
                        textColorResource = R.color.color_9797A4
                    }.lparams(wrapContent, wrapContent) { topMargin = dip(6) }
                }.lparams(matchParent, wrapContent)

                // Starts in the followed style; bindViewHolder replaces text, colour and
                // background on every bind of a MessageItem with a sender.
                button {
                    id = R.id.message_list_follow
                    // Zero padding lets the label fit inside the fixed 32dp height.
                    setPadding(0, 0, 0, 0)
                    textColorResource = R.color.color_BDBDCA
                    setBackgroundResource(R.drawable.background_color434358_round3)
                    setText(R.string.follow_already)
                }.lparams(width = dip(59), height = dip(32)) {
                    alignParentRight()
                }
            }.let { FansMessageViewHolder(it) }
        }
    }
}
