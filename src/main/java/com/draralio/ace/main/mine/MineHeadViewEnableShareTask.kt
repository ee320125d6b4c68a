/*
 * Waits the configured delay, then sets canClickShare back to true unless the passed scope was
 * cancelled meanwhile.
 */
package com.draralio.ace.main.mine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

class MineHeadViewEnableShareTask(
	private val delayMillis: Long,
	private val headView: MineHeadView
) {
	suspend fun run(scope: CoroutineScope) {
		delay(delayMillis)
		if (scope.isActive)
			headView.canClickShare = true
	}
}
