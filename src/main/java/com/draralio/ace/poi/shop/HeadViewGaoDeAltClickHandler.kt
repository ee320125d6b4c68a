package com.draralio.ace.poi.shop

import android.view.View
import kotlinx.coroutines.CoroutineScope

class HeadViewGaoDeAltClickHandler(private val activity: ShopActivity) {
    /**
     * Same action as HeadViewGaoDeClickHandler; both clicks call jumpToGaoDe.
     */
    suspend operator fun invoke (coroutineScope: CoroutineScope, view: View) {
        activity.presenter.jumpToGaoDe()
    }
}
