/*
 * A banner that slides into view with a thumbnail of an uploaded cover and a fixed white message,
 * then slides back up after three seconds. show() animates the view to translationY 0 and starts a
 * main-thread coroutine that calls hide(). The small handle at the bottom lets the user drag the
 * whole view, and releasing it either slides the view up or snaps it back and restarts the
 * countdown. The one job field holds the pending auto-hide: each new schedule cancels the previous
 * one, and detaching from the window cancels it too.
 */
package com.draralio.ace.widget

import android.content.Context
import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.draralio.ace.R
import com.draralio.helpers.startVisibilityWithAnim
import com.draralio.net.loadUrlRound
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.jetbrains.anko.*
import org.jetbrains.anko.sdk25.coroutines.onTouch

class UpdateToShareView(context: Context) : RelativeLayout(context) {
    private lateinit var uploadImage: ImageView
    /**
     * Pending auto-hide coroutine; touch-down cancels it so the view cannot start hiding while it
     * is being dragged.
     */
    var job: Job? = null

    init {
        backgroundColorResource = R.color.black_transparent2
        topPadding = context.dip(10)
        imageView {
            verticalPadding = context.dip(8)
            horizontalPadding = context.dip(10)
            layoutParams = RelativeLayout.LayoutParams(context.dip(50), context.dip(19)).apply {
                addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                addRule(RelativeLayout.CENTER_HORIZONTAL)
            }
            // rawY is measured on the screen, so the value stays steady while the view moves under
            // the finger.
            var downY = 0F
            // Dragging the handle moves the whole view; releasing decides whether it slides away or back.
            onTouch(returnValue = true) { _, event ->
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        job?.cancel()
                        downY = event.rawY
                    }
                    MotionEvent.ACTION_MOVE -> {
                        // The offset follows the finger directly: dragging 40px upward gives
                        // translationY -40.
                        this@UpdateToShareView.translationY = event.rawY - downY
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        // The threshold is a fifth of the height, using integer division: with
                        // height 100 it is -20, so an offset of -25 slides the view away and -15
                        // snaps it back.
                        if (this@UpdateToShareView.translationY < -this@UpdateToShareView.height / 5) {
                            this@UpdateToShareView.startVisibilityWithAnim(
                                View.GONE,
                                this@UpdateToShareView.translationY,
                                -this@UpdateToShareView.height.toFloat()
                            )
                            job?.cancel()
                            job = GlobalScope.launch(Dispatchers.Main) {
                                delay(3000)
                                if (isActive) hide()
                            }
                        } else {
                            // Snapping back restarts the full three-second countdown from the
                            // moment of release.
                            job?.cancel()
                            job = GlobalScope.launch(Dispatchers.Main) {
                                delay(3000)
                                if (isActive) hide()
                            }
                            this@UpdateToShareView.startVisibilityWithAnim(
                                View.VISIBLE,
                                this@UpdateToShareView.translationY,
                                0F
                            )
                        }
                    }
                }
            }
            setImageResource(R.drawable.background_colord8_round3)
        }

        linearLayout {
            verticalPadding = context.dip(12)
            leftPadding = context.dip(15)
            layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent)
            // uploadImage is lateinit and is assigned only here, so setCover works only after
            // construction has finished.
            uploadImage = imageView {
                setPadding(1, 1, 1, 1)
                backgroundResource = R.drawable.background_white_rect
            }.lparams(context.dip(39), context.dip(52))
            textView {
                text = "发布成功"
                textSize = 15F
                textColor = Color.WHITE
            }.lparams { leftMargin = context.dip(15) }
        }
    }

    fun setCover(coverPath: String) {
        uploadImage.loadUrlRound(coverPath, 5)
    }

    fun show() {
        // The animation starts from the current offset, so calling show() partway through a drag
        // or a slide continues from where the view is.
        startVisibilityWithAnim(View.VISIBLE, translationY, 0F)
        job?.cancel()
        job = GlobalScope.launch(Dispatchers.Main) {
            delay(3000)
            // The visibility check skips hide() when the view has already gone while the delay
            // ran.
            if (isActive && visibility == View.VISIBLE) hide()
        }
    }

    fun hide() {
        // An end offset of minus the height moves the view fully above the slot where it was laid
        // out.
        startVisibilityWithAnim(View.GONE, translationY, -height.toFloat())
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // GlobalScope is not tied to the view, so the timer is cancelled here to keep it from
        // touching a view that has left the window.
        job?.cancel()
        job = null
    }
}
