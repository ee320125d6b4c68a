package com.draralio.ace.challenge

import android.view.View
import kotlinx.coroutines.CoroutineScope

// Click handler that intentionally does nothing
internal class ChallengeViewClickAction : suspend (CoroutineScope, View) -> Unit {

    /**
     * Both arguments are ignored and the function never suspends.
     */
    override suspend fun invoke(coroutineScope: CoroutineScope, view: View) {
    }
}
