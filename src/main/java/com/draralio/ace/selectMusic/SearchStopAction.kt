/*
 * Ends a search by first hiding the search content and search text views, then telling the
 * presenter to stop searching.
 */
package com.draralio.ace.selectMusic

import android.view.View

class SearchStopAction(private val fragment: SelectMusicFragment) : () -> Unit {
    override fun invoke() {
        fragment.searchContent.visibility = View.GONE
        fragment.searchText.visibility = View.GONE
        fragment.presenter.stopSearch()
    }
}
