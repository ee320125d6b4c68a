/*
 * Runs the optional callback with the stored button, turns share taps off, then schedules turning
 * them back on 800 ms later on the main thread.
 */
package com.draralio.ace.main.mine

import android.view.View
import android.widget.Button
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class MineHeadViewShareClick(
	private val click: ((View) -> Unit)?,
	private val button: Button,
	private val headView: MineHeadView
) {
	suspend operator fun invoke(scope: CoroutineScope, view: View) {
		click?.invoke(button)
		// Blocks further share taps until the delayed task re-enables them
		headView.canClickShare = false
		// Launched in GlobalScope, so the caller's scope does not control when canClickShare is
		// set back to true.
		GlobalScope.launch(Dispatchers.Main) { MineHeadViewEnableShareTask(800L, headView).run(this) }
	}
}
