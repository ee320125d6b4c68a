/*
 * Wraps a given view in an AlertDialog sized to its content. The constructor flags decide whether
 * an outside touch or the back key cancels it. A tap on the content view also dismisses it, but
 * only when cancelOutSide is true.
 */
package com.draralio.ace.dialog

import android.support.v7.app.AlertDialog
import android.view.View
import com.draralio.ace.R
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.wrapContent

/**
 * 公共对话框
 */
open class CommonDialog(contentView: View, theme: Int = R.style.Base_ThemeOverlay_AppCompat_Dialog_Alert, cancelOutSide: Boolean = true, cancelable: Boolean = true) : AlertDialog(contentView.context, theme) {
    private val cancelOutSide = cancelOutSide
    private val cancelable = cancelable

    init {
        window?.attributes?.height = wrapContent
        window?.attributes?.width = wrapContent
        setCanceledOnTouchOutside(cancelOutSide)
        setCancelable(cancelable)
        setView(contentView)
        // The Anko coroutine onClick runs this handler in a coroutine on the main thread.
        contentView.onClick {
            if (cancelOutSide)
                dismiss()
        }

    }

}
