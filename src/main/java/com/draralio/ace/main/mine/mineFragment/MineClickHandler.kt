/*
 * Forwards a list item click, with its view and position, to the fragment's presenter.
 */
package com.draralio.ace.main.mine.mineFragment

import android.view.View

class MineClickHandler(private val fragment: MineFragment) : Function2<View,Int, Unit>{
    override fun invoke(v: View, position: Int) {
        fragment.presenter.clickItem(v,position)
    }
}
