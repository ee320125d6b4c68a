/*
 * A suspending click handler that ignores its scope and view and calls goToDaZhong on the shop
 * activity's presenter.
 */
package com.draralio.ace.poi.shop

import android.view.View
import kotlinx.coroutines.CoroutineScope

class HeadViewDaZhongClickHandler(private val activity: ShopActivity) {
    suspend operator fun invoke (coroutineScope: CoroutineScope, view: View) {
        activity.presenter.goToDaZhong()
    }
}
