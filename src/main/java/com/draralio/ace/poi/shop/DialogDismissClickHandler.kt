/*
 * A suspending click handler that ignores its scope and view and asks the shop activity's
 * presenter to dismiss the net dialog.
 */
package com.draralio.ace.poi.shop

import android.view.View
import kotlinx.coroutines.CoroutineScope

class DialogDismissClickHandler(private val activity: ShopActivity) {
    suspend operator fun invoke (coroutineScope: CoroutineScope, view: View) {
        activity.presenter.dismissNetDialog()
    }
}
