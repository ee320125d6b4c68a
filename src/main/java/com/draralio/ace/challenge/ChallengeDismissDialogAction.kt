/*
 * Suspend click action that only closes the network dialog through the activity's presenter; the
 * scope and the nullable view are ignored.
 */
package com.draralio.ace.challenge

import android.view.View
import kotlinx.coroutines.CoroutineScope

internal class ChallengeDismissDialogAction(private val activity: ChallengeActivity) : suspend (CoroutineScope, View?) -> Unit {

    override suspend fun invoke(coroutineScope: CoroutineScope, view: View?) {
        activity.presenter.dismissNetDialog()
    }
}
