/*
 * Dialog callback that does nothing, so cancelling leaves all recording state unchanged.
 */
package com.draralio.ace.buildVideo.record

import android.content.DialogInterface

internal object OutShotCancelListener : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {}
}
