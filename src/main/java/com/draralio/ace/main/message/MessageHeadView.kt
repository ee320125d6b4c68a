/*
 * Builds a header strip of three equal-width tappable columns for likes, comments and fans, each
 * with an icon, a small badge count over the icon's top-right corner and a label beneath it. The
 * whole view tree is built once in init with the Anko DSL, and the badge and label views are kept
 * in lateinit fields so that setCount and the clear methods can update them later. A tap on any
 * column calls clickView with that column's vertical layout, whose id tells the caller which
 * column was tapped. setCount shows or hides each badge from the new-item counts and rewrites the
 * labels with totals, while each clear method hides a single badge.
 */
package com.draralio.ace.main.message

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.draralio.ace.R
import com.draralio.common.utils.toRoundString
import com.draralio.net.entity.MessageCountEntity
import com.draralio.widget.CountView
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.sdk25.coroutines.onClick

class MessageHeadView(context: Context) : LinearLayout(context) {

    /**
     * Nullable callback, so taps do nothing until a caller sets it. The view passed in is the
     * whole column, carrying one of the ids message_fragment_head_like,
     * message_fragment_head_comment or message_fragment_head_fans.
     */
    var clickView: ((View) -> Unit)? = null
    /**
     * All six badge and label fields are assigned inside init, so they are set before any public
     * method can run.
     */
    private lateinit var likeCount: CountView
    private lateinit var likeTotal: TextView
    private lateinit var commentCount: CountView
    private lateinit var commentTotal: TextView
    private lateinit var fansCount: CountView
    private lateinit var fansTotal: TextView

    init {
        layoutParams = ViewGroup.LayoutParams(matchParent, wrapContent)
        gravity = Gravity.CENTER_HORIZONTAL
        bottomPadding = dip(11)
        linearLayout {
            backgroundColorResource = R.color.color_D8_transparent
            // The coloured row has a fixed height of 135dp, and the outer layout's 11dp bottom
            // padding sits beneath it.
            layoutParams = LinearLayout.LayoutParams(matchParent, dip(135))
            gravity = Gravity.CENTER
            verticalLayout {
                gravity = Gravity.CENTER
                id = R.id.message_fragment_head_like
                relativeLayout {
                    imageView {
                        imageResource = R.mipmap.icon_message_like
                    }.lparams(dip(45), dip(45)) {
                        // The 8dp left and right margins around the 45dp icon add up to 61dp, the
                        // width given to the enclosing relative layout. A badge aligned to that
                        // parent's right edge therefore overlaps the icon's top-right corner, and
                        // the 8dp top margin lets the badge sit above the icon's top edge.
                        topMargin = dip(8)
                        leftMargin = dip(8)
                        rightMargin = dip(8)
                        addRule(RelativeLayout.CENTER_HORIZONTAL)
                    }
                    // The badge is built outside the DSL and starts hidden, so nothing shows until
                    // setCount reports a positive count.
                    likeCount = CountView(context).apply {
                        visibility = View.GONE
                        textView.textSize = 13f
                    }
                    addView(likeCount)
                    // The badge is 20dp tall and wraps its text width, pinned to the right side of
                    // the 61dp container.
                    likeCount.lparams(wrapContent, dip(20)) {
                        addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                    }
                }.lparams(dip(61), wrapContent)
                likeTotal = textView {
                    textColor = Color.WHITE
                    textSize = 14f
                    textResource = R.string.like
                }.lparams(wrapContent, wrapContent) {
                    topMargin = dip(8)
                }
                // Passes the column layout rather than the icon or label, so the callback always
                // receives the view that carries the column's id.
                onClick { clickView?.invoke(this@verticalLayout) }
            }.lparams(width = 0, height = wrapContent, weight = 1f)
            // Same structure as the like column, with the comment icon and id.
            verticalLayout {
                gravity = Gravity.CENTER
                id = R.id.message_fragment_head_comment
                relativeLayout {
                    imageView {
                        imageResource = R.mipmap.icon_message_comment
                    }.lparams(dip(45), dip(45)) {
                        topMargin = dip(8)
                        leftMargin = dip(8)
                        rightMargin = dip(8)
                        addRule(RelativeLayout.CENTER_HORIZONTAL)
                    }
                    commentCount = CountView(context).apply {
                        visibility = View.GONE
                        textView.textSize = 13f
                    }
                    addView(commentCount)
                    commentCount.lparams(wrapContent, dip(20)) {
                        addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                    }
                }.lparams(dip(61), wrapContent)
                commentTotal = textView {
                    textColor = Color.WHITE
                    textSize = 14f
                    textResource = R.string.comment
                }.lparams(wrapContent, wrapContent) {
                    topMargin = dip(8)
                }
                onClick { clickView?.invoke(this@verticalLayout) }
            }.lparams(width = 0, height = wrapContent, weight = 1f)

            // Same structure again, for fans.
            verticalLayout {
                gravity = Gravity.CENTER
                id = R.id.message_fragment_head_fans
                relativeLayout {
                    imageView {
                        imageResource = R.mipmap.icon_message_fans
                    }.lparams(dip(45), dip(45)) {
                        topMargin = dip(8)
                        leftMargin = dip(8)
                        rightMargin = dip(8)
                        addRule(RelativeLayout.CENTER_HORIZONTAL)
                    }
                    fansCount = CountView(context).apply {
                        visibility = View.GONE
                        textView.textSize = 13f
                    }
                    addView(fansCount)
                    fansCount.lparams(wrapContent, dip(20)) {
                        addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                    }
                }.lparams(dip(61), wrapContent)
                fansTotal = textView {
                    textColor = Color.WHITE
                    textSize = 14f
                    textResource = R.string.fans
                }.lparams(wrapContent, wrapContent) {
                    topMargin = dip(8)
                }
                onClick { clickView?.invoke(this@verticalLayout) }
            }.lparams(width = 0, height = wrapContent, weight = 1f)
        }
    }

