/*
 * Builds one place-list row in code rather than from XML: a RelativeLayout holding a vertical
 * column with the name and address on the left, a distance label on the right, and a one-pixel
 * divider along the bottom. The TextViews are kept in fields so bindViewHolder can fill them when
 * a PoiItem is bound. Rows without an address show only the name.
 */
package com.draralio.ace.poi.location

import android.content.Context
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.text.TextUtils
import com.amap.api.services.core.PoiItem
import com.draralio.ace.R
import com.draralio.ace.base.BaseViewHolder
import com.draralio.common.utils.toDistance
import com.draralio.widget.LineView
import org.jetbrains.anko.dip

class LocationViewHolder(context: Context) : BaseViewHolder(RelativeLayout(context)) {

    private lateinit var name: TextView

    private lateinit var address: TextView

    private lateinit var distance: TextView

    init {
        val layout = itemView as RelativeLayout

        itemView.context.apply {
            // Sets left and top to 15dp and right to 10dp, but keeps the view's existing bottom
            // padding.
            itemView.setPadding(dip(15), dip(15), dip(10), itemView.paddingBottom)

            val column = LinearLayout(this)
            column.orientation = LinearLayout.VERTICAL

            name = TextView(this).apply {
                id = R.id.location_name
                setTextColor(Color.WHITE)
                textSize = 14f
            }
            column.addView(name)

            address = TextView(this).apply {
                id = R.id.location_address
                setTextColor(ContextCompat.getColor(this@apply.context, R.color.color_999))
                textSize = 12f
                setSingleLine(true)
                // Together with setSingleLine, a long address is cut to one line ending in an
                // ellipsis instead of growing the row.
                ellipsize = TextUtils.TruncateAt.END
            }
            address.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dip(4)
                rightMargin = dip(50)
            }
            column.addView(address)

            column.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = dip(10)
                // Centring the column vertically lines the name and address up with the distance
                // label, which uses the same rule.
                addRule(RelativeLayout.CENTER_VERTICAL)
            }
            layout.addView(column)

            distance = TextView(this).apply {
                id = R.id.location_distance
                setTextColor(ContextCompat.getColor(this@apply.context, R.color.color_999))
                textSize = 12f
            }
            distance.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                addRule(RelativeLayout.CENTER_VERTICAL)
                rightMargin = dip(15)
            }
            layout.addView(distance)

            val line = LineView(this)
            line.setBackgroundResource(R.color.color_292929)
            layout.addView(line)
            // Height is 1 in pixels, not dip, so the divider stays one pixel thick at every screen
            // density.
            line.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1).apply { addRule(RelativeLayout.ALIGN_PARENT_BOTTOM) }
        }
    }

    override fun bindViewHolder(position: Int, data: Any, dataList: Any) {
        super.bindViewHolder(position, data, dataList)

        // Data that is not a PoiItem leaves the views as a previous bind left them, since rows are
        // recycled.
        if (data is PoiItem) {
            name.text = data.title
            // Visibility is set in both branches because a recycled row may still have the other
            // state; the distance is hidden along with the address.
            if (data.snippet.isNotEmpty()) {
                address.visibility = View.VISIBLE
                distance.visibility = View.VISIBLE
                address.text = data.snippet
                distance.text = data.distance.toDistance()
            } else {
                address.visibility = View.GONE
                distance.visibility = View.GONE
            }
        }
    }
}
