/*
 * No-argument callback that asks the fragment's presenter to clear the search.
 */
package com.draralio.ace.selectMusic

class ClearSearchAction(private val fragment: SelectMusicFragment) : () -> Unit {
    override fun invoke() {
        fragment.presenter.clearSearch()
    }
}
