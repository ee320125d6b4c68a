/*
 * Displays one ThinkEntity.Item as a small badge 40dp wide, with an icon above a caption and a
 * count bubble aligned to the top-right corner. The whole view tree is built inside the
 * constructor call. The three lazy lookups find its children by the ids set there. bindViewHolder
 * changes these views only when the bound item is a ThinkEntity.Item. The count bubble is shown
 * only for a positive count and is capped in text at two digits.
 */
package com.draralio.ace.main.discover

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.draralio.ace.R
import com.draralio.ace.base.BaseViewHolder
import com.draralio.common.entity.ThinkEntity
import com.draralio.net.loadUrl
import com.draralio.widget.CountView

import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.find
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.imageView
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

class ThinkViewHolder(context: Context): BaseViewHolder(context.relativeLayout {
    layoutParams = RelativeLayout.LayoutParams(dip(40), wrapContent)
    verticalLayout {
        gravity = Gravity.CENTER
        imageView {
            id = R.id.discover_think_image
        }.lparams(width = dip(32), height = dip(32))
        textView {
            id = R.id.discover_think_text
            // This fixed caption is shown until bindViewHolder replaces it with the item's title.
            text = "想买"
            textSize = 12f
            textColor = Color.WHITE
            gravity = Gravity.CENTER
        }.lparams(width = wrapContent, height = wrapContent) {
            topMargin = dip(3)
        }
    }.lparams(width = wrapContent, height = wrapContent) {
        // The right and top margins keep the icon column away from the top-right corner, where the
        // count bubble is aligned.
        rightMargin = dip(8)
        topMargin = dip(4)
    }

    frameLayout {
        ankoView({ CountView(it) }, 0) {
            id = R.id.discover_think_num
        }
    }.lparams(width = wrapContent, height = dip(16)) {
        // The bubble's frame is 16dp tall and pinned to the right edge of the 40dp parent.
        alignParentRight()
    }
}) {
    private val title by lazy { itemView.find<TextView>(R.id.discover_think_text) }
    private val count by lazy { itemView.find<CountView>(R.id.discover_think_num) }
    private val icon by lazy { itemView.find<ImageView>(R.id.discover_think_image) }

    override fun bindViewHolder(position: Int, data: Any, dataList: Any) {
        super.bindViewHolder(position, data, dataList)
        if (data is ThinkEntity.Item) {
            title.text = data.title
            // A count of zero or below hides the bubble. Counts from 1 to 99 are shown as they
            // are, and 100 or more reads "99+". For example, 7 shows "7" and 250 shows "99+".
            if (data.num > 0) {
                count.text = if (data.num < 100) data.num.toString() else "99+"
                count.visibility = View.VISIBLE
            } else {
                count.visibility = View.GONE
            }
            // The icon is loaded only when the URL is non-null and non-empty. Otherwise the image
            // view is not changed by this bind.
            data.icon?.let {
                if (it.length > 0) {
                    icon.loadUrl(it)
                }
            }

        }
    }
}
