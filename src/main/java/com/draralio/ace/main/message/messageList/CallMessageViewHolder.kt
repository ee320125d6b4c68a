/*
 * Builds one row of a mention list in code with Anko and fills it from a MessageItem.
 * createViewHolder lays out a 45 dp avatar with a VIP badge, a column of nickname, action, comment
 * and time text, and a 60 dp cover image, giving each view an id. The lazy fields look the views
 * up by those ids, so the ids in the layout and in the fields must match. bindViewHolder resets or
 * overwrites the views on each bind because rows are recycled, and it turns @[id:name] and
 * #[id:name] tokens in the message text into tappable spans that open a user or challenge screen.
 * proxyClick connects the avatar to the holder's shared click listener.
 */
package com.draralio.ace.main.message.messageList

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.draralio.ace.R
import com.draralio.ace.base.BaseViewHolder
import com.draralio.ace.challenge.ChallengeActivity
import com.draralio.ace.main.mine.mineActivity.MineActivity
import com.draralio.ace.utils.ArgumentKey
import com.draralio.ace.utils.UserTextClick
import com.draralio.common.utils.timeToStringAgo
import com.draralio.net.entity.MessageItem
import com.draralio.net.loadUrlCircle
import com.draralio.net.loadUrlRound
import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.dip
import org.jetbrains.anko.find
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent
import java.util.regex.Pattern

class CallMessageViewHolder(itemView: View) : BaseViewHolder(itemView) {
    /**
     * Each view is looked up on first access, after createViewHolder has built itemView with the
     * matching ids.
     */
    private val nickname by lazy { itemView.find<TextView>(R.id.message_list_nickname) }
    private val action by lazy { itemView.find<TextView>(R.id.message_list_action) }
    /**
     * Internal rather than private; the clickable spans built in bindViewHolder start activities
     * from this view's context.
     */
    internal val comment by lazy { itemView.find<TextView>(R.id.message_list_comment) }
    private val avatar by lazy { itemView.find<ImageView>(R.id.message_list_avatar) }
    private val cover by lazy { itemView.find<ImageView>(R.id.message_list_cover) }
    private val time by lazy { itemView.find<TextView>(R.id.message_list_time) }
    private val vipImage by lazy { itemView.find<ImageView>(R.id.user_vip) }

    companion object {
        @SuppressLint("SetTextI18n")
        fun createViewHolder(context: Context): CallMessageViewHolder {
            // The root is a RelativeLayout, so the avatar, text column and cover overlap, and the
            // column's padding keeps its text clear of the two images.
            val view = context.relativeLayout {
                horizontalPadding = dip(16)
                topPadding = dip(18)
                bottomPadding = dip(15)
                backgroundColorResource = R.color.color_D8_transparent
                //头像
                relativeLayout {
                    imageView {
                        id = R.id.message_list_avatar
                    }.lparams(width = matchParent, height = matchParent)
                    // The badge starts hidden and sits in the bottom-right corner of the avatar
                    // box; bindViewHolder decides whether to show it from the sender's labelLevel.
                    imageView {
                        imageResource = R.mipmap.icon_vip_1
                        id = R.id.user_vip
                        visibility = View.GONE
                    }.lparams(width = dip(12), height = dip(12)) {
                        addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                        addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                    }
                }.lparams(width = dip(45), height = dip(45))
                //内容
                verticalLayout {
                    // 55 dp of left padding leaves a 10 dp gap after the 45 dp avatar, and 62 dp
                    // of right padding leaves 2 dp before the 60 dp cover.
                    leftPadding = dip(55)
                    rightPadding = dip(62)
                    linearLayout {
                        textView {
                            id = R.id.message_list_nickname
                            textSize = 13f
                            textColorResource = R.color.white
                            singleLine = true
                            // The width cap and end ellipsis stop a long nickname from pushing the
                            // action text off the row.
                            maxWidth = dip(120)
                            ellipsize = TextUtils.TruncateAt.END
                        }.lparams()
                        textView {
                            id = R.id.message_list_action
                            textSize = 13f
                            textColorResource = R.color.color_BFBFC5
                            singleLine = true
                        }.lparams()
                    }
                    textView {
                        id = R.id.message_list_comment
                        textSize = 13f
                        textColor = Color.WHITE
                    }.lparams(width = wrapContent, height = wrapContent) {
                        topMargin = dip(5)
                    }
                    textView {
                        id = R.id.message_list_time
                        textSize = 12f
                        textColorResource = R.color.color_9797A4
                    }.lparams(width = wrapContent, height = wrapContent) {
                        topMargin = dip(5)
                    }
                }.lparams(width = matchParent, height = wrapContent)
                //封面
                imageView {
                    id = R.id.message_list_cover
                    scaleType = ImageView.ScaleType.CENTER_CROP
                }.lparams(width = dip(60), height = dip(60)) {
                    addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                }
            }
            return CallMessageViewHolder(view)
        }
    }

