/*
 * Builds a transparent loading dialog with the Anko DSL: a 50dp spinner above a text label, inside
 * a rounded dark box centred across the window. The back key, an outside touch or a tap on the
 * layout closes it. setText returns the same dialog so calls can be chained, for example
 * setText(...) and then show().
 */
package com.draralio.ace.dialog

import android.content.Context
import android.graphics.Color
import android.support.v7.app.AlertDialog
import android.view.Gravity
import android.widget.ProgressBar
import android.widget.TextView
import com.draralio.ace.R
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.centerHorizontally
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.progressBar
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

/**
 * loading Dialog
 * 加载弹窗
 */
class LoadingDialog(context: Context) : AlertDialog(context, R.style.AlertDialogTransparent) {
    /**
     * Assigned in init, so it is always set once construction ends.
     */
    lateinit var progress: ProgressBar
    /**
     * Also set in init, but it is nullable, so setText uses a safe call.
     */
    var textContent: TextView? = null

    init {
        window?.attributes?.height = wrapContent
        window?.attributes?.width = wrapContent
        setCanceledOnTouchOutside(true)
        setCancelable(true)
        // The RelativeLayout only serves to centre the inner column horizontally.
        val relativeLayout = context.relativeLayout {
            verticalLayout {
                topPadding = dip(8)
                bottomPadding = dip(8)
                horizontalPadding = dip(12)
                backgroundResource = R.drawable.background_black_transparent_round9
                gravity = Gravity.CENTER_HORIZONTAL

                // R.style.WhiteTheme is passed as the progress bar's theme.
                progress = progressBar(R.style.WhiteTheme) {
                }.lparams(width = dip(50), height = dip(50))

                textContent = textView {
                    text = "加载中"
                    textSize = 14f
                    textColor = Color.WHITE
                }.lparams {
                    topMargin = dip(10)
                }
            }.lparams(width = wrapContent, height = wrapContent) {
                centerHorizontally()
            }
        }
        setView(relativeLayout)
        // Any tap on the content dismisses at once, whatever work is still running.
        relativeLayout.onClick {
            dismiss()
        }
    }

    /**
     * Returns this so the label can be set in the same expression that shows the dialog.
     */
    fun setText(text: String): LoadingDialog {
        textContent?.text = text
        return this
    }
}
