/*
 * Dialog callback whose invoke ignores the dialog and changes no state.
 */
package com.draralio.ace.buildVideo.record

import android.content.DialogInterface

internal object DeleteCancelListener : (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) {
    }
}
