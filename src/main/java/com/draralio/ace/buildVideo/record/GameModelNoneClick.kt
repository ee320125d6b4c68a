/*
 * Suspending click handler that asks the record activity's presenter to choose game model -1;
 * scope and view are ignored.
 */
package com.draralio.ace.buildVideo.record

import android.view.View
import kotlinx.coroutines.CoroutineScope

class GameModelNoneClick(private val activity: RecordActivity) : suspend (CoroutineScope, View?) -> Unit {
	override suspend fun invoke(scope: CoroutineScope, view: View?) {
		activity.presenter.chooseGameModel(-1)
	}
}
