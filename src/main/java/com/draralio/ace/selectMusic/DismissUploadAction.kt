/*
 * Suspend click action that asks the fragment's presenter to dismiss the upload.
 */
package com.draralio.ace.selectMusic

import android.view.View

import kotlinx.coroutines.CoroutineScope

internal class DismissUploadAction(private val fragment: SelectMusicFragment) {

    suspend operator fun invoke(scope: CoroutineScope, view: View) {
        fragment.presenter.dismissUpload()
    }

}
