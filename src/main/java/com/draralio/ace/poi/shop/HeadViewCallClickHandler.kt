/*
 * A suspending click handler that ignores its scope and view and calls callPhone on the shop
 * activity's presenter.
 */
package com.draralio.ace.poi.shop

import android.view.View
import kotlinx.coroutines.CoroutineScope

class HeadViewCallClickHandler(private val activity: ShopActivity) {
    suspend operator fun invoke (coroutineScope: CoroutineScope, view: View) {
        activity.presenter.callPhone()
    }
}
