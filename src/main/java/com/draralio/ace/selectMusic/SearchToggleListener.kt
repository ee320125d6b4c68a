/*
 * Acts only when the toggle turns on: it shows the search content, then starts the presenter's
 * search, and a false value does nothing.
 */
package com.draralio.ace.selectMusic

import android.view.View

class SearchToggleListener(private val fragment: SelectMusicFragment) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        if (enabled) {
            fragment.searchContent.visibility = View.VISIBLE
            fragment.presenter.startSearch()
        }
    }
}
