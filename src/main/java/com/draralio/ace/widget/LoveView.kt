/*
 * Full-size overlay that turns raw touches into single-tap, double-tap and long-press handling
 * through a lazily built GestureDetector. A double tap calls the stored doubleClick callback and
 * spawns a heart image at the touch point. The heart runs a timed set of linear animations and is
 * removed when the set ends. A long press, only when hosted by MainActivity, reveals the dimmed
 * unlike panel built in init, and tapping its icon posts an UNLIKE_VIDEO event on EventBus. Every
 * panel visibility change goes through setUnlikeVisibility, which reports it to the unLikeShow
 * callback.
 */
package com.draralio.ace.widget

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.TimeInterpolator
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout
import com.draralio.ace.R
import com.draralio.ace.main.MainActivity
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.EventType
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import java.util.Random

class LoveView(internal val mContext: Context) :RelativeLayout(mContext){
    /**
     * Callbacks set by the host receive this LoveView; while one is null, its gesture only gets
     * the built-in effects.
     */
    private var doubleClick: ((View) -> Unit)?=null
    private var singleClick: ((View) -> Unit)?=null

    //不喜欢的按钮
    var unLikeContainer: RelativeLayout
    lateinit var unlike: ImageView
    private var unLikeShow:((Boolean)->Unit) ?= null //不喜欢的展示
    init {
        // The panel covers the whole view and starts GONE; a click on the dark area around the
        // icon hides it without sending any event.
        unLikeContainer = relativeLayout {
            visibility = View.GONE
            backgroundColorResource = R.color.black_transparent
            onClick {
                setUnlikeVisibility(View.GONE)
            }
            layoutParams = RelativeLayout.LayoutParams(matchParent, matchParent)
            verticalLayout {
                gravity = Gravity.CENTER
                unlike = imageView {
                    imageResource = R.mipmap.icon_main_unlike
                    onClick {
                        setUnlikeVisibility(View.GONE)
                        // Only this icon posts the unlike event; the background click above just
                        // hides the panel.
                        EventBus.getDefault().post(EventMessage(EventType.UNLIKE_VIDEO))
                    }
                }.lparams(dip(65), dip(59))
                textView {
                    textSize = 16f
                    text = "不感兴趣"
                    textColor = Color.WHITE
                    typeface = Typeface.DEFAULT_BOLD
                    singleLine = true
                }.lparams {
                    topMargin = dip(20)
                }
            }.lparams {
                addRule(RelativeLayout.CENTER_IN_PARENT)
            }
        }
    }

    companion object {
        /**
         * Builds, but does not start, a linear animator for any float property named by
         * propertyName, from from to to over time ms after delayTime ms; the helpers below follow
         * the same pattern with a fixed property.
         */
        fun scale(view: View, propertyName: String, from: Float, to: Float, time: Long, delayTime: Long): ObjectAnimator {
            return ObjectAnimator.ofFloat(view, propertyName, from, to).apply {
                interpolator = LinearInterpolator()
                startDelay = delayTime
                duration = time
            }
        }

        fun translationX(view: View, from: Float, to: Float, time: Long, delayTime: Long): ObjectAnimator {
            return ObjectAnimator.ofFloat(view, "translationX", from, to).apply {
                interpolator = LinearInterpolator()
                startDelay = delayTime
                duration = time
            }
        }

        fun translationY(view: View, from: Float, to: Float, time: Long, delayTime: Long): ObjectAnimator {
            return ObjectAnimator.ofFloat(view, "translationY", from, to).apply {
                interpolator = LinearInterpolator()
                startDelay = delayTime
                duration = time
            }
        }

        fun alpha(view: View, from: Float, to: Float, time: Long, delayTime: Long): ObjectAnimator {
            return ObjectAnimator.ofFloat(view, "alpha", from, to).apply {
                interpolator = LinearInterpolator()
                startDelay = delayTime
                duration = time
            }
        }

        /**
         * With a single value, ObjectAnimator starts from the view's current rotation; the
         * identity interpolator gives the same linear timing as the other helpers.
         */
        fun rotation(view: View, time: Long, delayTime: Long, vararg values: Float): ObjectAnimator {
            return ObjectAnimator.ofFloat(view, "rotation", *values).apply {
                duration = time
                startDelay = delayTime
                interpolator = TimeInterpolator { time -> time }
            }
        }
    }

    /**
     * Wall-clock time of the last double tap, used to drop single taps confirmed within 500 ms of
     * it.
     */
    var lastDoubleTime: Long = 0

    fun getSingleClick(): ((View) -> Unit)? {
        return singleClick
    }

    fun setSingleClick(singleClick: ((View) -> Unit)?) {
        this.singleClick = singleClick
    }

    fun getDoubleClick(): ((View) -> Unit)? {
        return doubleClick
    }

    fun setDoubleClick(doubleClick: ((View) -> Unit)?) {
        this.doubleClick = doubleClick
    }

