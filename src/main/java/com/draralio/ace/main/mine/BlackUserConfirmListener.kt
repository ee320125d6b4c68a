/*
 * Dialog callback for confirming a block: it calls the presenter model's blackUser with 1, then
 * switches the given TextView's label to the unblack string.
 */
package com.draralio.ace.main.mine

import android.content.DialogInterface
import android.widget.TextView
import com.draralio.ace.R
import org.jetbrains.anko.textResource

/**
 * 用户确认拉入黑名单
 */
internal class BlackUserConfirmListener(private val presenter: MinePresenter,
                                        private val blackView: TextView) : (DialogInterface)->Unit {
    override fun invoke(dialog: DialogInterface) {
        presenter.mineModel.blackUser(1)
        // The label changes right after the model call returns, on the thread that runs this
        // callback.
        blackView.textResource = R.string.unblack
    }

}
