/*
 * Timer that waits one interval, then keeps going until its scope is cancelled. On each tick it
 * adds the speed-scaled time since the previous tick to the last clip's duration and to the
 * model's running total.
 */
package com.draralio.ace.buildVideo.record

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal class RecordTimerLoop(private val interval: Long, private val presenter: RecordPresenter) {
    suspend fun run(scope: CoroutineScope) {
        var ts = System.currentTimeMillis()
        if (scope.isActive) {
            delay(this.interval)
            while (true) {
                val delta = System.currentTimeMillis() - ts
                // elapsed wall time scaled by the current recording speed
                val deltaTime = delta.toFloat() / presenter.recordModel.nowSpeed

                if (!presenter.recordModel.draftInfo.videoInfoList.isEmpty()) {
                    // The value is truncated to Int on every tick. For example, 105 ms at speed 2
                    // gives 52.5, so 52 is added.
                    presenter.recordModel.draftInfo.videoInfoList.last().videoTime += deltaTime.toInt()
                }
                presenter.recordModel.videoTotalTime += deltaTime.toInt()

                // Resetting ts here makes the next tick count only the time since this one.
                ts = System.currentTimeMillis()

                if (!scope.isActive) {
                    return
                }

                delay(interval)
            }
        }
    }
}
