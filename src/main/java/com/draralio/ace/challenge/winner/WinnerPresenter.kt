/*
 * Feeds the winner adapter ten empty strings, so the grid draws ten cells, and receives item
 * clicks by position.
 */
package com.draralio.ace.challenge.winner

import com.draralio.ace.base.BasePresenter

class WinnerPresenter(private val activity: WinnerActivity) : BasePresenter(activity) {

    fun initData() {
        activity.userAdapter.setNewData(mutableListOf("", "", "", "", "", "", "", "", "", ""))
    }

    fun clickItem(position: Int) {

    }
}
