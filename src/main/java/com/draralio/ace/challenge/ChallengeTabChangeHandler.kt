/*
 * Passes the newly selected tab index straight to the activity's presenter.
 */
package com.draralio.ace.challenge

internal class ChallengeTabChangeHandler(
    private val activity: ChallengeActivity
) : (Int) -> Unit {

    override fun invoke(tab: Int) {
        activity.presenter.onTabChanged(tab)
    }
}
