/*
 * Creates a new MusicCutDialog bound to the recording activity and presenter each time it is
 * invoked; no instance is cached.
 */
package com.draralio.ace.buildVideo.record

import com.draralio.ace.buildVideo.MusicCutDialog

internal class MusicCutDialogProvider(private val context: RecordActivity,
                             private val presenter: RecordPresenter) : () -> MusicCutDialog {
    override fun invoke(): MusicCutDialog {
        return MusicCutDialog(context, presenter = presenter)
    }
}
