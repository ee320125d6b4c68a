/*
 * Builds a list row in code with Anko and binds challenge items to it. createViewHolder lays out a
 * join button on the right, with a single-line title and a description of up to three lines to its
 * left. The holder then finds those views lazily by the same IDs. bindViewHolder fills in text
 * only for ChallengeListEntity.Item data. proxyClick connects just the join button to the
 * inherited onClickListener.
 */
package com.draralio.ace.challenge.searchChallenge

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import com.draralio.ace.R
import com.draralio.ace.base.BaseViewHolder
import com.draralio.net.entity.ChallengeListEntity
import org.jetbrains.anko.*

class HotChallengeViewHolder constructor(itemView: View) : BaseViewHolder(itemView) {

    companion object {
        fun createViewHolder(context: Context): HotChallengeViewHolder {
            val layout = context.relativeLayout {
                layoutParams = RelativeLayout.LayoutParams(matchParent, wrapContent)
                // The 9dp bottom padding matches the title's 9dp top margin, giving even spacing
                // above and below each row.
                bottomPadding = dip(9)
                backgroundColorResource = R.color.color_D8_transparent

                // The button has a fixed 59x32dp size with its padding zeroed, so the label fits
                // inside the small rounded background.
                button {
                    id = R.id.search_challenge_item_join
                    textResource = R.string.join
                    setPadding(0, 0, 0, 0)
                    textColor = Color.WHITE
                    backgroundResource = R.drawable.background_coloraccent_round3
                }.lparams(dip(59), dip(32)) {
                    addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                    topMargin = dip(12)
                    rightMargin = dip(15)
                }

                textView {
                    id = R.id.search_challenge_item_title
                    textSize = 13f
                    textColor = Color.WHITE
                    singleLine = true
                    ellipsize = TextUtils.TruncateAt.END
                }.lparams(wrapContent, wrapContent) {
                    leftMargin = dip(15)
                    addRule(RelativeLayout.LEFT_OF, R.id.search_challenge_item_join)
                    rightMargin = dip(25)
                    topMargin = dip(9)
                    addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                }

                textView {
                    id = R.id.search_challenge_item_desc
                    textSize = 13f
                    textColor = Color.WHITE
                    maxLines = 3
                    alpha = 0.7f
                    ellipsize = TextUtils.TruncateAt.END
                }.lparams(wrapContent, wrapContent) {
                    leftMargin = dip(15)
                    addRule(RelativeLayout.BELOW, R.id.search_challenge_item_title)
                    addRule(RelativeLayout.LEFT_OF, R.id.search_challenge_item_join)
                    rightMargin = dip(25)
                    topMargin = dip(5)
                    addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                }
            }
            return HotChallengeViewHolder(layout)
        }
    }

    // These lookups depend on the IDs set in createViewHolder; changing an ID in one place without
    // the other makes findViewById return null.
    private val buttonJoin: Button by lazy {
        itemView.findViewById<Button>(R.id.search_challenge_item_join)
    }
    private val title: TextView by lazy {
        itemView.findViewById<TextView>(R.id.search_challenge_item_title)
    }
    private val desc: TextView by lazy {
        itemView.findViewById<TextView>(R.id.search_challenge_item_desc)
    }

    override fun bindViewHolder(position: Int, data: Any, dataList: Any) {
        super.bindViewHolder(position, data, dataList)

        // Data of any other type is ignored and the views keep whatever text they had.
        if (data is ChallengeListEntity.Item) {
            title.text = data.title
            desc.text = data.desc
        }
    }

    // Only the join button gets the listener, so taps elsewhere on the row are not routed through
    // it.
    override fun proxyClick() {
        buttonJoin.setOnClickListener(onClickListener)
    }

}
