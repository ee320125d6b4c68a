/*
 * Forwards each list click, with its view and position, to the release activity's presenter.
 */
package com.draralio.ace.buildVideo.release

import android.view.View

internal class ChallengeItemClickHandler(private val activity: ReleaseVideoActivity) : (View, Int) -> Unit {
    override fun invoke(view: View, position: Int) {
        activity.presenter.clickChallengeItem(view, position)
    }
}
