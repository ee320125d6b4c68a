/*
 * Builds and fills one list row for a comment notification: sender nickname, action text, avatar
 * with a level badge, relative time, comment body and a cover thumbnail. createViewHolder builds
 * the view tree in code with Anko and gives each view the id that the lazy fields later look up,
 * so holders must come from that factory. bindViewHolder rewrites every view on each bind and
 * clears sender views when there is no sender, so recycled rows keep no stale data. Comment text
 * is scanned for @ and # tokens, which become clickable spans that open a user or challenge
 * screen. proxyClick hands the base class click listener to the avatar.
 */
package com.draralio.ace.main.message.messageList

import android.content.Context
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.draralio.ace.R
import com.draralio.ace.base.BaseViewHolder
import com.draralio.ace.challenge.ChallengeActivity
import com.draralio.ace.main.mine.mineActivity.MineActivity
import com.draralio.ace.utils.ArgumentKey
import com.draralio.ace.utils.UserTextClick
import com.draralio.common.utils.timeToStringAgo
import com.draralio.net.loadUrlCircle
import com.draralio.net.loadUrlRound
import com.draralio.net.entity.MessageItem

import java.util.regex.Pattern

import org.jetbrains.anko.alignParentBottom
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.dip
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

class CommentMessageViewHolder(itemView: View) : BaseViewHolder(itemView) {

    /**
     * Each view is found on first access by the id set in createViewHolder; the !! throws if the
     * row lacks that id.
     */
    private val nickname: TextView by lazy { itemView.findViewById<TextView>(R.id.message_list_nickname)!! }
    private val action: TextView by lazy { itemView.findViewById<TextView>(R.id.message_list_action)!! }
    /**
     * Being internal, this view can also be reached by other code in the same module.
     */
    internal val comment: TextView by lazy { itemView.findViewById<TextView>(R.id.message_list_comment)!! }
    private val avatar: ImageView by lazy { itemView.findViewById<ImageView>(R.id.message_list_avatar)!! }
    private val cover: ImageView by lazy { itemView.findViewById<ImageView>(R.id.message_list_cover)!! }
    private val time: TextView by lazy { itemView.findViewById<TextView>(R.id.message_list_time)!! }
    private val vipImage: ImageView by lazy { itemView.findViewById<ImageView>(R.id.user_vip)!! }


