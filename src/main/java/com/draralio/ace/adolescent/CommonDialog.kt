/*
 * Alert dialog that shows a given view sized to wrap its content, with outside-touch and back
 * cancelling set from the constructor flags.
 */
package com.draralio.ace.adolescent

import android.support.v7.app.AlertDialog
import android.view.View
import com.draralio.ace.R
import org.jetbrains.anko.wrapContent

open class CommonDialog(val contentView: View, theme: Int = R.style.Base_ThemeOverlay_AppCompat_Dialog_Alert,
                   private val cancelOutSide: Boolean = true, private val cancelable: Boolean = true) :
        AlertDialog(contentView.context, theme) {

    init {
        window?.attributes?.height = wrapContent
        window?.attributes?.width = wrapContent
        setCanceledOnTouchOutside(cancelOutSide)
        setCancelable(cancelable)
        setView(contentView)
        // A tap on the content view itself also dismisses the dialog when cancelOutSide is true.
        contentView.setOnClickListener {
            if (cancelOutSide) dismiss()
        }
    }
}
