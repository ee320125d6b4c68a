/*
 * Stacks a square head image of headWith pixels with a smaller square image pinned to the right
 * edge; setImage loads a URL into the head image.
 */
package com.draralio.ace.widget

import android.content.Context
import android.widget.ImageView
import android.widget.RelativeLayout

import com.draralio.net.loadUrlCircle

import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent

class UserHeadView(context: Context, headWith: Int = matchParent, vipWith: Int = context.dip(10)) : RelativeLayout(context) {

    private val head: ImageView
    private val vip: ImageView

    init {
        head = imageView { layoutParams = LayoutParams(headWith, headWith) }
        // Added second, so it draws over the head where the two overlap.
        vip = imageView { layoutParams = LayoutParams(vipWith, vipWith).apply {
            addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        } }
    }

    fun setImage(url: String){
        head.loadUrlCircle(url)
    }
}
