/*
 * Overlays a game timer on a playing video. It is driven by the positions passed to setTime,
 * checked against the start and duration in the TimeGameInfo given to setData. A private state
 * moves from not started, to a number countdown run by NumDownView, to timing, to ended. The
 * countdown's completion callback moves it to timing, and either timer's completion callback ends
 * it. Type picks the widget shown: 1 counts up in TimeTextView, 2 counts down in TimeProgressBar,
 * and 0 shows nothing. Call setData before setTime; reset, or a position before the countdown
 * window, returns everything to not started.
 */
package com.draralio.ace.widget

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import com.draralio.ace.R
import com.draralio.ace.buildVideo.TimeGameInfo
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.wrapContent

class GamePlayView(context: Context) : FrameLayout(context) {

    private var timeProgressBar :TimeProgressBar? = null // 进度条
    private var timeText :TimeTextView? = null // 计时
    /**
     * Started by setTime when the countdown window opens; its completion callback is the only path
     * into the timing state.
     */
    var numDownView : NumDownView? = null // number
    /**
     * Set through setData; every later step reads its params.start and params.duration.
     */
    var info :TimeGameInfo? = null

    // 0:未开始 1:数字倒计时中 2:计时中 3:计时结束
    private var state = 0

    //1: 累加计时 2:累减计时
    var type :Int = 0
        set(value) {
            // Both widgets' visibility follows the new value, so at most one shows, and 0 or any
            // other value hides both.
            field = value
            timeProgressBar?.visibility = if (value == 2) View.VISIBLE else View.GONE
             // 1:累加
            timeText?.visibility = if (type == 1) View.VISIBLE else View.GONE
        }


    init {
        relativeLayout {
            // 累减
            timeProgressBar = ankoView({ TimeProgressBar(it) }, theme = 0) {
                // Reads the current type, which is still 0 during init, so the bar starts hidden
                // until setData assigns a type.
                visibility = if (this@GamePlayView.type == 2) View.VISIBLE else View.GONE
                progressColor = ContextCompat.getColor(context, R.color.colorAccent_transparent8)
                backCycleColor = ContextCompat.getColor(context, R.color.color_575757_transparent4)
                textSize = 24f
                // Reaching the end of the countdown (type 2) or of the count-up (type 1) ends the
                // game through timeComplete in either case.
                complete = {
                     timeComplete()
                }
            }.lparams(dip(45), dip(45))

            timeText = ankoView({ TimeTextView(it) }, theme = 0) {
                // 累加
                backgroundResource = R.drawable.background_coloree8321_transparent3_round3
                textColor = Color.WHITE
                visibility = if (this@GamePlayView.type == 1) View.VISIBLE else View.GONE
                gravity = Gravity.CENTER
                setShadowLayer(5f,1f,1f,ContextCompat.getColor(context, R.color.black_transparent))
                horizontalPadding = dip(8)
                verticalPadding =  dip(3)
                textSize = 20f
                // Starts at zero elapsed; setTime writes the elapsed time once the state reaches
                // timing.
                time = 0
                complete {
                    timeComplete()
                }
            }.lparams(wrapContent, wrapContent)

            numDownView = ankoView({ NumDownView(it) }, theme = 0) {
                startDelay = 0L
                startNum = 0 // 从第0个开始
                // 当倒计时完时
                complete {
                    // Moves the state from countdown to timing, so setTime starts feeding the
                    // timers.
                    numComplete()
                }
            }.lparams(matchParent,matchParent){
                addRule(RelativeLayout.CENTER_IN_PARENT)
                bottomMargin = dip(100)
            }

        }

    }

    private fun numComplete(){
        state = 2
    }

