/*
 * Forwards an item click, with its view and list position, to the activity's presenter.
 */
package com.draralio.ace.challenge

import android.view.View

internal class ChallengeItemClickHandler(
    private val activity: ChallengeActivity
) : (View, Int) -> Unit {

    override fun invoke(view: View, position: Int) {
        activity.presenter.clickItem(view, position)
    }
}
