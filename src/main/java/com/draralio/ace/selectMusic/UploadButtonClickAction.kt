/*
 * Suspending click handler that calls the presenter's clickUpLoad, the same call UploadClickAction
 * makes.
 */
package com.draralio.ace.selectMusic

import android.view.View

import kotlinx.coroutines.CoroutineScope

class UploadButtonClickAction(private val fragment: SelectMusicFragment) {
    suspend operator fun invoke(scope: CoroutineScope, view: View) {
        fragment.presenter.clickUpLoad()
    }
}
