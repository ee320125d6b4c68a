/*
 * A StaggeredGridLayoutManager with one flag per axis that lets callers turn vertical or
 * horizontal scrolling on or off while it is in use.
 */
package com.draralio.ace.widget

import android.support.v7.widget.StaggeredGridLayoutManager

open class AceStaggeredManager(spanCount: Int, orientation: Int) : StaggeredGridLayoutManager(spanCount, orientation){

    var isCanScrollVertically = true
    var isCanScrollHorizontally = true

    override fun canScrollVertically(): Boolean {
        return isCanScrollVertically
    }

    override fun canScrollHorizontally(): Boolean {
        return isCanScrollHorizontally
    }
}
