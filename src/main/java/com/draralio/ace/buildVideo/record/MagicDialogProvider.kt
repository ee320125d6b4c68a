/*
 * Builds a new MagicDialog on every call and wires its listener, progress-change and completion
 * callbacks to the same presenter through this package's adapter classes.
 */
package com.draralio.ace.buildVideo.record

import com.draralio.ace.buildVideo.MagicDialog

internal class MagicDialogProvider(private val context: RecordActivity, private val presenter: RecordPresenter) :
        () -> MagicDialog {
    override fun invoke(): MagicDialog {
        return MagicDialog(context, listener = MagicChangeListener(presenter),
                progressChange = BeautyChangeListener(presenter), magicComplete = HideAllUiAction(presenter))
    }
}
