package com.draralio.ace.utils

import android.graphics.Color
import android.text.TextPaint
import android.text.style.ClickableSpan

/**
 * Clickable span for user text; type 0 is drawn orange, other types yellow.
 */
abstract class UserTextClick(val id : String,val type : Int): ClickableSpan() {

    /**
     * Super is not called, so the default link colour and underline are never applied.
     */
    override fun updateDrawState(ds: TextPaint) {
        if (type == 0) {
            ds.color = Color.parseColor("#FF8500")
        } else {
            ds.color = Color.parseColor("#FCDB00")
        }
    }
}
