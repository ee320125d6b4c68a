/*
 * Spaces a horizontal comment strip. The first item gets a left inset of screen width minus 32dp,
 * and the last item gets the same inset on its right. Every other item gets a 25dp left gap, and
 * top and bottom offsets are always zero.
 */
package com.draralio.ace.poi.shop

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View
import com.draralio.ace.base.BaseRecycleAdapter
import com.draralio.common.AppConfig
import org.jetbrains.anko.dip
import org.jetbrains.anko.recyclerview.v7._RecyclerView

class CommentItemDecoration(private val recyclerView: _RecyclerView) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (parent?.getChildAdapterPosition(view) == 0) {
            outRect?.left = AppConfig.screenWidth - recyclerView.context.dip(32)
        } else {
            outRect?.left = recyclerView.context.dip(25)
        }
        // If the adapter is not a BaseRecycleAdapter or has no data, the size falls back to 1, so
        // only position 0 counts as last and then gets both wide insets.
        val isLast = parent?.getChildAdapterPosition(view) == ((recyclerView.adapter as? BaseRecycleAdapter<*>)?.data?.size
                ?: 1) - 1
        if (isLast) {
            outRect?.right = AppConfig.screenWidth - recyclerView.context.dip(32)
        }
        outRect?.top = 0
        outRect?.bottom = 0
    }
}