    private fun timeComplete(){
        // Clears the number countdown before marking the game ended; in state 3 setTime leaves
        // both timers untouched until the position falls back before the window.
        numDownView?.reset()
        state = 3
        info?.apply {
            timeText?.apply {
                // The count-up shows the full duration as its final value.
                time = info!!.params.duration
                if(this@GamePlayView.type == 1){
                    // Built once per round and reused; reset and detach null it, so the next round
                    // measures the sizes again.
                    if(animatorBig == null){
                        // Moves the text by half the size difference to centre it in this view; a
                        // 1080-wide view and a 200-wide text give 440. Scale grows from 0 to 2.2,
                        // running 500 ms after a 500 ms delay.
                        val translationX = ObjectAnimator.ofFloat(this, "translationX", 0F, (this@GamePlayView.width - this.width) / 2f)
                        val translationY = ObjectAnimator.ofFloat(this, "translationY", 0F, (this@GamePlayView.height - this.height) /  2f)
                        val scaleX = ObjectAnimator.ofFloat(this, "scaleX", 0F, 2.2F)
                        val scaleY = ObjectAnimator.ofFloat(this, "scaleY", 0F, 2.2F)
                        animatorBig = AnimatorSet()
                        animatorBig!!.play(translationX).with(translationY).with(scaleX).with(scaleY)
                        animatorBig!!.duration = 500
                        animatorBig!!.startDelay = 500
                    }
                    // The background is removed so only the enlarged text shows.
                    this@GamePlayView.timeText?.background = null
                    animatorBig?.start()
                }
            }
            // The progress bar is shown empty once the game ends.
            timeProgressBar?.nowTime = 0
        }

    }

    fun setData(info :TimeGameInfo?){
        this.info = info
        // Both widgets get the duration as their total, and the progress bar starts full because
        // it counts down. Type comes from params only when the game is enabled and duration
        // differs from start; otherwise 0 disables the overlay. A null info leaves type and
        // widgets as they were.
        info?.apply {
            timeText?.totalTime = info!!.params.duration // 总时间
            timeProgressBar?.apply {
                totalTime = info!!.params.duration // 总时间
                nowTime = info!!.params.duration
            }
            // 有无游戏
            this@GamePlayView.type = if(info!!.isAble && info!!.params.duration != info!!.params.start) info!!.params.type else 0
        }
        
    }


    fun setTime(nowTime :Long){
        info?.apply {
            // Type 0 means no game, so positions are ignored.
            if(this@GamePlayView.type <= 0) return
            // 什么时候开启绘制
            val start :Long = info!!.params.start
            // The window opens one countdown item before start, or 600 before it when NumDownView
            // or its durationItem is missing; with start 5000 it opens at 4400. A position before
            // the window resets a started game, as after seeking back.
            if(nowTime >= start - (numDownView?.durationItem?:600L) ){
                // Only the first position inside the window starts the countdown; positions during
                // it (state 1) are ignored.
                if(state == 0){
                    state = 1
                    numDownView?.start()
                }else if(state == 2 ){
                    when (this@GamePlayView.type) {
                        1 -> { // 累加
                            // Elapsed time since start: position 7000 with start 5000 shows 2000.
                            timeText?.time = (nowTime - info!!.params.start)
                        }
                        2 -> {// 累减
                            // Remaining time: duration 10000, start 5000 and position 7000 give
                            // 8000.
                            timeProgressBar?.nowTime = (info!!.params.duration - ( nowTime - info!!.params.start ))
                        }
                    }
                }
            }else{
                // 重新恢复
                if(state != 0)  reset()
            }
        }
    }

    /**
     * Returns the widgets, the state and the animation to their starting form, so the next pass
     * through the window runs again from the countdown.
     */
    fun reset(){
        timeProgressBar?.reset()
        timeText?.reset()
        numDownView?.reset()

        state = 0
        animatorBig?.cancel()
        animatorSmall?.cancel()

        animatorBig = null
        animatorSmall = null

        // Undoes the translation, the scale and the background removal that the end animation left
        // on the text.
        timeText?.translationX = 0F
        timeText?.translationY = 0F
        timeText?.scaleX = 1F
        timeText?.scaleY = 1F
        timeText?.apply {
            backgroundResource = R.drawable.background_coloree8321_transparent3_round3
        }

    }


    var animatorSmall :AnimatorSet? = null
    /**
     * Built lazily by timeComplete for the count-up ending; reset and onDetachedFromWindow cancel
     * and clear it.
     */
    var animatorBig :AnimatorSet? = null


    /**
     * Stops running animations when the view leaves the window and restores the text background
     * that timeComplete removed.
     */
    override fun onDetachedFromWindow() {
        animatorBig?.cancel()
        animatorSmall?.cancel()
        animatorBig = null
        animatorSmall = null
        timeText?.backgroundResource = R.drawable.background_coloree8321_transparent3_round3
        super.onDetachedFromWindow()
    }

}
