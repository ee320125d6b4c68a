/*
 * Suspending extension that nudges a holder's comment list 2px sideways on each tick until its
 * coroutine scope stops being active.
 */
package com.draralio.ace.poi.shop

import com.draralio.ace.widget.AceStaggeredManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Scrolls the comment list horizontally by 2px every interval while the scope is active
suspend fun VideoItemHolder.runCommentTimer(timeInterval: Long, coroutineScope: CoroutineScope) {
    if (!coroutineScope.isActive) return
    delay(timeInterval)

    while (true) {
        (commentRecycle.layoutManager as? AceStaggeredManager)?.isCanScrollHorizontally = true
        commentRecycle.scrollBy(2, 0)
        (commentRecycle.layoutManager as? AceStaggeredManager)?.isCanScrollHorizontally = false

        if (!coroutineScope.isActive) return
        delay(timeInterval)
    }
}
