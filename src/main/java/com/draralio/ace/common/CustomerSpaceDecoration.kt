package com.draralio.ace.common

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * 自定义间距分割线: the caller sets each item's offsets in outRect
 */
class CustomerSpaceDecoration(private val outRect: (View, RecyclerView, Rect) -> Unit) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        this.outRect(view, parent, outRect)
    }
}
