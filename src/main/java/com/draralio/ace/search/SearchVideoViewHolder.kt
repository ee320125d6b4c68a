/*
 * Shows one video search result as a card. The layout from createItemView gives each view a fixed
 * id, and the holder finds those views by id the first time they are used. bindViewHolder fills in
 * the cover, like count and author. It also builds a description in which mention and topic markup
 * is reduced to its prefix and name, and every occurrence of the holder's keywords is wrapped in a
 * yellow font tag before the text is rendered as HTML. proxyClick adds the avatar and nickname
 * views to the base holder's click listener.
 */
package com.draralio.ace.search

import android.content.Context
import android.graphics.Color
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.draralio.ace.R
import com.draralio.ace.base.BaseViewHolder
import com.draralio.common.utils.toRoundString
import com.draralio.net.cancelLoad
import com.draralio.net.entity.VideoListEntity
import com.draralio.net.loadUrlCircle
import com.draralio.net.loadUrlRound
import java.util.regex.Pattern
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.centerVertical
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.imageView
import org.jetbrains.anko.leftOf
import org.jetbrains.anko.lines
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightOf
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

/**
 * list holds the keywords to highlight; with the default empty list the description is shown
 * without any highlight.
 */
class SearchVideoViewHolder(context: Context, val list: List<String> = arrayListOf()) : BaseViewHolder(context.createItemView()) {

    /**
     * Each lookup casts by an id set in createItemView, so renaming or retyping a view there
     * breaks the cast here.
     */
    private val coverImage by lazy {
        itemView.findViewById(R.id.tag_item_cover) as ImageView
    }
    private val descText by lazy {
        itemView.findViewById(R.id.tag_item_desc) as TextView
    }
    private val avatarImage by lazy {
        itemView.findViewById(R.id.tag_item_avatar) as ImageView
    }
    private val nickname by lazy {
        itemView.findViewById(R.id.tag_item_nickname) as TextView
    }
    private val likeNum by lazy {
        itemView.findViewById(R.id.tag_item_likeNum) as TextView
    }

    override fun bindViewHolder(position: Int, data: Any, dataList: Any) {
        super.bindViewHolder(position, data, dataList)
        if (data is VideoListEntity.Item) {
            coverImage.loadUrlRound(data.cover, 3)
            likeNum.text = data.countInfo.numLike.toRoundString()
            // When user is null, the avatar and nickname are cleared.
            data.user?.let {
                avatarImage.loadUrlCircle(it.avatar, false)
                nickname.text = it.nickName
            }
            if (data.user == null) {
                avatarImage.cancelLoad()
                nickname.text = ""
            }
            var desc = data.videoName.let {
                if (it.isEmpty()) {
                    ""
                } else {
                    it.run {
                        // Mentions and topics are stored as @[id:name] or #[id:name]; keep only the prefix and the name
                        val pattern = Pattern.compile("(@|#)\\[([^:]+)\\:([^\\]]+)\\]")
                        val matcher = pattern.matcher(this)
                        var preIndex = 0
                        var ssb = SpannableStringBuilder()
                        while (matcher.find()) {
                            // Copies the plain text between the end of the previous match and the
                            // start of this one unchanged.
                            ssb.append(subSequence(preIndex, matcher.start()))
                            val s = matcher.group()
                            if (s.startsWith("@")) {
                                ssb.append("@")
                            } else {
                                ssb.append("#")
                            }
                            ssb.append(matcher.group(3))
                            preIndex = matcher.end()
                        }
                        // Appends the text after the last match; when nothing matched, preIndex is
                        // still 0 and the whole name is copied.
                        if (preIndex < length) {
                            ssb.append(subSequence(preIndex, length))
                        }
                        ssb.toString()
                    }
                }
            }

            // Highlight the searched keywords
            val marked = BooleanArray(desc.length)
            for (content in list) {
                // Plain, case-sensitive marking of every occurrence, applied keyword by
                // keyword in list order; each keyword searches only the plain name text.
                if (content.isEmpty()) continue
                var start = desc.indexOf(content)
                while (start >= 0) {
                    for (k in start until start + content.length) marked[k] = true
                    // The next search starts after the match, so overlapping occurrences of the
                    // same keyword are skipped: "aa" in "aaa" marks only positions 0 and 1.
                    start = desc.indexOf(content, start + content.length)
                }
            }
            val html = StringBuilder()
            var from = 0
            // Each pass extends to while the flag equals the flag at from, so the output
            // alternates between plain and marked runs. With "abcd" marked T,T,T,F this gives a
            // font-wrapped "abc" and then a plain "d".
            while (from < desc.length) {
                var to = from
                while (to < desc.length && marked[to] == marked[from]) to++
                val part = TextUtils.htmlEncode(desc.substring(from, to))
                html.append(if (marked[from]) "<font color=\"#FCDB00\">" + part + "</font>" else part)
                from = to
            }
            // An empty name gives an empty string, so the description view is cleared.
            desc = html.toString()
            descText.text = Html.fromHtml(desc)
        }
    }

    override fun proxyClick() {
        // The base wiring runs first, then the avatar and nickname get the same listener.
        super.proxyClick()
        avatarImage.setOnClickListener(onClickListener)
        nickname.setOnClickListener(onClickListener)
    }
}

/**
 * Builds the view tree that the holder's id lookups depend on.
 */
private fun Context.createItemView(): View = verticalLayout {
    bottomPadding = dip(9)
    lparams(wrapContent, wrapContent) {
        leftMargin = dip(5)
        rightMargin = dip(5)
        bottomMargin = dip(10)
    }
    backgroundResource = R.drawable.background_colord8_tra_round3
    imageView {
        id = R.id.tag_item_cover
        scaleType = ImageView.ScaleType.CENTER_CROP
    }.lparams(matchParent, dip(230))
    textView {
        id = R.id.tag_item_desc
        textColor = Color.WHITE
        textSize = 12f
        // Two lines with an end ellipsis cut long descriptions and the highlight spans inside
        // them.
        lines = 2
        horizontalPadding = dip(10)
        ellipsize = TextUtils.TruncateAt.END
    }.lparams(matchParent, wrapContent) {
        topMargin = dip(10)
    }
    relativeLayout {
        gravity = Gravity.CENTER_VERTICAL
        horizontalPadding = dip(10)
        imageView {
            id = R.id.tag_item_avatar
        }.lparams(dip(17), dip(17))
        textView {
            id = R.id.tag_item_nickname
            singleLine = true
            textSize = 11f
            textColor = Color.WHITE
            alpha = 0.8f
            ellipsize = TextUtils.TruncateAt.END
        }.lparams(dip(84), wrapContent) {
            leftMargin = dip(5)
            rightOf(R.id.tag_item_avatar)
        }
        textView {
            id = R.id.tag_item_likeNum
            singleLine = true
            textSize = 12f
            textColor = Color.WHITE
            alpha = 0.8f
            setPadding(0, 0, 0, 0)
            gravity = Gravity.CENTER
        }.lparams(wrapContent, wrapContent) {
            // The like count is pinned to the right; the heart icon is placed left of it by its
            // id, so that id must stay set.
            alignParentRight()
        }
        imageView {
            setImageResource(R.mipmap.heart_white)
        }.lparams(dip(12), dip(12)) {
            leftOf(R.id.tag_item_likeNum)
            rightMargin = dip(5)
            centerVertical()
        }
    }.lparams(matchParent, dip(18)) {
        topMargin = dip(9)
    }
}
