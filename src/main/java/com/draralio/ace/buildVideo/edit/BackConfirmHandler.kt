/*
 * Confirms leaving the editor: drops the presenter's timeline from the streaming context, closes
 * the edit screen and opens MainActivity.
 */
package com.draralio.ace.buildVideo.edit

import android.content.DialogInterface
import com.draralio.ace.main.MainActivity
import org.jetbrains.anko.startActivity

internal class BackConfirmHandler(private val presenter: EditVideoPresenter) : (DialogInterface) -> Unit {

    override fun invoke(it: DialogInterface) {
        presenter.streamContext.removeTimeline(presenter.timeLine)
        // If activity is null, neither finish nor navigation happens.
        presenter.activity?.finish()
        presenter.activity?.startActivity<MainActivity>()
    }
}
