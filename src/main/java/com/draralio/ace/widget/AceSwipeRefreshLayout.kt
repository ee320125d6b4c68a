/*
 * A SwipeRefreshLayout whose onTouchEvent returns false and skips the base handling while
 * canRefresh is false.
 */
package com.draralio.ace.widget

import android.content.Context
import android.support.v4.widget.SwipeRefreshLayout
import android.view.MotionEvent

class AceSwipeRefreshLayout(context: Context) : SwipeRefreshLayout(context) {

    var canRefresh = true

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return if (!canRefresh)
            false
        else
            super.onTouchEvent(ev)
    }

}
