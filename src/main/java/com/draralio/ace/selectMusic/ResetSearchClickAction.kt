/*
 * Suspending click handler that resets the fragment's search view directly, without going through
 * the presenter.
 */
package com.draralio.ace.selectMusic

import android.view.View

import kotlinx.coroutines.CoroutineScope

class ResetSearchClickAction(private val fragment: SelectMusicFragment) {
    suspend operator fun invoke(scope: CoroutineScope, view: View) {
        fragment.searchView.resetSearch()
    }
}