    fun getUnLikeShow(): ((Boolean) -> Unit)? {
        return unLikeShow
    }

    fun setUnLikeShow(unLikeShow: ((Boolean) -> Unit)?) {
        this.unLikeShow = unLikeShow
    }

    /**
     * Returning true for every event keeps this view receiving the rest of each gesture, which the
     * detector needs in order to see a second tap or a held press.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        gestureDetector.onTouchEvent(event)
        return true
    }
    private val gestureDetector by lazy {
        GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
                // Example: a double tap at t=1000 ms and a tap confirmed at t=1400 ms gives 400,
                // which is not over 500, so singleClick is skipped.
                if (System.currentTimeMillis() - lastDoubleTime > 500) {
                    singleClick?.invoke(this@LoveView)
                }
                return true
            }

            override fun onLongPress(e: MotionEvent) {
                // A long press opens the panel only when the view lives in MainActivity; the icon
                // then grows from zero to full size on both axes in 100 ms.
                if (mContext is MainActivity){
                    setUnlikeVisibility(View.VISIBLE)
                    AnimatorSet().apply {
                        play(scale(unlike, "scaleX", 0f, 1.0f, 100, 0)).with(scale(unlike, "scaleY", 0f, 1.0f, 100, 0))
                    }.start()
                }
            }

            override fun onDoubleTap(event: MotionEvent): Boolean {
                //双击
                lastDoubleTime = System.currentTimeMillis()
                doubleClick?.invoke(this@LoveView)
                //目标控件
                val view = ImageView(mContext).apply {
                    // The heart is 300x300 px: leftMargin centres it on the touch x and topMargin
                    // puts its bottom edge at the touch y, so a tap at (400, 800) gives margins
                    // 250 and 500.
                    layoutParams = RelativeLayout.LayoutParams(300,300).apply {
                        leftMargin = event.x.toInt() - 150
                        topMargin = event.y.toInt() - 300
                    }
                    setImageDrawable(resources.getDrawable(R.mipmap.icon_double_click_like))

                }
                this@LoveView.addView(view)
                val alphaToShow =
                    alpha(view, 0f, 1f, 100, 0)//透明度0-1
                val scaleXToShow =
                    scale(view, "scaleX", 2f, 0.9f, 100, 0)//x轴缩放 2-0.9倍
                val scaleYToShow =
                    scale(view, "scaleY", 2f, 0.9f, 100, 0)//y轴缩放 2-0.9倍
                // The index is 0..7, matching the eight angles in rotationAngles.
                val rotation = rotation(view, 0, 0, rotationAngles[Random().nextInt(8)])//随机旋转角度

                //心出现
                val scaleXToBounce = scale(view, "scaleX", 0.9f, 1.0f, 50, 150)//x轴恢复原大小
                val scaleYToBounce = scale(view, "scaleY", 0.9f, 1.0f, 50, 150)//y轴恢复原大小
                //主动画
                val translationYMain = translationY(view, 0f, -600f, 800, 400)
                //心透明消失，放大3倍
                val alphaToHide = alpha(view, 1f, 0f, 300, 400)//透明消失
                val scaleXToHide = scale(view, "scaleX", 1f, 3f, 700, 400)//x轴放大倍数
                val scaleYToHide = scale(view, "scaleY", 1f, 3f, 700, 400)//y轴放大倍数

                val animatorSet = AnimatorSet()
                // All animators start together and their start delays order the phases: 0–100 ms
                // fade in and shrink from 2x to 0.9x, 150–200 ms settle back to 1x, then from 400
                // ms fade out over 300 ms while growing to 3x over 700 ms and rising.
                animatorSet.play(scaleXToShow).with(scaleYToShow).with(rotation).with(alphaToShow)
                        .with(scaleXToBounce).with(scaleYToBounce)
                        .with(translationYMain)//Y坐标移动
                        .with(alphaToHide).with(scaleXToHide).with(scaleYToHide)
                animatorSet.start()
                // Once the set ends, the heart is taken out of the layout, so repeated double taps
                // do not keep adding views.
                animatorSet.addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        removeViewInLayout(view)
                    }
                })
                return true
            }
        })
    }

  /**
   * Hiding the panel on detach also fires unLikeShow with true if the panel was showing.
   */
  override   fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        setUnlikeVisibility(View.GONE)
    }
    /**
     * Candidate tilt angles in degrees for the heart; the double-tap code picks one by a random
     * index in 0..7.
     */
    var rotationAngles = floatArrayOf(-20f, -25f, 5f, 0f, 5f, 10f, 15f, 20f)
    /**不喜欢控件显示设置*/
    internal fun setUnlikeVisibility(v: Int) {
        // Acts only on a real change, so a repeated hide fires no callback; unLikeShow gets true
        // when the new value is GONE and false otherwise, as for VISIBLE from the long press.
        if (v != unLikeContainer.visibility) {
            unLikeShow?.invoke(v == View.GONE)
            unLikeContainer.visibility = v
        }
    }
}