    /**
     * Each of the three counts is handled on its own. A positive new count shows the badge with a
     * capped value and rewrites the label with the total. For example, videoLikeNum 150 with
     * videoLikeTotal 0 gives the badge "99+" and the label "赞". A count of zero or less only hides
     * the badge and leaves the label as it was.
     */
    fun setCount(data: MessageCountEntity.Data) {
        data.let {
            if (it.videoLikeNum > 0) {
                likeCount.visibility = View.VISIBLE
                likeCount.text = roundTo100(it.videoLikeNum)
                likeTotal.text = if (it.videoLikeTotal > 0) "赞 ${it.videoLikeTotal.toRoundString()}" else "赞"
            } else {
                // The label is not reset here, so a total set by an earlier call stays visible.
                likeCount.visibility = View.GONE
            }
            if (it.videoCommentNum > 0) {
                commentCount.visibility = View.VISIBLE
                commentCount.text = roundTo100(it.videoCommentNum)
                commentTotal.text = if (it.videoCommentTotal > 0) "评论 ${it.videoCommentTotal.toRoundString()}" else "评论"
            } else {
                commentCount.visibility = View.GONE
            }
            if (it.userFansNum > 0) {
                fansCount.visibility = View.VISIBLE
                fansCount.text = roundTo100(it.userFansNum)
                fansTotal.text = if (it.userFansTotal > 0) "粉丝 ${it.userFansTotal.toRoundString()}" else "粉丝"
            } else {
                fansCount.visibility = View.GONE
            }
        }
    }

    /**
     * Hides only the badge and leaves the label and its total unchanged. A later setCount with a
     * positive count shows the badge again.
     */
    fun clearLike() {
        likeCount.visibility = View.GONE
    }

    fun clearComment() {
        commentCount.visibility = View.GONE
    }

    fun clearFans() {
        fansCount.visibility = View.GONE
    }

    /**
     * Counts below 100 are shown as they are and anything from 100 up becomes "99+", so 99 gives
     * "99" and 100 gives "99+". Callers pass only positive values.
     */
    private fun roundTo100(count: Int): String {
        return if (count < 100) "$count" else "99+"
    }
}
