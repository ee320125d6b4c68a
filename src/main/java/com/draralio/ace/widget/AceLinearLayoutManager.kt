/*
 * A LinearLayoutManager whose vertical and horizontal scrolling can each be turned off at runtime
 * by flags that canScrollVertically and canScrollHorizontally return.
 */
package com.draralio.ace.widget

import android.content.Context
import android.support.v7.widget.LinearLayoutManager

open class AceLinearLayoutManager : LinearLayoutManager {

    var isCanScrollVertically = true
    var isCanScrollHorizontally = true


    constructor(context: Context) : super(context)

    constructor(context: Context, orientation: Int, reverseLayout: Boolean) : super(context, orientation, reverseLayout)

    override fun canScrollVertically(): Boolean {
        return isCanScrollVertically
    }

    override fun canScrollHorizontally(): Boolean {
        return isCanScrollHorizontally
    }

}
