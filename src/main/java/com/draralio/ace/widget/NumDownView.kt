/*
 * Shows a full-size countdown overlay: a large centered number counts down from startNum to zero,
 * then a fixed label is shown, and finally the view hides and runs the completion callback. Each
 * step runs in a main-thread coroutine that sets the text, may queue a sound, decrements num and
 * starts a scale-and-fade animation. When that animation ends, its listener calls runNext again
 * while the view is visible, which chains the steps together. Register complete() before start().
 * Both reset() and detaching cancel pending jobs, and detaching releases the SoundPool, which is
 * rebuilt on the next attach.
 */
package com.draralio.ace.widget

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.media.AudioManager
import android.media.SoundPool
import android.os.Build
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.ScaleAnimation
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.draralio.ace.R
import com.draralio.common.utils.e

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView

class NumDownView(context: Context) : FrameLayout(context) {

    /**
     * stepJob schedules the next shown value and hideJob hides the view after the last one; each
     * is cancelled before it is replaced, so at most one of each is pending.
     */
    private var stepJob: Job? = null
    private var hideJob: Job? = null

    /**
     * Returned by onTouchEvent; when true the overlay consumes touches so views beneath it get
     * none.
     */
    var touchAble = false
    private var numText: TextView? = null
    var hasSound = true

    var mSoundPool: SoundPool? = null
    /**
     * A value of 0 or null means no sample is loaded, and the play helpers then stay silent.
     */
    var tickID: Int? = 0
    var goID: Int? = 0

    init {
        relativeLayout {
            numText = textView {
                textSize = 72f
                textColor = Color.WHITE
                typeface = Typeface.DEFAULT_BOLD
                gravity = Gravity.CENTER
                setShadowLayer(5f, 1f, 1f, ContextCompat.getColor(context, R.color.black_transparent))
            }.lparams(matchParent, matchParent) {
                addRule(RelativeLayout.CENTER_IN_PARENT)
            }
        }

        // The view starts hidden; runNext makes it visible on the first step, and the listener
        // only continues while it is visible.
        visibility = View.GONE
    }

    /**
     * With startNum 3 the display runs 3, 2, 1, then the label, which is startNum + 1 steps before
     * hiding.
     */
    var startNum = 3
    private var num = 3
    var startDelay = 300L
    private var callBack: (() -> Unit)? = null
    var durationItem: Long = 700

    fun complete(callBack: () -> Unit) {
        this.callBack = callBack
    }

    /**
     * Built lazily on first use, after listener already exists, so durationItem is read only once;
     * later changes have no effect. The view scales from 5x down to 1x about its center while
     * fading in. The listener sits only on the scale animation, so runNext fires once per step.
     */
    val set by lazy {
        val set = AnimationSet(true)
        val scaleAni = ScaleAnimation(5f, 1f, 5f, 1f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f)
        val alphaAni = AlphaAnimation(0f, 1f)
        set.duration = durationItem
        scaleAni.setAnimationListener(listener)
        set.addAnimation(scaleAni)
        set.addAnimation(alphaAni)
        set.interpolator = AccelerateInterpolator()
        set
    }

    val listener = object : Animation.AnimationListener {
        override fun onAnimationRepeat(animation: Animation?) {
        }

        override fun onAnimationEnd(animation: Animation?) {
            // After reset() sets GONE, an animation end does not restart the chain.
            if (visibility == View.VISIBLE) {
                runNext()
            }
        }

        override fun onAnimationStart(animation: Animation?) {
        }

    }

    fun start() {
        numText?.clearAnimation()
        hideJob?.cancel()
        num = startNum
        if (num == 0) {
            numText?.text = "开始"
        } else {
            numText?.text = num.toString()
        }
        runNext()
    }

    private fun runNext() {
        // Example: with startNum 3, num reaches -1 once the label has been shown, so the label's
        // animation end lands here.
        if (num < 0) {
            hideJob?.cancel()
            hideJob = GlobalScope.launch(Dispatchers.Main) {
                delay(300)
                // If reset(), start() or detaching cancelled the job, the hide and the callback
                // are skipped.
                if (isActive) {
                    visibility = View.GONE
                    callBack?.invoke()
                }
            }
        } else {
            stepJob?.cancel()
            // the first number shows at once, later ones wait for startDelay
            val delayTime = if (num == startNum) 0L else startDelay
            stepJob = GlobalScope.launch(Dispatchers.Main) {
                delay(delayTime)
                if (isActive) {
                    if (num == 0) {
                        numText?.text = "开始"
                        playGo()
                    } else {
                        numText?.text = num.toString()
                        playTick()
                    }
                    // Decremented before the animation starts, so the listener's runNext sees the
                    // next value.
                    num--
                    numText?.startAnimation(set)
                    visibility = View.VISIBLE
                }
            }
        }
    }

    fun reset() {
        numText?.clearAnimation()
        visibility = View.GONE
        stepJob?.cancel()
        stepJob = null
        hideJob?.cancel()
        hideJob = null
    }

    override fun onTouchEvent(event: MotionEvent?) = touchAble

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Posted so the pool is built after attaching completes.
        if (hasSound) {
            post {
                initSoundPool()
            }
        }
    }

    override fun onDetachedFromWindow() {
        stepJob?.cancel()
        stepJob = null
        hideJob?.cancel()
        hideJob = null
        super.onDetachedFromWindow()
        mSoundPool?.release()
        // Zeroed IDs make the play helpers skip until initSoundPool loads again.
        tickID = 0
        goID = 0
    }

    private fun initSoundPool() {
        // Both branches allow only one stream at a time.
        mSoundPool = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // API21 以上支持
            SoundPool.Builder().setMaxStreams(1).build()
        } else SoundPool(1, AudioManager.STREAM_MUSIC, 0)
        // load returns a nonzero sample ID on success; the checks below only log that result.
        tickID = mSoundPool?.load(context, R.raw.tick, 1)
        goID = mSoundPool?.load(context, R.raw.go, 1)
        if (tickID != 0 && tickID != null) {
            e("Ace", "tick success")
        }

        if (goID != 0 && goID != null) {
            e("Ace", "go success")
        }
    }

    internal fun playTick() {

        if (hasSound) {
            // Plays 600 ms after the text change, at full volume on both channels, with no loop
            // and normal rate.
            postDelayed({
                if ((tickID == 0 || tickID == null)) return@postDelayed
                val id = tickID ?: return@postDelayed
                mSoundPool?.play(id, 1f, 1f, 1, 0, 1f)
            }, 600)
        }
    }

    internal fun playGo() {
        if (hasSound) {
            postDelayed({
                // Same guard and timing as playTick, but for the sample played on the final label
                // step.
                if ((goID == 0 || goID == null)) return@postDelayed
                val id = goID ?: return@postDelayed
                mSoundPool?.play(id, 1f, 1f, 1, 0, 1f)
            }, 600)
        }
    }

}
