/*
 * Sets the grid spans. The header at position 0 and, while tab index 2 is selected, badges with an
 * empty id fill the whole row; every other item takes one column.
 */
package com.draralio.ace.main.mine.mineFragment

import android.support.v7.widget.GridLayoutManager

class MineSpanSizeLookup(private val manager: GridLayoutManager,private val fragment: MineFragment)
    : GridLayoutManager.SpanSizeLookup(){
    override fun getSpanSize(position: Int): Int {
        return when{
            position == 0 -> manager.spanCount
            fragment.headView.tabLayout.selectIndex == 2
                    && fragment.presenter.getBadgeItem(position - 1)?.let {
                it.id?.isEmpty()
            } == true -> manager.spanCount
            else -> 1
        }
    }
}
