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
    while (isActive)
    {
        delay(delayMillis)

        // Scroll so that the next comment below the visible area comes fully into view
        val lastVisible = holder.commentManager.findLastVisibleItemPosition()
        // That row has no view until it is scrolled in, so the list scrolls to its position.
        if (lastVisible + 1 < (holder.commentRecycle.adapter?.itemCount ?: 0))
            holder.commentRecycle.smoothScrollToPosition(lastVisible + 1)
    }
}
