/*
 * Extension functions that create layout params for one parent type, run the init lambda on them,
 * attach them to the view and return that same view, so the call chains inside Anko layout code.
 * Width and height default to WRAP_CONTENT.
 */
package com.draralio.common

import android.support.constraint.ConstraintLayout
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout

/**
 *  为了能够使用anko将layout中的view生成relativeLayout.LayoutPrame
 */
inline fun <T: View> T.relativeParams(width: Int = ViewGroup.LayoutParams.WRAP_CONTENT, height: Int = ViewGroup.LayoutParams.WRAP_CONTENT, init: RelativeLayout.LayoutParams.() -> Unit = {}): T {
    val layoutParams = RelativeLayout.LayoutParams(width, height)
    // Init runs before the assignment, so the view gets the params already configured.
    layoutParams.init()
    this.layoutParams = layoutParams
    return this
}


/**
 *  为了能够使用anko将layout中的view生成linearLayout.LayoutPrame
 */
inline fun <T: View> T.linearParams(width: Int = ViewGroup.LayoutParams.WRAP_CONTENT, height: Int = ViewGroup.LayoutParams.WRAP_CONTENT, init: LinearLayout.LayoutParams.() -> Unit = {}): T {
    val layoutParams = LinearLayout.LayoutParams(width, height)
    layoutParams.init()
    this.layoutParams = layoutParams
    return this
}


/**
 *  为了能够使用anko将layout中的view生成ConstraintLayout.LayoutParams，设置后先校验
 */
inline fun <T: View> T.constraintParams(width: Int = ViewGroup.LayoutParams.WRAP_CONTENT, height: Int = ViewGroup.LayoutParams.WRAP_CONTENT, init: ConstraintLayout.LayoutParams.() -> Unit = {}): T {
    val layoutParams = ConstraintLayout.LayoutParams(width, height)
    layoutParams.init()
    // Validate runs after init, so it works on the constraints the lambda set.
    layoutParams.validate()
    this.layoutParams = layoutParams
    return this
}
