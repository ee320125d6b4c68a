/*
 * Produces a divider row with a white 12sp label centered in the parent and a 1 dp line filling
 * the space on each side of it. The holder adds no behavior of its own; the whole layout is built
 * once in the file-private createRootView and passed to BaseViewHolder. Both lines use
 * matchConstraint width, so each line's length is the space left between a parent edge and the
 * label, minus its two 10 dp margins.
 */
package com.draralio.ace.main.mine

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import com.draralio.ace.R
import com.draralio.ace.base.BaseViewHolder
import com.draralio.widget.LineView
import org.jetbrains.anko.constraint.layout.constraintLayout
import org.jetbrains.anko.constraint.layout.matchConstraint
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalPadding

/**
 * 分割线
 */
class BadgeLineViewHolder(context: Context) : BaseViewHolder(createRootView(context))

private fun createRootView(context: Context): View {
    return context.constraintLayout {

        verticalPadding = dip(15)
        // The children constrain themselves to this id; without it, their references to
        // badge_parent would have nothing to attach to.
        id = R.id.badge_parent

        textView {
            id  = R.id.badge_line_text
            text = "未解锁"
            textSize = 12f
            textColor = Color.WHITE
        }.lparams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT){
            // Constraining the label to all four parent edges centers it both horizontally and
            // vertically.
            leftToLeft = R.id.badge_parent
            rightToRight = R.id.badge_parent
            topToTop = R.id.badge_parent
            bottomToBottom = R.id.badge_parent
        }


        //left
        ankoView({ LineView(it) }, theme = 0){
            setBackgroundResource(R.color.white_transparent4)
        }.lparams(matchConstraint, dip(1)){
            leftToLeft = R.id.badge_parent
            // Ending this line at the label's left edge makes it stop 10 dp before the text,
            // whatever width the text has.
            rightToLeft = R.id.badge_line_text
            rightMargin = dip(10)
            leftMargin = dip(10)
            // Top and bottom constraints to the parent center the 1 dp line vertically, level with
            // the label.
            topToTop = R.id.badge_parent
            bottomToBottom = R.id.badge_parent
        }


        //right
        ankoView({ LineView(it) }, theme = 0) {
            setBackgroundResource(R.color.white_transparent4)
        }.lparams(matchConstraint, dip(1)){
            // This mirrors the left line, starting 10 dp after the label's right edge and running
            // to 10 dp short of the parent's right edge.
            leftToRight = R.id.badge_line_text
            rightToRight = R.id.badge_parent
            topToTop = R.id.badge_parent
            rightMargin = dip(10)
            leftMargin = dip(10)
            bottomToBottom = R.id.badge_parent
        }

    }
}
