/*
 * Builds the white options dialog body for MineFragment: three full-width 40dp text rows stacked
 * top to bottom, then a smaller right-aligned cancel link, each click calling into the fragment's
 * presenter. Being a function from AnkoContext to Unit, it can be passed to an Anko UI builder.
 * Rows are chained by id through below(), so each anchor row must keep its id.
 */
package com.draralio.ace.main.mine.mineFragment

import android.graphics.Color
import android.support.v4.app.Fragment
import android.view.Gravity
import com.draralio.ace.R
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.below
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.sdk25.coroutines.onClick

/**
 * The presenter is read from the fragment when a row is clicked, not when the layout is built.
 */
class MoreDialogContent(private val fragment: MineFragment): (AnkoContext<Fragment>) -> Unit {
    override fun invoke(ui:AnkoContext<Fragment>) {
        ui.relativeLayout {
            horizontalPadding = dip(10)
            verticalPadding = dip(10)
            backgroundColor = Color.WHITE
            textView {
                id = R.id.mine_dialog_share
                textSize = 17f
                gravity = Gravity.CENTER_VERTICAL
                textColor = Color.BLACK
                // The share row hands its click to a handler object built with the fragment, while
                // the other rows call the presenter inline.
                onClick(MineShareCardClickHandler(fragment))
                setText(R.string.share_business_card)
            }.lparams(width = matchParent,height = dip(40)){
                leftMargin = dip(5)
            }
            textView {
                textSize = 17f
                id = R.id.mine_dialog_report
                textColor = Color.BLACK
                gravity = Gravity.CENTER_VERTICAL
                onClick { fragment.presenter.reportUser() }
                setText(R.string.report_user)
            }.lparams(width = matchParent,height = dip(40)){
                leftMargin = dip(5)
                // This stacks under the share row by its id, and the black row chains under this
                // one the same way.
                below(R.id.mine_dialog_share)
            }
            textView {
                textSize = 17f
                id = R.id.mine_dialog_black
                textColor = Color.BLACK
                gravity = Gravity.CENTER_VERTICAL
                onClick { fragment.presenter.blackUser() }
                setText(R.string.black)
            }.lparams(width = matchParent,height = dip(40)){
                leftMargin = dip(5)
                below(R.id.mine_dialog_report)
            }
            // Cancel has no id because no view is placed relative to it.
            textView {
                textSize = 15f
                padding = dip(4)
                textColorResource = R.color.colorAccent
                onClick { fragment.presenter.dismissDialog() }
               setText(R.string.cancel_text)
            }.lparams(wrapContent,wrapContent){
                // It sits at the right edge, 10dp under the black row.
                alignParentRight()
                below(R.id.mine_dialog_black)
                rightMargin = dip(4)
                topMargin = dip(10)
            }
        }
    }
}
