/*
 * Waits the given milliseconds, then stops the presenter's stream recording only if the scope is
 * still active.
 */
package com.draralio.ace.buildVideo.record

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.stopRecordAfterDelay(presenter: RecordPresenter, delayMillis: Long) {
    delay(delayMillis)
    if (isActive) {
        presenter.streamContext.stopRecording()
    }
}
