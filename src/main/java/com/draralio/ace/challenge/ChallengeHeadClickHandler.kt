/*
 * Forwards a click on the header view unchanged to the activity's presenter.
 */
package com.draralio.ace.challenge

import android.view.View

internal class ChallengeHeadClickHandler(
    private val activity: ChallengeActivity
) : (View) -> Unit {

    override fun invoke(view: View) {
        activity.presenter.clickHead(view)
    }
}
