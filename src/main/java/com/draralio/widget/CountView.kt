/*
 * Shows a short string as a small badge: a white, centered text view inside a relative layout with
 * a rounded background resource. After the normal measure, the badge's width is clamped against
 * its height.
 */
package com.draralio.widget

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent

class CountView(context: Context):RelativeLayout(context){

    /**
     * The Anko builder creates this child and adds it to the layout, and the CENTER_IN_PARENT rule
     * keeps it centered at any badge size.
     */
    val textView: TextView = textView{
        textSize = 10f
        textColor = Color.WHITE
        setPadding(0, 0, 0, 0)
        text = this@CountView.text
        layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
                .apply {
                    addRule(CENTER_IN_PARENT, RelativeLayout.TRUE)
                }
        gravity = Gravity.CENTER
    }

    init {
        setBackgroundResource(R.drawable.background_colorfd4c4c_round10)
        horizontalPadding = context.dip(2)
        layoutParams = ViewGroup.LayoutParams(wrapContent, context.dip(16))
    }

    /**
     * The setter pushes each new value straight into textView, so callers only need to assign this
     * property.
     */
    var text: String = ""
        set(value) {
            field = value
            textView.text = value
        }

    /**
     * For example, with a measured height of 48px, a width of 30 becomes 48 (a square), a width of
     * 120 is capped at 96, and widths from 48 to 96 stay as measured.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
         if (measuredHeight > measuredWidth) {
             setMeasuredDimension(measuredHeight, measuredHeight)
         } else if (measuredWidth > measuredHeight *2) {
             setMeasuredDimension(measuredHeight *2, measuredHeight)
         }
    }


}
