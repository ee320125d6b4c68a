/*
 * Forwards error, debug and warning messages to android.util.Log only while AppConfig.DEBUG is
 * true, tagging them Ace unless another tag is given.
 */
package com.draralio.common.utils

import android.util.Log
import com.draralio.common.AppConfig

fun e(tag: String = "Ace", content: String) {
    if (AppConfig.DEBUG) {
        Log.e(tag, content)
    }
}

fun d(tag: String = "Ace", content: String) {
    if (AppConfig.DEBUG) {
        Log.d(tag, content)
    }
}

fun w(tag: String = "Ace", content: String) {
    if (AppConfig.DEBUG) {
        Log.w(tag, content)
    }
}
