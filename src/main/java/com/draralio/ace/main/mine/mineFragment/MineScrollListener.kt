/*
 * Notifies the fragment's presenter on every scroll of the list and ignores the scroll distances.
 */
package com.draralio.ace.main.mine.mineFragment

import android.support.v7.widget.RecyclerView

class MineScrollListener(private val fragment: MineFragment) : RecyclerView.OnScrollListener(){
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        fragment.presenter.onScrolled()
    }
}
