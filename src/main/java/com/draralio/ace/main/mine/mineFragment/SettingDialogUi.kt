/*
 * Builds the content view of a settings pop-up with Anko: a white RelativeLayout holding three
 * full-width text rows and a smaller cancel label at the bottom right. Each click is forwarded to
 * a method on the held MineFragment, so the fragment decides what each choice does. Rows are
 * stacked only through ids, each placed below the previous row's id.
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
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalPadding

/*******************************************************************************
SettingDialog弹窗页面

────────────────────────────────────
 ┌───────────────────────────────┐
 │  二维码名片                   │
 │  个人资料                     │
 │  设置                         │
 │                                │
 │                        取消    │
 └───────────────────────────────┘

接口：
    settingQrCodeClick
       点击 二维码名片 时在fragment中触发的监听
    settingPersonalClick
       点击 个人资料 时在fragment中触发的监听
    settingSettingClick
       点击 设置 时在fragment中触发的监听
    settingDismissClick
       点击按钮时在fragment中触发的监听


*******************************************************************************/
internal class SettingDialogUi(private val fragment: MineFragment) {

    /**
     * Adds the whole view tree to ui in one pass and keeps no reference to the views it creates.
     */
    fun init(ui: AnkoContext<Fragment>) {
            //最外层容器
            ui.relativeLayout {
                horizontalPadding = dip(10)
                verticalPadding = dip(10)
                backgroundColor = Color.WHITE

                textView(R.string.my_qrcode) {
                    textSize = 17f
                    // This id anchors the next row's below rule; without it that row would sit at
                    // the top of the parent and overlap this one.
                    id = R.id.mine_qr_code
                    textColor = Color.BLACK
                    gravity = Gravity.CENTER_VERTICAL
                    // The coroutine variant of onClick runs the handler in a coroutine on the UI
                    // context, so the fragment method is called on the main thread.
                    onClick {
                        fragment.settingQrCodeClick()
                    }
                }.lparams(width = matchParent, height = dip(40)) {
                    leftMargin = dip(5)
                }

                textView(R.string.personal_information) {

                    id = R.id.mine_dialog_personal
                    textSize = 17f
                    gravity = Gravity.CENTER_VERTICAL
                    textColor = Color.BLACK
                    onClick {
                        fragment.settingPersonalClick()
                    }
                }.lparams(width = matchParent, height = dip(40)) {
                    below(R.id.mine_qr_code)
                    leftMargin = dip(5)
                }

                textView(R.string.setting) {
                    id = R.id.mine_dialog_setting
                    textColor = Color.BLACK
                    textSize = 17f
                    gravity = Gravity.CENTER_VERTICAL
                    onClick {
                        fragment.settingSettingClick()
                    }
                }.lparams(width = matchParent, height = dip(40)) {
                    // Chains the third row under the second; each row is 40dp tall, so the three
                    // rows fill the first 120dp inside the 10dp padding.
                    below(R.id.mine_dialog_personal)
                    leftMargin = dip(5)
                }

                //取消按钮
                textView(R.string.cancel_text) {
                    textSize = 15f
                    padding = dip(4)
                    textColorResource = R.color.colorAccent
                    onClick {
                        fragment.settingDismissClick()
                    }
                }.lparams {
                    // Aligned right and placed under the last row with a 10dp top gap, the cancel
                    // label lands in the bottom-right corner; it needs no id because nothing is
                    // positioned relative to it.
                    alignParentRight()
                    below(R.id.mine_dialog_setting)
                    rightMargin = dip(4)
                    topMargin = dip(10)
                }

            }
    }

}
