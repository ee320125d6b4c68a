/*
 * Binds one system-message row from a MessageItem: an avatar with an official tag, a title, a
 * comment, a time, and a cover image or action button on the right. createViewHolder builds the
 * view tree in code, and the lazy fields look those views up later by the same ids, so the two
 * must stay in step. bindViewHolder parses the item's link and uses its authority to choose the
 * title style and what sits on the right. It also turns @[id:name] and #[id:name] markers into
 * clickable text that opens a user or challenge screen.
 */
package com.draralio.ace.main.message.messageList

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.draralio.ace.R
import com.draralio.ace.base.BaseViewHolder
import com.draralio.ace.challenge.ChallengeActivity
import com.draralio.ace.main.message.MessageCategory
import com.draralio.ace.main.mine.mineActivity.MineActivity
import com.draralio.ace.utils.ArgumentKey
import com.draralio.ace.utils.UserTextClick
import com.draralio.common.utils.timeToStringAgo
import com.draralio.net.cancelLoad
import com.draralio.net.loadUrlCircle
import com.draralio.net.loadUrlRound
import com.draralio.net.entity.MessageItem

import java.util.regex.Pattern

import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.button
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

class SystemMessageViewHolder(itemView: View) : BaseViewHolder(itemView) {

    /**
     * Each lookup runs once, on first access; the !! throws if the layout built below lacks the
     * id.
     */
    private val nickname: TextView by lazy { itemView.findViewById<TextView>(R.id.message_list_nickname)!! }
    internal val comment: TextView by lazy { itemView.findViewById<TextView>(R.id.message_list_comment)!! }
    private val textContainer: LinearLayout by lazy { itemView.findViewById<LinearLayout>(R.id.message_list_text_container)!! }
    private val avatar: ImageView by lazy { itemView.findViewById<ImageView>(R.id.message_list_avatar)!! }
    private val cover: ImageView by lazy { itemView.findViewById<ImageView>(R.id.message_list_cover)!! }
    private val time: TextView by lazy { itemView.findViewById<TextView>(R.id.message_list_time)!! }
    private val tag: ImageView by lazy { itemView.findViewById<ImageView>(R.id.message_fragment_item_tag)!! }
    private val joinLook: Button by lazy { itemView.findViewById<Button>(R.id.message_list_join_look)!! }

    /**
     * Routes the action button's clicks to the listener held by the base class, so the button's
     * handling lives outside this holder.
     */
    override fun proxyClick() {
        joinLook.setOnClickListener(onClickListener)
    }

