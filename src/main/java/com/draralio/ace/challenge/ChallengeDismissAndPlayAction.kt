/*
 * Suspend click action that closes the network dialog, turns on the global AppConfig.canPlay flag,
 * then asks the presenter to start playing.
 */
package com.draralio.ace.challenge

import android.view.View
import com.draralio.common.AppConfig
import kotlinx.coroutines.CoroutineScope

internal class ChallengeDismissAndPlayAction(private val activity: ChallengeActivity) : suspend (CoroutineScope, View?) -> Unit {

    override suspend fun invoke(coroutineScope: CoroutineScope, view: View?) {
        activity.presenter.dismissNetDialog()
        // The flag is set before goToPlay, so anything goToPlay reads from AppConfig already sees
        // true.
        AppConfig.canPlay = true
        activity.presenter.goToPlay()
    }
}
