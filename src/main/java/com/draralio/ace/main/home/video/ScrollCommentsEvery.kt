package com.draralio.ace.main.home.video

import android.support.v7.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Runs until the scope is cancelled, scrolling the comment list every delayMillis.
 */
internal suspend fun CoroutineScope.scrollCommentsEvery(delayMillis: Long, holder: AceVideoHolder)
{
    val start = System.currentTimeMillis()
    val current = System.currentTimeMillis()
    while (isActive)
    {
        delay(delayMillis)
        val end = System.currentTimeMillis()

        // Scroll so that the next comment below the visible area comes fully into view
        val p = holder.commentManager.findLastVisibleItemPosition()
        // That row has no view until it is scrolled in, so the list scrolls to its position.
        if (p + 1 < (holder.commentRecycle.adapter?.itemCount ?: 0))
            holder.commentRecycle.smoothScrollToPosition(p + 1)
        val end2 = System.currentTimeMillis()
    }
}
