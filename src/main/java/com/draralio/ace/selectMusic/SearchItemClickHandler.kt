/*
 * Callback for search result clicks that passes the clicked view and its position to the
 * presenter.
 */
package com.draralio.ace.selectMusic

import android.view.View

internal class SearchItemClickHandler(private val fragment: SelectMusicFragment): (View, Int) -> Unit {

    override fun invoke(view: View, position: Int) {
        fragment.presenter.clickSearchItem(view, position)
    }

}
