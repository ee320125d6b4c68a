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
        val childHolder = holder.commentRecycle.findViewHolderForAdapterPosition(p + 1)
        // Null when the next item is not laid out, so that tick does not scroll.
        if (childHolder != null)
        {
            val bottom = childHolder.itemView.bottom
            val h = holder.commentRecycle.height
            // Item bottom 1300 in a list 1200 high scrolls 100 px.
            holder.commentRecycle.smoothScrollBy(0, bottom - h)
        }
        val end2 = System.currentTimeMillis()
    }
}