    @SuppressLint("SetTextI18n")
    override fun bindViewHolder(position: Int, data: Any, dataList: Any) {
        super.bindViewHolder(position, data, dataList)
        // Data of any other type leaves the row as it was.
        if (data is MessageItem) {
            data.sender?.let { user ->
                nickname.text = user.nickName
                action.text = " 提到了你"
                // The default avatar is set first so a recycled row never keeps the previous
                // sender's picture when the URL list is missing or empty; only the first URL is
                // loaded.
                avatar.setImageResource(R.mipmap.icon_avatar_defult)
                user.avatarUrls?.run {
                    if (isNotEmpty()) {
                        avatar.loadUrlCircle(first(), false, R.mipmap.icon_avatar_defult)
                    }
                }
                // Levels 1 to 4 each select their own badge icon and 0 hides the badge.
                when (user.awardInfo.labelLevel) {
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
            // With no sender, the sender fields are cleared so that stale values from a recycled
            // row do not show.
            if (data.sender == null) {
                nickname.text = ""
                action.text = ""
                avatar.setImageResource(R.mipmap.icon_avatar_defult)
                vipImage.visibility = View.GONE
            }
            time.text = data.createTime.timeToStringAgo()
            comment.run {
                val str = data.text
                // Empty text is set as is, and no parsing or span setup is done.
                if (str.isEmpty()) {
                    this.text = str
                } else {
                    // A ClickableSpan only receives taps when a LinkMovementMethod is installed.
                    this.highlightColor = Color.parseColor("#00ffffff") // 点击链接时不显示高亮背景
                    this.movementMethod = LinkMovementMethod.getInstance()
                    // @[id:名字] 或 #[id:名字]
                    val pattern = Pattern.compile("(@|#)\\[([^:]+)\\:([^\\]]+)\\]")
                    val matcher = pattern.matcher(str)
                    val spannableStringBuilder = SpannableStringBuilder()
                    // endCount is the index in the source string just past the previous match; the
                    // plain text between matches is copied unchanged.
                    var endCount = 0
                    while (matcher.find()) {
                        spannableStringBuilder.append(str.subSequence(endCount, matcher.start()))
                        // The builder length before the marker is appended, so the span covers the
                        // marker and the name.
                        val startCount = spannableStringBuilder.length.let { if (it < 0) 0 else it }
                        // Type 0 means a user and type 1 means a challenge; it picks both the
                        // displayed marker and the screen opened on tap.
                        val type = if (matcher.group().startsWith("@")) {
                            spannableStringBuilder.append("@")
                            0
                        } else {
                            spannableStringBuilder.append("#")
                            1
                        }
                        spannableStringBuilder.append(matcher.group(3))
                        val id = matcher.group(2)
                        endCount = matcher.end()
                        // Each span captures its own id and type. SPAN_EXCLUSIVE_EXCLUSIVE keeps
                        // text inserted at either edge out of the link.
                        spannableStringBuilder.setSpan(object : UserTextClick(id, type) {
                            override fun onClick(widget: View) {
                                when (type) {
                                    0 -> comment.context.startActivity<MineActivity>(ArgumentKey.USER_ID.value to id)
                                    1 -> comment.context.startActivity<ChallengeActivity>(ArgumentKey.CHALLENGE_ID.value to id)
                                }
                            }
                        }, startCount, spannableStringBuilder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                    // Copies the text after the last match; when nothing matched, endCount is
                    // still 0 and the whole string is copied.
                    if (endCount < str.length) {
                        spannableStringBuilder.append(str.subSequence(endCount, str.length))
                    }
                    text = spannableStringBuilder
                }
            }
            // The cover is cleared first so a recycled row shows no stale image when this item has
            // no cover. Only the first cover URL is loaded, with a resize query asking the image
            // service for a height of 100.
            cover.setImageDrawable(null)
            data.cover?.run {
                if (isNotEmpty()) {
                    cover.loadUrlRound("${first()}?x-oss-process=image/resize,h_100", 3)
                }
            }
        }
    }

    /**
     * Only the avatar forwards taps to the onClickListener from BaseViewHolder; the other views in
     * the row do not.
     */
    override fun proxyClick() {
        avatar.setOnClickListener(onClickListener)
    }
}
