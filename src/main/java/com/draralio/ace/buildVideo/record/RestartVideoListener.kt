/*
 * Dialog callback that calls the presenter's resetVideo with true.
 */
package com.draralio.ace.buildVideo.record

import android.content.DialogInterface

internal class RestartVideoListener(private val presenter: RecordPresenter) : (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) {
        presenter.resetVideo(true)
    }
}
