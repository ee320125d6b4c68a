/*
 * Suspend dialog action that reports a negative choice to the presenter's clickLaboratory as -1,
 * passing true as the second argument.
 */
package com.draralio.ace.challenge

import android.view.View
import kotlinx.coroutines.CoroutineScope

internal class ChallengeLaboratoryNegativeAction(private val activity: ChallengeActivity) : suspend (CoroutineScope, View) -> Unit {

    override suspend fun invoke(coroutineScope: CoroutineScope, view: View) {
        activity.presenter.clickLaboratory(-1, true)
    }
}
