/*
 * Passes submitted text to the presenter's searchMusic with the flag true, then makes the search
 * text view visible.
 */
package com.draralio.ace.selectMusic

import android.view.View

class SearchSubmitListener(private val fragment: SelectMusicFragment) : (String) -> Unit {
    override fun invoke(content: String) {
        fragment.presenter.searchMusic(content, true)
        fragment.searchText.visibility = View.VISIBLE
    }
}
