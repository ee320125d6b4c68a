/*
 * Passes the stored image view, not the tapped one, to the optional click callback; a null
 * callback does nothing.
 */
package com.draralio.ace.main.mine

import android.view.View
import android.widget.ImageView
import kotlinx.coroutines.CoroutineScope

internal class MineHeadViewImageClick(
	private val click: ((View) -> Unit)?,
	private val imageView: ImageView
) {
	suspend operator fun invoke(scope: CoroutineScope, view: View) {
		click?.invoke(imageView)
	}
}
