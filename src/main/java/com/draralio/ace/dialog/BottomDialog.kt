/*
 * Shows a dialog pinned to the bottom of the window, as tall as its content, with its own window
 * animation and dismissal on an outside touch. The content comes from the createContent lambda,
 * run with the context as receiver, or else from createView, which by default gives an empty View.
 * A listener on the decor view sets fullscreen and hide-navigation flags again whenever the system
 * bars come back.
 */
package com.draralio.ace.dialog

import android.app.Dialog
import android.content.Context
import android.os.Build
import android.view.Gravity
import android.view.View
import com.draralio.ace.R
import org.jetbrains.anko.wrapContent

/**
 * 底部dialog
 */
open class BottomDialog(context: Context, theme: Int = R.style.Dialog_Bottom_transparent, private val createContent: (Context.() -> View)? = null) : Dialog(context, theme) {
    init {
        // 系统栏重新显示时再次隐藏
        window?.decorView?.setOnSystemUiVisibilityChangeListener {
            // The listener gets the new visibility flags, and 0 means no hiding flag is left, so
            // the bars have just reappeared.
            if (it == 0) {
                // From API 19, IMMERSIVE_STICKY hides the bars again after a swipe; older versions
                // use LOW_PROFILE instead.
                window?.decorView?.systemUiVisibility =
                        if (Build.VERSION.SDK_INT >= 19) (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                                View.SYSTEM_UI_FLAG_FULLSCREEN)
                        else (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                                View.SYSTEM_UI_FLAG_LOW_PROFILE or
                                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                                View.SYSTEM_UI_FLAG_FULLSCREEN)
            }
        }
        window?.setGravity(Gravity.BOTTOM)
        setCanceledOnTouchOutside(true)
        window?.setWindowAnimations(R.style.dialog_style_bottom)
        window?.attributes?.height = wrapContent
        if (createContent != null)
            // createView is called from this init block, before a subclass's own property
            // initializers run, so an override must not read its fields.
            setContentView(createContent.invoke(context))
        else
            setContentView(createView(context))
    }

    open fun createView(context: Context): View {
        return View(context)
    }
}
