/*
 * Suspend click action that calls uploadMusic on the fragment's presenter when triggered.
 */
package com.draralio.ace.selectMusic

import android.view.View

import kotlinx.coroutines.CoroutineScope

internal class UploadMusicAction(private val fragment: SelectMusicFragment) {

    suspend operator fun invoke(scope: CoroutineScope, view: View) {
        fragment.presenter.uploadMusic()
    }

}
