/*
 * Suspending click handler that removes input focus from the fragment's search view.
 */
package com.draralio.ace.selectMusic

import android.view.View

import kotlinx.coroutines.CoroutineScope

class ClearSearchFocusAction(private val fragment: SelectMusicFragment) {
    suspend operator fun invoke(scope: CoroutineScope, view: View) {
        fragment.searchView.clearFocus()
    }
}
