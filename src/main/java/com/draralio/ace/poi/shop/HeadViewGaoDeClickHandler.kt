/*
 * A suspending click handler that ignores its scope and view and calls jumpToGaoDe on the shop
 * activity's presenter.
 */
package com.draralio.ace.poi.shop

import android.view.View
import kotlinx.coroutines.CoroutineScope

class HeadViewGaoDeClickHandler(private val activity: ShopActivity) {
    suspend operator fun invoke (coroutineScope: CoroutineScope, view: View) {
        activity.presenter.jumpToGaoDe()
    }
}
