/*
 * Builds a challenge row in code with Anko: a small icon followed by a single-line white title
 * that ends in an ellipsis. Binding picks the icon from the item's localType and prefixes the
 * title with "#". The views are found again through the ids assigned in the builder.
 */
package com.draralio.ace.buildVideo.release

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.draralio.ace.R
import com.draralio.ace.base.BaseViewHolder
import com.draralio.net.entity.ChallengeListEntity
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalPadding

/**
 * The ids set here are the ones the lazy lookups below search for. Changing one without the other
 * breaks binding.
 */
class ChallengeHistoryViewHolder(context: Context) : BaseViewHolder(context.linearLayout {
    horizontalPadding = dip(17)
    verticalPadding = dip(14)
    gravity = Gravity.CENTER_VERTICAL
    imageView {
        id = R.id.release_challenge_type
        imageResource = R.mipmap.icon_challenge_history
    }.lparams(width = dip(13), height = dip(15)) {
        rightMargin = dip(9)
    }
    textView {
        textSize = 14f
        setPadding(0, 0, 0, 0)
        id = R.id.release_challenge_title
        textColor = Color.WHITE
        gravity = Gravity.CENTER
        singleLine = true
        ellipsize = TextUtils.TruncateAt.END
    }
}) {
    // Resolved on first use and then cached for the life of the holder.
    private val type: ImageView by lazy { itemView.findViewById<ImageView>(R.id.release_challenge_type) }
    private val title: TextView by lazy { itemView.findViewById<TextView>(R.id.release_challenge_title) }

    override fun bindViewHolder(position: Int, data: Any, dataList: Any) {
        super.bindViewHolder(position, data, dataList)
        // Data that is not a ChallengeListEntity.Item leaves the row showing whatever it was last
        // bound to.
        if (data is ChallengeListEntity.Item) {
            // Every branch sets visibility, so a reused row never keeps an icon from its previous
            // item. For example, localType 1 shows the hot icon, and 5 hides the icon.
            when (data.localType) {
                0 -> {
                    type.visibility = View.VISIBLE
                    type.imageResource = R.mipmap.icon_challenge_history
                }
                1 -> {
                    type.visibility = View.VISIBLE
                    type.imageResource = R.mipmap.icon_challenge_hot
                }
                else -> type.visibility = View.GONE
            }
            title.text = "#" + data.title
        }
    }
}
