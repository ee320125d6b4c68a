// Replaces Anko (org.jetbrains.anko, not served by any registry) for this project:
// layout sizes and dip/sp conversion with the display metrics.
package org.jetbrains.anko

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup

const val matchParent: Int = ViewGroup.LayoutParams.MATCH_PARENT
const val wrapContent: Int = ViewGroup.LayoutParams.WRAP_CONTENT

fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()
fun Context.dip(value: Float): Int = (value * resources.displayMetrics.density).toInt()
fun Context.sp(value: Float): Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, resources.displayMetrics).toInt()

fun View.dip(value: Int): Int = context.dip(value)
fun View.dip(value: Float): Int = context.dip(value)
fun View.sp(value: Int): Int = context.sp(value.toFloat())

/**
 * Reads compile and throw here; Anko declares this getter deprecated at error level, so reads
 * don't compile.
 */
var ViewGroup.MarginLayoutParams.horizontalMargin: Int
    get() = throw AnkoException("'horizontalMargin' property does not have a getter")
    set(value) {
        leftMargin = value
        rightMargin = value
    }
