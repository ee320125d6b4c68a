// Replaces Anko (org.jetbrains.anko, not served by any registry) for this project:
// plain view listeners whose handlers run as the events come.
package org.jetbrains.anko

import android.view.KeyEvent
import android.view.View

fun View.onKey(l: (v: View?, keyCode: Int, event: KeyEvent?) -> Boolean) = setOnKeyListener(l)

fun View.onFocusChange(l: (v: View, hasFocus: Boolean) -> Unit) = setOnFocusChangeListener(l)
