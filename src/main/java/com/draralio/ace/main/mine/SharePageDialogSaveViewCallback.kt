/*
 * A callback that receives the dialog, ignores it, and turns off the held view's drawing cache.
 */
package com.draralio.ace.main.mine

import android.view.View

internal class SharePageDialogSaveViewCallback(
        private val view: View
):(SharePageDialog)->Unit{
    override fun invoke(it: SharePageDialog) {
        view.isDrawingCacheEnabled = false
    }
}
