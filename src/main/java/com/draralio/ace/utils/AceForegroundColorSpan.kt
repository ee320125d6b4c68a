/*
 * Colors a span of text and, for type 0 inside an EditText, selects the span's own range when it
 * is clicked.
 */
package com.draralio.ace.utils

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText

class AceForegroundColorSpan(val id: String, val type: Int, val color: Int) :
    ClickableSpan() {
    override fun updateDrawState(ds: TextPaint) {
        // Not calling super leaves out ClickableSpan's default link color and underline.
        ds.color = color;
    }

    override fun onClick(widget: View) {
        if (type == 0 && widget is EditText) {
            widget.post {
                widget.setSelection(
                    widget.text.getSpanStart(this),
                    widget.text.getSpanEnd(this)
                )
            }
        }
    }
}
