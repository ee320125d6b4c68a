/*
 * Adds spacing between RecyclerView items: space between neighbours across a row and spaceTop
 * between rows, with spaceTop defaulting to space. Grid layouts use one scheme when the adapter is
 * a HeadFootRecycleAdapter, which counts the header row, and a half-space split otherwise. Linear
 * layouts only offset items after the first.
 */
package com.draralio.ace.common

import android.graphics.Rect
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * 间距分割线
 */
class SpaceItemDecoration (private val space: Int = 0, private var spaceTop: Int = -1) : RecyclerView.ItemDecoration(){

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // -1 means unset, and the first call replaces it with space, which is kept for every later
        // call.
        if (spaceTop == -1) {
            spaceTop = space
        }
        val layoutManager = parent.layoutManager
        if (layoutManager is GridLayoutManager) {
            val pos = parent.getChildAdapterPosition(view)
            val adapter = parent.adapter
            if (adapter is HeadFootRecycleAdapter) {
                val spanCount = layoutManager.spanCount
                val headCount = if (adapter.createHeadHolder == null) 0 else 1
                // The column whose remainder equals headCount gets no left gap. For example, with
                // spanCount 3 and a header, positions 1, 4 and 7 get left 0 and the rest get
                // space.
                if (pos % spanCount != headCount) {
                    outRect.left = space
                } else {
                    outRect.left = 0
                }
                // Positions before spanCount + headCount (the header and the first row) get no top
                // gap.
                if (pos == headCount || pos < (spanCount + headCount)) {
                    outRect.top = 0
                } else {
                    outRect.top = spaceTop
                }
                outRect.bottom = 0
                outRect.right = 0
            } else {
                // Only rows after the first get a top gap.
                if (pos >= layoutManager.spanCount) {
                    outRect.top = spaceTop
                }
                // Each side gets half the gap, so two neighbours add up to space. For example,
                // with space 10 and spanCount 3, position 0 gets left 0 and right 5, position 1
                // gets 5 and 5, and position 2 gets 5 and 0.
                outRect.left = space / 2
                outRect.right = space / 2
                if (pos % layoutManager.spanCount == 0) {
                    outRect.left = 0
                }
                if ((pos + 1) % layoutManager.spanCount == 0) {
                    outRect.right = 0
                }
            }


        } else if (layoutManager is LinearLayoutManager) {
            outRect.bottom = 0
            outRect.right = 0

            // Every item but the first is offset, so gaps fall only between items.
            if (layoutManager.orientation == LinearLayoutManager.HORIZONTAL) {
                // 横向
                if (parent.getChildAdapterPosition(view) != 0) {
                    outRect.left = space
                }
            } else {
                // 纵向 竖排
                if (parent.getChildLayoutPosition(view) != 0) {
                    outRect.top = spaceTop
                }
            }
        }
    }

}
