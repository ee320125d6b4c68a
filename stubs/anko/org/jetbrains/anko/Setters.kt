// Replaces Anko (org.jetbrains.anko, not served by any registry) for this project:
// the setter functions the code calls by name.
package org.jetbrains.anko

import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.TextView

fun TextView.setTextResource(resource: Int) = setText(resource)

fun View.setBackgroundColorResource(resource: Int) = setBackgroundColor(ContextCompat.getColor(context, resource))

fun TextView.setTextColorResource(resource: Int) = setTextColor(ContextCompat.getColor(context, resource))

fun View.setLeftPadding(value: Int) = setPadding(value, paddingTop, paddingRight, paddingBottom)

fun View.setRightPadding(value: Int) = setPadding(paddingLeft, paddingTop, value, paddingBottom)
