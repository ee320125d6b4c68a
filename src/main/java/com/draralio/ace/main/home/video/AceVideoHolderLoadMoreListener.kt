/*
 * Scroll listener that asks the holder for more comments once the comment list nears its end. It
 * finds the last visible position in the way the layout manager type requires, and returns early
 * while that position is still far enough from the item count. Unknown layout managers never load
 * more. Each scroll that gets through calls requestCommentList with the holder's video ID.
 */
package com.draralio.ace.main.home.video

import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager

class AceVideoHolderLoadMoreListener(
    private val view: RecyclerView,
    private val holder: AceVideoHolder
) : RecyclerView.OnScrollListener() {

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        // RecyclerView also calls onScrolled with zero deltas after layout changes, so those calls
        // are skipped and layout alone never triggers loading.
        if (dx == 0 && dy == 0) {
            return
        }
        val layoutManager = view.layoutManager ?: return

        when (layoutManager) {

            is LinearLayoutManager -> {
                // Example: with 20 items, a last visible position of 17 returns early, while 18 or
                // later loads more.
                if (layoutManager.findLastVisibleItemPosition() <= layoutManager.itemCount - 3) {
                    return
                }
            }

            is GridLayoutManager -> {
                if (layoutManager.findLastVisibleItemPosition() <= layoutManager.itemCount - layoutManager.spanCount * 2) {
                    return
                }
            }

            is StaggeredGridLayoutManager -> {
                // A staggered grid reports one last visible position per span, and the largest is
                // used. Example: with 3 spans and 30 items, loading starts once any span shows
                // position 25.
                val positions = IntArray(layoutManager.spanCount)
                layoutManager.findLastVisibleItemPositions(positions)
                val lastVisibleItem = positions.maxOrNull()
                lastVisibleItem ?: return
                if (lastVisibleItem <= layoutManager.itemCount - layoutManager.spanCount * 2) {
                    return
                }
            }

            else -> {
                return
            }
        }

        holder.requestCommentList(holder.videoID)
    }

}
