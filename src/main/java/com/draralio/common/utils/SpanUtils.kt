package com.draralio.common.utils

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.text.style.StyleSpan
import android.widget.TextView

/**
 * Builds styled text for a TextView piece by piece. Each append starts a new piece; the set calls
 * that follow style that piece only. create() puts the result into the TextView.
 */
class SpanUtils private constructor(private val textView: TextView) {

    private val builder = SpannableStringBuilder()
    private var start = 0

    fun append(text: CharSequence): SpanUtils {
        start = builder.length
        builder.append(text)
        return this
    }

    fun appendLine(): SpanUtils = append("\n")

    fun appendLine(text: CharSequence): SpanUtils = append("$text\n")

    /**
     * align is an ImageSpan vertical alignment (0 bottom, 1 baseline, 2 centre).
     */
    fun appendImage(resourceId: Int, align: Int): SpanUtils {
        append(" ")
        builder.setSpan(ImageSpan(textView.context, resourceId, align), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return this
    }

    fun setFontSize(size: Int, isSp: Boolean): SpanUtils = span(AbsoluteSizeSpan(size, isSp))

    fun setForegroundColor(color: Int): SpanUtils = span(ForegroundColorSpan(color))

    fun setBold(): SpanUtils = span(StyleSpan(Typeface.BOLD))

    fun create(): SpannableStringBuilder {
        textView.text = builder
        return builder
    }

    private fun span(what: Any): SpanUtils {
        builder.setSpan(what, start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return this
    }

    companion object {
        fun with(textView: TextView) = SpanUtils(textView)
    }
}
