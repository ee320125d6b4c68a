/*
 * Suspending click handler that passes the click to the fragment presenter's cancel method.
 */
package com.draralio.ace.selectMusic

import android.view.View

import kotlinx.coroutines.CoroutineScope

class CancelClickAction(private val fragment: SelectMusicFragment) {
    suspend operator fun invoke(scope: CoroutineScope, view: View) {
        fragment.presenter.cancel()
    }
}
