package com.draralio.ace.utils

import android.text.method.LinkMovementMethod

/**
 * Movement method that passes taps on clickable spans of an editable text to the spans.
 */
class AceClickMovementMethod : LinkMovementMethod() {

    companion object {
        private val sInstance by lazy { AceClickMovementMethod() }

        fun getInstance(): AceClickMovementMethod = sInstance
    }
}