    /**
     * Only a MessageItem is bound; any other data leaves the views as they were.
     */
    override fun bindViewHolder(position: Int, data: Any, dataList: Any) {
        super.bindViewHolder(position, data, dataList)

        if (data is MessageItem) {
            // A null sender clears the nickname, action text and badge and shows the default avatar.
            data.sender?.let {
                nickname.text = it.nickName
                action.text = " 评论了你的作品"

                val urls = it.avatarUrls
                // The first avatar URL is loaded as a circle, with the default mipmap as its
                // fallback; a null or empty list shows the default image directly.
                if (!urls.isNullOrEmpty()) avatar.loadUrlCircle(urls.first(), false, R.mipmap.icon_avatar_defult)
                else avatar.imageResource = R.mipmap.icon_avatar_defult

                // Level 0 hides the badge and levels 1 to 4 show the matching icon.
                when(it.awardInfo.labelLevel) {
                    0 -> {
                        vipImage.visibility = View.GONE
                    }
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
                avatar.imageResource = R.mipmap.icon_avatar_defult
                vipImage.visibility = View.GONE
            }
            // createTime is turned into relative "ago" text by the shared helper.
            time.text = data.createTime.timeToStringAgo()

            val text = data.text
            // An empty body is set as is and no span building is done.
            if (text.isEmpty()) {
                comment.text = text
            } else {
                // The fully transparent highlight colour (alpha 00) keeps a tapped link from
                // flashing. LinkMovementMethod is what passes taps on to the click spans added
                // below.
                comment.highlightColor = Color.parseColor("#00ffffff")
                comment.movementMethod = LinkMovementMethod.getInstance()
                // "@[id:name]" links to a user, "#[id:name]" links to a challenge
                val matcher = Pattern.compile("(@|#)\\[([^:]+)\\:([^\\]]+)\\]").matcher(text)
                val builder = SpannableStringBuilder()
                var i = 0
                // For each match, the plain text since the last match is copied first. Then the
                // sign and the name from group 3 are written, and only that part gets the span.
                // For example, "hi @[42:Tom]!" gives "hi ", then "@Tom" spanned over 3 to 7 with
                // id 42, and "!" is added after the loop.
                while (matcher.find()) {
                    builder.append(text.subSequence(i, matcher.start()))
                    val start = builder.length.coerceAtLeast(0)
                    val linkType: Int
                    // The sign picks the link type: 0 for @ and 1 for #.
                    if (matcher.group().startsWith("@")) {
                        builder.append("@")
                        linkType = 0
                    } else {
                        builder.append("#")
                        linkType = 1
                    }
                    builder.append(matcher.group(3))
                    // The span keeps the id from group 2 and the link type, which onClick reads
                    // back as id and type.
                    builder.setSpan(object : UserTextClick(matcher.group(2), linkType) {
                        override fun onClick(widget: View) {
                            when (type) {
                                // Type 0 opens MineActivity with the user id, and type 1 opens
                                // ChallengeActivity with the challenge id. Both use the id taken
                                // from group 2.
                                0 -> comment.context.startActivity<MineActivity>(ArgumentKey.USER_ID.value to id)
                                1 -> comment.context.startActivity<ChallengeActivity>(ArgumentKey.CHALLENGE_ID.value to id)
                            }
                        }
                    }, start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    // i marks where the last match ended, so the next gap and the final tail start
                    // there.
                    i = matcher.end()
                }
                // With no matches, i stays 0 and the whole text is copied with no spans.
                if (i < text.length) {
                    builder.append(text.subSequence(i, text.length))
                }
                comment.text = builder
            }

            // Only the first cover URL is used, with a resize query appended and 3 passed as the
            // round corner value. With no cover the image is cleared so a reused row shows no old
            // picture.
            if (!data.cover.isNullOrEmpty()) {
                cover.loadUrlRound(data.cover!!.first() + "?x-oss-process=image/resize,h_100", 3)
            } else {
                cover.setImageDrawable(null)
            }
        }
    }

    override fun proxyClick() {
        // Only the avatar gets the base class listener; the rest of the row has no click set here.
        avatar.setOnClickListener(onClickListener)
    }

    companion object {
        /**
         * The padded root RelativeLayout holds three children that are placed by padding and
         * alignment, not by layout rules between them.
         */
        fun createViewHolder(context: Context): CommentMessageViewHolder = CommentMessageViewHolder(context.relativeLayout {
                horizontalPadding = dip(16)
                topPadding = dip(18)
                bottomPadding = dip(15)

                backgroundColorResource = R.color.color_D8_transparent

                // A 45dp square holds the avatar; the 12dp badge sits at its bottom right corner
                // and stays hidden until a labelLevel of 1 to 4 shows it.
                relativeLayout {
                    imageView {
                        id = R.id.message_list_avatar
                    }.lparams(width = matchParent, height = matchParent)

                    // vip等级标识
                    imageView {
                        imageResource = R.mipmap.icon_vip_1
                        id = R.id.user_vip
                        visibility = View.GONE
                    }.lparams(width = dip(12), height = dip(12)) {
                        alignParentBottom()
                        alignParentRight()
                    }

                }.lparams(width = dip(45), height = dip(45))

                // RelativeLayout children with no rules start at the top left, so padding keeps
                // this text column clear of the others. The 55dp on the left is the 45dp avatar
                // plus a 10dp gap, and the 62dp on the right leaves room for the 60dp cover.
                verticalLayout {
                    leftPadding = dip(55)
                    rightPadding = dip(62)

                    linearLayout {
                        textView {
                            id = R.id.message_list_nickname
                            textSize = 13f
                            textColorResource = R.color.white
                            singleLine = true
                            // The nickname is capped at 120dp and ellipsized so the action text
                            // beside it still fits on the same line.
                            maxWidth = dip(120)
                            ellipsize = TextUtils.TruncateAt.END
                        }.lparams(width = wrapContent, height = wrapContent)

                        textView {
                            id = R.id.message_list_action
                            textSize = 13f
                            textColorResource = R.color.color_BFBFC5
                            singleLine = true
                        }.lparams(width = wrapContent, height = wrapContent)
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

                // The cover is cropped to fill a 60dp square at the right edge, which matches the
                // column's 62dp right padding.
                imageView {
                    id = R.id.message_list_cover
                    scaleType = ImageView.ScaleType.CENTER_CROP
                }.lparams(width = dip(60), height = dip(60)) {
                    alignParentRight()
                }

        })
    }
}