    /**
     * Only MessageItem data is bound; any other type leaves the row exactly as it was.
     */
    override fun bindViewHolder(position: Int, data: Any, dataList: Any) {
        super.bindViewHolder(position, data, dataList)
        if (data is MessageItem) {
            // Parsed once up front so the title styling and the right-side branch both use the
            // same authority.
            val uri = Uri.parse(data.link)
            with(data) {
                // With a null sender the avatar falls back to the default image and the tag is
                // hidden.
                if (uri.authority == MessageCategory.CHALLENGE.value) {
                    // A challenge row shows its title as "#title" in the accent colour; every
                    // other row uses plain white text.
                    nickname.text = "#" + title
                    nickname.textColorResource = R.color.colorAccent
                } else {
                    nickname.text = title.toString()
                    nickname.textColorResource = R.color.white
                }
                sender?.let { sender ->
                    sender.avatarUrls?.apply {
                        // An empty avatar list shows the default avatar.
                        if (isNotEmpty()) avatar.loadUrlCircle(first(), false, R.mipmap.icon_avatar_defult)
                        else avatar.imageResource = R.mipmap.icon_avatar_defult
                    }
                    // Official senders show the small tag at the avatar's lower-right corner.
                    tag.visibility = if (sender.isOfficial) View.VISIBLE else View.GONE
                } ?: run {
                    avatar.imageResource = R.mipmap.icon_avatar_defult
                    tag.visibility = View.GONE
                }

                text.apply {
                    // An empty text still sets the comment, so nothing from an earlier bind stays
                    // on screen.
                    if (isEmpty()) comment.text = ""
                    else {
                        // The highlight colour has zero alpha, so tapping a link shows no
                        // highlight box.
                        comment.highlightColor = Color.parseColor("#00ffffff")
                        // Without this movement method the clickable spans would receive no taps.
                        comment.movementMethod = LinkMovementMethod.getInstance()
                        // @[id:name] mentions a user, #[id:name] a challenge
                        val pattern = Pattern.compile("(@|#)\\[([^:]+)\\:([^\\]]+)\\]")

                        // Example: "hi @[42:Ann] see #[7:Run]" becomes "hi @Ann see #Run". A user
                        // span covers 3..7 with id 42, and a challenge span covers 12..16 with id
                        // 7.
                        val matcher = pattern.matcher(this)
                        var done = 0
                        val spannableStringBuilder = SpannableStringBuilder()
                        while (matcher.find()) {
                            // Copies the plain text between the previous match and this one before
                            // the marker's replacement is added.
                            spannableStringBuilder.append(this.subSequence(done, matcher.start()))
                            var start = spannableStringBuilder.length
                            if (start < 0) start = 0
                            // The sigil is kept in the output, and type is 0 for a user mention
                            // and 1 for a challenge; both the span and onClick use it.
                            val type = if (matcher.group().startsWith("@")) {
                                spannableStringBuilder.append("@"); 0
                            } else {
                                spannableStringBuilder.append("#"); 1
                            }
                            // Group 3 is the display name and group 2 is the id, so only the name
                            // is shown while the id goes into the span.
                            spannableStringBuilder.append(matcher.group(3))
                            val mentionId = matcher.group(2)
                            spannableStringBuilder.setSpan(
                                    object : UserTextClick(mentionId, type) {
                                        override fun onClick(widget: View) {
                                            when (type) {
                                                // The id is passed as the string taken from the
                                                // marker, under the user or challenge key that the
                                                // target screen reads.
                                                0 -> comment.context.startActivity<MineActivity>(ArgumentKey.USER_ID.value to mentionId)
                                                1 -> comment.context.startActivity<ChallengeActivity>(ArgumentKey.CHALLENGE_ID.value to mentionId)
                                            }
                                        }
                                    },
                                    start, spannableStringBuilder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                            // Moves past the marker, so the next copy starts right after the
                            // closing bracket.
                            done = matcher.end()
                        }
                        // Appends any text after the last marker; a text with no markers is copied
                        // whole here.
                        if (done < this.length) {
                            spannableStringBuilder.append(this.subSequence(done, this.length))
                        }
                        comment.text = spannableStringBuilder
                    }
                }
                // Web links always show a "look" button and no cover, whatever the authority. The
                // 62dp right padding keeps the text clear of the 59dp button.
                if (link.startsWith("http")) {
                    (comment.parent as? ViewGroup)?.apply {
                        rightPadding = comment.context.dip(62)
                    }
                    joinLook.visibility = View.VISIBLE
                    this@SystemMessageViewHolder.cover.visibility = View.GONE
                    joinLook.textResource = R.string.look
                } else {
                    // Every branch sets the button's visibility, the cover's visibility and the
                    // text padding, so the row never depends on what an earlier bind left behind.
                    when (uri.authority) {
                        MessageCategory.VIDEO.value -> {
                            textContainer.rightPadding = comment.context.dip(62)
                            joinLook.visibility = View.GONE
                            this@SystemMessageViewHolder.cover.visibility = View.VISIBLE
                            // Inside with(data), the bare name cover refers to the message's cover
                            // list, so the image view is reached through the qualified this.
                            cover?.apply {
                                // Loads the first cover with a resize query that asks for a
                                // smaller image; with no cover, any pending load is cancelled.
                                if (isNotEmpty()) this@SystemMessageViewHolder.cover.loadUrlRound(first() + "?x-oss-process=image/resize,h_100", 3)
                                else this@SystemMessageViewHolder.cover.cancelLoad()
                            }
                        }
                        MessageCategory.CHALLENGE.value -> {
                            textContainer.rightPadding = comment.context.dip(62)
                            joinLook.visibility = View.VISIBLE
                            this@SystemMessageViewHolder.cover.visibility = View.GONE
                            // Challenge links show the button labelled "join", and user links show
                            // it labelled "look".
                            joinLook.textResource = R.string.join
                        }
                        MessageCategory.USER.value -> {
                            textContainer.rightPadding = comment.context.dip(62)
                            joinLook.visibility = View.VISIBLE
                            this@SystemMessageViewHolder.cover.visibility = View.GONE
                            joinLook.textResource = R.string.look
                        }
                        else -> {
                            joinLook.visibility = View.GONE
                            this@SystemMessageViewHolder.cover.visibility = View.GONE
                            // With nothing on the right, the text takes nearly the full width
                            // behind a 15dp padding instead of 62dp.
                            textContainer.rightPadding = comment.context.dip(15)
                        }
                    }
                }
                // The creation time is shown relative to now rather than as a date.
                time.text = createTime.timeToStringAgo()
            }
        }
    }

    companion object {
        /**
         * Builds the row in code; each id set here must match one looked up by the lazy fields
         * above.
         */
        fun createViewHolder(context: Context) = context.relativeLayout {
            horizontalPadding = dip(16)
            topPadding = dip(18)
            bottomPadding = dip(15)
            backgroundColorResource = R.color.color_D8_transparent
            // The avatar container is 45x51 while the avatar is 45x45. The 12dp-tall tag, pinned
            // bottom-right, therefore sits 6dp below the avatar's lower edge.
            relativeLayout {
                id = R.id.message_fragment_item_tag_container
                imageView {
                    id = R.id.message_list_avatar
                    imageResource = R.mipmap.icon_launcher_round
                }.lparams(dip(45), dip(45)) {

                }
                imageView {
                    id = R.id.message_fragment_item_tag
                    imageResource = R.mipmap.icon_message_tag
                }.lparams(dip(23), dip(12)) {
                    addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                    addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                }
            }.lparams(dip(45), dip(51)) {

            }
            // A left padding of 55 is the 45dp avatar plus a 10dp gap; the default right padding
            // of 62 reserves room for the right-side view until binding changes it.
            verticalLayout {
                leftPadding = dip(55)
                rightPadding = dip(62)
                id = R.id.message_list_text_container
                textView {
                    id = R.id.message_list_nickname
                    textSize = 13f
                    textColor = Color.WHITE
                    singleLine = true
                    ellipsize = TextUtils.TruncateAt.END
                }.lparams(matchParent, matchParent)
                textView {
                    id = R.id.message_list_comment
                    textSize = 13f
                    textColorResource = R.color.color_BFBFC5
                }.lparams(wrapContent, wrapContent) { topMargin = dip(5) }
                textView {
                    id = R.id.message_list_time
                    textSize = 12f
                    textColorResource = R.color.color_9797A4
                }.lparams(wrapContent, wrapContent) { topMargin = dip(5) }
            }.lparams(matchParent, wrapContent) {

            }
            // A 60dp cover pinned to the right edge, which bind shows only for video rows.
            imageView {
                id = R.id.message_list_cover
                scaleType = ImageView.ScaleType.CENTER_CROP
            }.lparams(dip(60), dip(60)) {
                addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            }
            // The action button is hidden until bind finds a link that needs it; its zero padding
            // keeps the label inside the 59x32 size.
            button {
                id = R.id.message_list_join_look
                setPadding(0, 0, 0, 0)
                textColorResource = R.color.white
                backgroundResource = R.drawable.background_coloraccent_round3
                visibility = View.GONE
            }.lparams(dip(59), dip(32)) {
                addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            }
        }.let {
            // Wraps the finished layout so the caller gets a ready holder whose fields resolve
            // against this tree.
            SystemMessageViewHolder(it)
        }
    }
}
