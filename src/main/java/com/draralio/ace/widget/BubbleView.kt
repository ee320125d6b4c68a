/*
 * Builds a round badge with an icon above a label, and slides it off downward or back into place.
 * The init block stacks a filled circle image under a centered icon-and-text column and keeps the
 * label in text so callers can change it later. downHide and upShow share the isHide flag, so each
 * one animates only when the state actually changes, and a repeated call does nothing until the
 * other method runs.
 */
package com.draralio.ace.widget

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.animation.AccelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.draralio.ace.R
import com.draralio.common.AppConfig
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

class BubbleView(context: Context) : RelativeLayout(context) {
    lateinit var text: TextView
    /**
     * Set as soon as a hide is requested, before the animation finishes, so it tracks the
     * requested state rather than the animation's progress.
     */
    var isHide = false
    fun downHide() {
        if (!isHide) {
            isHide = true
            // Starting from the current translationY lets a hide begun mid-show continue from
            // where the view is; the end value is screenHeight minus top, e.g. top 1500 on a 1920
            // screen ends 420 pixels lower.
            val objectAnimator = ObjectAnimator.ofFloat(this, "translationY", translationY, AppConfig.screenHeight - top.toFloat())
            objectAnimator.duration = 100
            objectAnimator.interpolator = AccelerateInterpolator()
            objectAnimator.start()
        }
    }

    fun upShow() {
        if (isHide) {
            isHide = false
            // Zero translation puts the view back at its laid-out position.
            val objectAnimator = ObjectAnimator.ofFloat(this, "translationY", translationY, 0f)
            objectAnimator.duration = 100
            objectAnimator.interpolator = AccelerateInterpolator()
            objectAnimator.start()
        }
    }

    init {
        setBackgroundResource(R.drawable.background_coloraccent_ring)
        // The 5dp padding insets the filled circle so the ring background stays visible around it.
        dip(5).let {
            setPadding(it, it, it, it)
        }
        imageView {
            layoutParams = LayoutParams(matchParent, matchParent)
            setImageResource(R.drawable.background_coloraccent_circle)
        }
        verticalLayout {
            layoutParams = LayoutParams(wrapContent, wrapContent).apply {
                addRule(CENTER_IN_PARENT)
            }
            gravity = Gravity.CENTER_HORIZONTAL
            imageView {
                scaleType = ImageView.ScaleType.FIT_CENTER
                setImageResource(R.mipmap.icon_to_record_same)
                layoutParams = LinearLayout.LayoutParams(dip(31), dip(20))
            }
            text = textView(R.string.record_same_style) {
                textSize = 13f
                setTextColor(Color.WHITE)
            }.lparams(wrapContent, wrapContent) {
                topMargin = dip(3)
            }
        }
    }
}
