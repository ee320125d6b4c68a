/*
 * Strips characters flagged by getIsEmoji from text inserted into a field that uses this
 * InputFilter, and reports removals through the optional callback. filter walks the inserted range
 * and copies the kept characters to a buffer. It returns that buffer, or, when nothing was removed
 * from spanned input, a SpannableString that keeps the original spans.
 */
package com.draralio.common.utils

import android.text.InputFilter
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils

class EmojiInputFilter(private val callBack: ((String) -> Unit)? = null) : InputFilter {

    override fun filter(
        source: CharSequence,
        start: Int,
        end: Int,
        dest: Spanned,
        dstart: Int,
        dend: Int
    ): CharSequence {
        val stringBuffer = StringBuffer()
        var codePoint: Int?
        var i = start
        while (i < end) {
            codePoint = source[i].toInt()
            // On a flagged char, the callback receives the text kept so far in this call, not the
            // removed character.
            if (!getIsEmoji(codePoint.toChar())) {
                stringBuffer.append(source[i])
            } else {
                // also skip the following char (second half of a surrogate pair)
                i++
                callBack?.invoke(stringBuffer.toString())
            }
            i++
        }
        if (source is Spanned && stringBuffer.length == end - start) {
            val sp = SpannableString(stringBuffer)
            TextUtils.copySpansFrom(source, start, end, null, sp, 0)
            return sp
        } else {
            return stringBuffer
        }
    }


    /**
     * True for control characters below space other than NUL, tab, LF and CR, for U+D800 to U+DFFF
     * (surrogate halves), and for U+FFFE and U+FFFF. A Char never exceeds 65535, so the last test
     * always passes.
     */
    private fun getIsEmoji(codePoint: Char): Boolean {
        return codePoint != '\u0000' && codePoint != '\t' && codePoint != '\n' && codePoint != '\r' && (codePoint < ' ' || codePoint > '\ud7ff') && (codePoint < '\ue000' || codePoint > '\ufffd') && (codePoint.toInt() < 65536 || codePoint.toInt() > 1114111)
    }
}
