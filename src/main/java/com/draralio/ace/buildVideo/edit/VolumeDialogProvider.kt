/*
 * Factory that builds a new VolumeChangeDialog for the stored activity and presenter each time it
 * is invoked.
 */
package com.draralio.ace.buildVideo.edit

import com.draralio.ace.buildVideo.VolumeChangeDialog

internal class VolumeDialogProvider(val activity: EditVideoActivity,
                                    val presenter: EditVideoPresenter):() ->VolumeChangeDialog{

    override fun invoke(): VolumeChangeDialog {
        return VolumeChangeDialog(activity, presenter = presenter)
    }

}
