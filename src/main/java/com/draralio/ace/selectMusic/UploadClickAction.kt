/*
 * Suspending click handler that calls the presenter's clickUpLoad, just as UploadButtonClickAction
 * does.
 */
package com.draralio.ace.selectMusic

import android.view.View

import kotlinx.coroutines.CoroutineScope

class UploadClickAction(private val fragment: SelectMusicFragment) {
    suspend operator fun invoke(scope: CoroutineScope, view: View) {
        fragment.presenter.clickUpLoad()
    }
}
