package com.draralio.ace.buildVideo.record

import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal class HideTimeDownAfterDelayCopy(
        private val delay: Long,
        private val activity: RecordActivity
) {
    suspend fun run(scope: CoroutineScope) {
        delay(delay)
        // Checked after the wait so a scope cancelled meanwhile leaves the view visible.
        if (scope.isActive) {
            activity.timeDownText.visibility = View.GONE
        }
    }
}
