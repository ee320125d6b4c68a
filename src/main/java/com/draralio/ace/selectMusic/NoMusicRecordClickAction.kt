/*
 * Suspending click handler that calls the presenter's jumpToRecordWithOutMusic, the same target
 * NoMusicRecordButtonClickAction uses.
 */
package com.draralio.ace.selectMusic

import android.view.View

import kotlinx.coroutines.CoroutineScope

class NoMusicRecordClickAction(private val fragment: SelectMusicFragment) {
    suspend operator fun invoke(scope: CoroutineScope, view: View) {
        fragment.presenter.jumpToRecordWithOutMusic()
    }
}
