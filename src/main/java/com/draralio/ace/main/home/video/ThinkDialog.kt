/*
 * Bottom dialog whose content is a circular menu of ThinkEntity items with a 120dp radius, 344dp
 * tall and centred in a padded dark panel. createView builds the panel and keeps the menu in
 * circleMenuView. Taps on a menu item pass an Int to the clickItem callback given to the
 * constructor, and are dropped when that callback is null.
 */
package com.draralio.ace.main.home.video

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.draralio.ace.R
import com.draralio.ace.dialog.BottomDialog
import com.draralio.ace.widget.CircleMenuView
import com.draralio.common.entity.ThinkEntity
import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout

class ThinkDialog(
        context: Context,
        theme: Int = R.style.Dialog_Bottom_transparent,
        private val clickItem: ((Int) -> Unit)? = null
) : BottomDialog(context, theme) {

    /**
     * Assigned only in createView, so setList and show throw UninitializedPropertyAccessException
     * if called before it has run.
     */
    lateinit var circleMenuView: CircleMenuView
    override fun createView(context: Context): View {
        // Built with the dialog's own context rather than the parameter
        return this.context.relativeLayout {
            backgroundColorResource = R.color.color_302F44
            padding = dip(10)
            circleMenuView = ankoView({ CircleMenuView(it) }, 0) {
                mainIconID = R.mipmap.icon_main_think
                clickItem = {
                    this@ThinkDialog.clickItem?.invoke(it)
                }
                radius = dip(120)
            }.lparams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dip(344)
            ) {
                addRule(RelativeLayout.CENTER_HORIZONTAL)
            }
        }
    }

    fun setList(data: List<ThinkEntity.Item>? = null) {
        circleMenuView.setList(data)
    }

    fun show(data: List<ThinkEntity.Item>? = null) {
        // Items are set before super.show so the menu appears populated, and reset runs after the
        // dialog is shown.
        circleMenuView.setList(data)
        super.show()
        circleMenuView.reset()
    }
}
