/*
 * Suspending click handler that sends a music title click to the presenter's clickMusicTitle, with
 * no arguments.
 */
package com.draralio.ace.selectMusic

import android.view.View

import kotlinx.coroutines.CoroutineScope

class MusicTitleClickAction(private val fragment: SelectMusicFragment) {
    suspend operator fun invoke(scope: CoroutineScope, view: View) {
        fragment.presenter.clickMusicTitle()
    }
}
