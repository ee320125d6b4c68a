/*
 * A settings screen built in createView: a title bar with a back arrow, a status line and two
 * rows. Each row opens AdolescentSetActivity with its style code. This screen stays open under it
 * until message receives ADOLESCENT_SETTING_FINISH or ADOLESCENT_SETTING_SUCCESS, which finishes
 * it.
 */
package com.draralio.ace.adolescent

import android.view.Gravity

import com.draralio.ace.R
import com.draralio.ace.base.BaseActivity
import com.draralio.ace.widget.TitleView
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.EventType

import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

/**
 * Settings of the running adolescent mode, opened after the password check (style 4): turn the mode
 * off (style 2) or change the password (style 3). It closes when the mode's set-up ends.
 */
class AdolescentSettingActivity : BaseActivity() {

    override fun createView() {
        verticalLayout {
            ankoView({ TitleView(it) }, 0) {
                imageLeft.imageResource = R.mipmap.icon_back_black
                titleText.text = "青少年模式"
                titleText.textColorResource = R.color.color_black
                // Only the left image acts. Other clicks on the title view are ignored.
                click = { if (it.id == R.id.title_view_leftImage) onBackPressed() }
            }.lparams(matchParent, dip(40)) {
                topMargin = dip(10)
            }
            textView {
                textSize = 14f
                textColorResource = R.color.color_999
                text = "青少年模式已开启，每日晚22点至次日凌晨6时期间无法使用软件。"
            }.lparams(matchParent, wrapContent) {
                leftMargin = dip(25)
                rightMargin = dip(25)
                topMargin = dip(30)
                bottomMargin = dip(30)
            }
            // Each pair is a row label and the style value passed on. The list order sets the rows
            // from top to bottom.
            listOf("关闭青少年模式" to 2, "修改密码" to 3).forEach { (title, style) ->
                textView {
                    text = title
                    textSize = 15f
                    textColorResource = R.color.color_black
                    gravity = Gravity.CENTER_VERTICAL
                    horizontalPadding = dip(25)
                    // This activity is not finished here; it waits in the back stack for the event
                    // handled in message.
                    onClick { startActivity<AdolescentSetActivity>("style" to style) }
                }.lparams(matchParent, dip(54))
            }
        }
    }

    override fun message(eventMessage: EventMessage) {
        // messageType is compared by reference (===), so it must be the same instance as the
        // EventType constant for the screen to close.
        if (eventMessage.messageType === EventType.ADOLESCENT_SETTING_FINISH || eventMessage.messageType === EventType.ADOLESCENT_SETTING_SUCCESS) finish()
    }
}
