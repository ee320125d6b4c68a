/*
 * Passes the stored text view, not the tapped one, to the optional click callback; a null callback
 * does nothing.
 */
package com.draralio.ace.main.mine

import android.view.View
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope

internal class MineHeadViewTextClick(
	private val click: ((View) -> Unit)?,
	private val textView: TextView
) {
	suspend operator fun invoke(scope: CoroutineScope, view: View) {
		click?.invoke(textView)
	}
}
