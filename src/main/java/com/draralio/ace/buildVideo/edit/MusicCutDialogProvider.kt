/*
 * Factory that builds a new MusicCutDialog for the stored activity and presenter each time it is
 * invoked.
 */
package com.draralio.ace.buildVideo.edit

import com.draralio.ace.buildVideo.MusicCutDialog

internal class MusicCutDialogProvider(val activity: EditVideoActivity,
                                      val presenter: EditVideoPresenter):() ->MusicCutDialog {

    override fun invoke(): MusicCutDialog {
        return MusicCutDialog(activity, presenter = presenter)
    }

}
