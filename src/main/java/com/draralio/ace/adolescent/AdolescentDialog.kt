/*
 * The intro dialog of 青少年模式. The card is built with Anko and handed to CommonDialog. "开启青少年模式"
 * opens AdolescentIntroductionActivity and closes the dialog, and "我知道了" only closes it. Each show
 * writes the current time to ADOLESCENT_TIME.
 */
package com.draralio.ace.adolescent

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.RelativeLayout
import com.draralio.ace.R
import com.draralio.common.PreferenceKey
import com.draralio.common.put
import org.jetbrains.anko.*
import org.jetbrains.anko.sdk25.coroutines.onClick

/**
 * 青少年模式每日提示。Showing it stores the time in ADOLESCENT_TIME, so it comes again a day later.
 */
class AdolescentDialog(context: Context) : CommonDialog(context.relativeLayout {
    verticalLayout {
        gravity = Gravity.CENTER_HORIZONTAL
        backgroundResource = R.drawable.background_white_round3
        padding = dip(20)
        imageView {
            imageResource = R.mipmap.icon_san
        }.lparams(dip(80), dip(80))
        textView("青少年模式") {
            textSize = 18f
            textColor = Color.BLACK
        }.lparams { topMargin = dip(10) }
        textView("为呵护未成年人健康成长，我们推出了青少年模式。开启后每日22时至次日6时无法使用，单日使用时长超过40分钟需输入密码才能继续使用。") {
            textSize = 14f
            textColorResource = R.color.color_999
        }.lparams { topMargin = dip(10) }
        button("开启青少年模式") {
            // init looks up this tag to attach the click that opens the introduction.
            tag = "open"
            textColor = Color.WHITE
            backgroundResource = R.drawable.background_color1096f4_round8
        }.lparams(matchParent, dip(45)) { topMargin = dip(20) }
        button("我知道了") {
            id = R.id.adolescent_dialog_know
            textColorResource = R.color.color_666
            backgroundDrawable = null
        }.lparams(matchParent, dip(45))
    }.lparams(dip(280), wrapContent) {
        addRule(RelativeLayout.CENTER_IN_PARENT)
    }
}, R.style.AlertDialogTransparent, false, false) {

    init {
        contentView.findViewWithTag<View>("open").onClick {
            // The activity is started before dismiss, from the dialog's context.
            context.startActivity<AdolescentIntroductionActivity>()
            dismiss()
        }
        contentView.find<View>(R.id.adolescent_dialog_know).onClick { dismiss() }
    }

    override fun show() {
        super.show()
        // The time is written on every show, not on dismissal, so a shown dialog counts even if
        // the user never taps a button.
        context.put(PreferenceKey.ADOLESCENT_TIME, System.currentTimeMillis())
    }
}
