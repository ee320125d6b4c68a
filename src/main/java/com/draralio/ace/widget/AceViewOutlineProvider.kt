package com.draralio.ace.widget

import android.annotation.TargetApi
import android.graphics.Outline
import android.os.Build
import android.view.View
import android.view.ViewOutlineProvider

/**
 * 圆角裁剪: clips the view to a rectangle with rounded corners of the given radius.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class AceViewOutlineProvider(private val radius: Float) : ViewOutlineProvider() {

    override fun getOutline(view: View, outline: Outline) {
        outline.setRoundRect(0, 0, view.width, view.height, radius)
    }
}
