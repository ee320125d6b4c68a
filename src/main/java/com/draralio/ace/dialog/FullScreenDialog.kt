/*
 * Fills the window height with a dialog anchored at the bottom, closed by an outside touch and
 * opened with the bottom window animation. Its content comes from createContent when given, else
 * from the createView hook. setAnimations can swap in another animation style after the dialog is
 * built.
 */
package com.draralio.ace.dialog

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import com.draralio.ace.R
import org.jetbrains.anko.matchParent

/**
 * 全屏dialog
 */
open class FullScreenDialog(context: Context, theme: Int = R.style.Dialog_Bottom_transparent, private val createContent: (Context.() -> View)? = null) : Dialog(context, theme) {
    init {
        window?.setGravity(Gravity.BOTTOM)
        setCanceledOnTouchOutside(true)
        window?.setWindowAnimations(R.style.dialog_style_bottom)
        window?.attributes?.height = matchParent
        if (createContent != null)
            setContentView(createContent.invoke(context))
        else
            setContentView(createView(context))
    }

    open fun createView(context: Context): View {
        return View(context)
    }

    /**
     * This replaces the animation style set in init.
     */
    fun setAnimations(style: Int) {
        window?.setWindowAnimations(style)
    }

}
