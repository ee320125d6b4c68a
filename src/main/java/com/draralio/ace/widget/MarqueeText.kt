/*
 * Single-line TextView that scrolls overflowing text as a marquee without needing real focus,
 * repeating up to Integer.MAX_VALUE times.
 */
package com.draralio.ace.widget

import android.content.Context
import android.graphics.Rect
import android.text.TextUtils
import android.widget.TextView

class MarqueeText(context: Context) : TextView(context) {

    init {
        setSingleLine()
        ellipsize = TextUtils.TruncateAt.MARQUEE
        marqueeRepeatLimit = Integer.MAX_VALUE
    }

    /**
     * Reporting focus at all times lets TextView run the marquee while another view holds focus.
     */
    override fun isFocused(): Boolean {
        return true
    }

    /**
     * Setting the view selected after each focus change keeps the marquee running.
     */
    override fun onFocusChanged(focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect)
        setSelected(true)
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        setSelected(true)
    }

    override fun getCompoundPaddingLeft(): Int {
        return super.getCompoundPaddingLeft()
    }
}
