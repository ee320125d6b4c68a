/*
 * Suspending click handler that calls jumpToRecordWithOutMusic on the presenter, the same call
 * NoMusicRecordClickAction makes.
 */
package com.draralio.ace.selectMusic

import android.view.View

import kotlinx.coroutines.CoroutineScope

class NoMusicRecordButtonClickAction(private val fragment: SelectMusicFragment) {
    suspend operator fun invoke(scope: CoroutineScope, view: View) {
        fragment.presenter.jumpToRecordWithOutMusic()
    }
}
