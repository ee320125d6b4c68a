/*
 * A RecyclerView whose own onTouchEvent returns false, so it never consumes touch events.
 */
package com.draralio.widget

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent

class AceRecycleView(context: Context):RecyclerView(context){
    override fun onTouchEvent(e: MotionEvent?): Boolean {
        return false
    }
}
