/*
 * Dialog callback that does nothing when the back dialog is cancelled.
 */
package com.draralio.ace.buildVideo.edit

import android.content.DialogInterface

internal object BackCancelHandler : (DialogInterface) -> Unit {

    override fun invoke(it: DialogInterface) {

    }

}
