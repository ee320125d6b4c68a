/*
 * Lays out a central image with a ring of item views that fly from the center to evenly spaced
 * points on a circle. setList queues a rebuild that removes the old item views from container and
 * builds new ones through createItem, which places each item at its angle, starts its delayed
 * animation and records it in views. reset replays that fly-out for the existing views. clickItem
 * receives the tapped item's index. The init block adds container before mainView, so the main
 * image draws above the items while they sit at the center.
 */
package com.draralio.ace.widget

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.draralio.ace.R
import com.draralio.common.entity.ThinkEntity
import com.draralio.net.loadUrl
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

class CircleMenuView(context: Context) : RelativeLayout(context) {
    private val mainHeight = dip(80)
    /**
     * Used as both the width of each item column and the side of its square image.
     */
    private var iconHeight = dip(37)
    private val mainView: ImageView
    var mainIconID = R.mipmap.icon_avatar_defult
        set(value) {
            field = value
            mainView.setImageResource(value)
        }
    var clickItem: ((position: Int) -> Unit)? = null
    var dataList = mutableListOf<ThinkEntity.Item>()
    var radius = dip(100)
    /**
     * Angle in degrees between neighbouring items; setList sets it to 360 divided by the item
     * count, so 4 items sit 90 degrees apart, and an empty list gives Infinity but builds no
     * items.
     */
    private var degree = 45.0
    private val views = mutableListOf<View>()
    private val container: RelativeLayout


    // Builds one item and animates it out to its place on the circle around the main icon
    private var createItem: (position: Int, item: ThinkEntity.Item) -> View = { position, item ->
        if (position == 0) {
            // Position 0 starts a new batch, so stale entries are dropped before this batch is
            // recorded.
            views.clear()
        }
        val reLp = LayoutParams(iconHeight, wrapContent).apply {
            addRule(CENTER_IN_PARENT)
        }
        val iconView = context.verticalLayout {
            gravity = Gravity.CENTER
            // The position captured here is the item's index in dataList at build time.
            onClick { clickItem?.invoke(position) }
            layoutParams = reLp
            imageView {
                // Only a non-null, non-empty icon URL is loaded; otherwise the image stays blank.
                item.icon?.let { if (it.isNotEmpty()) loadUrl(it) }
                layoutParams = LinearLayout.LayoutParams(iconHeight, iconHeight)
            }
            textView(item.title) {
                gravity = Gravity.CENTER
                setTextColor(Color.WHITE)
            }.lparams(-2, -2) {
                topMargin = dip(2)
            }
        }
        val x = radius * Math.sin(Math.toRadians(degree * position))
        val y = radius * Math.cos(Math.toRadians(degree * position))
        playAnimator(iconView, x.toFloat(), (-y.toFloat()))
        views.add(iconView)
        iconView
    }

    /**
     * Both axes start from zero together, wait 400 ms and run for 400 ms, and the overshoot
     * interpolator carries each item slightly past its target before it settles.
     */
    private fun playAnimator(view: View, x: Float, y: Float) {
        val animX = ObjectAnimator.ofFloat(view, "translationX", 0f, x)
        animX.duration = 400
        animX.interpolator = OvershootInterpolator()
        val animY = ObjectAnimator.ofFloat(view, "translationY", 0f, y)
        animY.duration = 400
        animY.interpolator = OvershootInterpolator()
        val animatorSet = AnimatorSet()
        animatorSet.play(animX).with(animY)
        animatorSet.startDelay = 400
        animatorSet.start()
    }

    fun reset() {
        views.forEachIndexed { index, view ->
            view.clearAnimation()
            // Zeroing the translation snaps each item back to the center, since the animation
            // always starts from 0.
            view.translationX = 0f
            view.translationY = 0f
            // Angle 0 points straight up: sin gives the horizontal offset, and the negated cos
            // moves items upward because screen y grows downward. With radius 100 and 90 degrees,
            // item 1 lands 100 right of center and item 2 lands 100 below it.
            val x = radius * Math.sin(Math.toRadians(degree * index))
            val y = radius * Math.cos(Math.toRadians(degree * index))
            playAnimator(view, x.toFloat(), -(y.toFloat()))
        }
    }


    fun setList(list: List<ThinkEntity.Item>? = null) {
        // The work is posted, so dataList and views keep the old items until the queued block
        // runs.
        post {
            views.forEach {
                // Removing without requesting layout is enough because the addView calls below
                // trigger a new layout.
                container.removeViewInLayout(it)
            }
            views.clear()
            dataList.clear()
            if (list != null) {
                // A null list leaves the menu empty; a non-null list is copied, so later changes
                // to the caller's list don't reach dataList.
                dataList = list.toMutableList()
                degree = 360.0 / dataList.size
                dataList.forEachIndexed { index, item ->
                    container.addView(createItem(index, item))
                }
            }
        }
    }

    init {
        container = relativeLayout {
            layoutParams = LayoutParams(matchParent, matchParent)
        }
        mainView = imageView {
            layoutParams = LayoutParams(mainHeight, mainHeight).apply {
                addRule(CENTER_IN_PARENT)
            }
            setImageResource(mainIconID)
        }

    }

}
