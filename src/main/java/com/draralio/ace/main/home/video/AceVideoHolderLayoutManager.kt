/*
 * Linear layout manager that always asks for 120 extra pixels of layout space, so rows just past
 * the screen edge are laid out before they scroll in.
 */
package com.draralio.ace.main.home.video

import android.content.Context
import android.support.v7.widget.RecyclerView
import com.draralio.ace.widget.AceLinearLayoutManager

class AceVideoHolderLayoutManager(context: Context) : AceLinearLayoutManager(context) {
    override fun getExtraLayoutSpace(state: RecyclerView.State?): Int = 120
}
