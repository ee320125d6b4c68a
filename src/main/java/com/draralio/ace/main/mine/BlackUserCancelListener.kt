/*
 * Dialog callback for cancelling the block action; invoking it does nothing.
 */
package com.draralio.ace.main.mine

import android.content.DialogInterface

/**
 * 取消拉黑，不做处理
 */
internal object BlackUserCancelListener : (DialogInterface)->Unit {
    override fun invoke(dialog: DialogInterface) {
    }

}
