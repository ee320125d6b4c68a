/*
 * A suspending click handler that closes the net dialog, sets the play flag and then starts
 * playback through the presenter.
 */
package com.draralio.ace.poi.shop

import android.view.View
import com.draralio.common.AppConfig
import kotlinx.coroutines.CoroutineScope

class DialogPlayClickHandler(private val activity: ShopActivity) {
    suspend operator fun invoke (coroutineScope: CoroutineScope, view: View) {
        activity.presenter.dismissNetDialog()
        // The flag is set before goToPlay runs, so any read of AppConfig.canPlay inside goToPlay
        // already sees true.
        AppConfig.canPlay = true
        activity.presenter.goToPlay()
    }
}
