package com.draralio.ace.selectMusic

import android.view.View

import kotlinx.coroutines.CoroutineScope

/**
 * Has the same invoke signature as the other upload actions, so it can take their place.
 */
internal class UploadDialogEmptyAction {

    // Click handler that deliberately does nothing
    suspend operator fun invoke(scope: CoroutineScope, view: View) {
    }

}
