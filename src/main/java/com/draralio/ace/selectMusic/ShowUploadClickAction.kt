/*
 * Suspending click handler that passes the click to the presenter's showUpload and does nothing
 * else.
 */
package com.draralio.ace.selectMusic

import android.view.View

import kotlinx.coroutines.CoroutineScope

class ShowUploadClickAction(private val fragment: SelectMusicFragment) {
    suspend operator fun invoke(scope: CoroutineScope, view: View) {
        fragment.presenter.showUpload()
    }
}
