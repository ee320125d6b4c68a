/*
 * A modal card made with Anko in the constructor argument. It is handed to CommonDialog with the
 * transparent style and two false flags. init finds the two buttons by tag and by id, and setStyle
 * can swap the message.
 */
package com.draralio.ace.adolescent

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.draralio.ace.R
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.EventType
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.*
import org.jetbrains.anko.sdk25.coroutines.onClick

/**
 * 青少年模式时间锁：cannot be dismissed. "输入密码" leads to the password screen that turns the
 * mode off (style 2); "我知道了" posts ADOLESCENT_KNOWN, which closes the main screen.
 */
class AdolescentAlertDialog(context: Context) : CommonDialog(context.relativeLayout {
    verticalLayout {
        gravity = Gravity.CENTER_HORIZONTAL
        backgroundResource = R.drawable.background_white_round3
        padding = dip(20)
        imageView {
            imageResource = R.mipmap.icon_san
        }.lparams(dip(80), dip(80))
        textView {
            // setStyle finds this view by this tag. Until setStyle(2) is called, it shows the
            // rest-period text.
            tag = "content"
            textSize = 15f
            textColor = Color.BLACK
            text = "每日22时至次日6时为休息时间，当前无法继续使用，需输入监护人密码才能继续使用"
        }.lparams { topMargin = dip(10) }
        button("输入密码") {
            // init looks up this tag to attach the password-screen click.
            tag = "password"
            textColor = Color.WHITE
            backgroundResource = R.drawable.background_color1096f4_round8
        }.lparams(matchParent, dip(45)) { topMargin = dip(20) }
        button("我知道了") {
            // AdolescentDialog uses the same id. Each dialog searches only its own contentView, so
            // the two never clash.
            id = R.id.adolescent_dialog_know
            textColorResource = R.color.color_666
            backgroundDrawable = null
        }.lparams(matchParent, dip(45))
    }.lparams(dip(280), wrapContent) {
        addRule(RelativeLayout.CENTER_IN_PARENT)
    }
}, R.style.AlertDialogTransparent, false, false) {

    init {
        contentView.findViewWithTag<View>("password").onClick {
            // The dialog stays open under the password screen; only "我知道了" dismisses it here.
            context.startActivity<AdolescentSetActivity>("style" to 2)
        }
        contentView.find<View>(R.id.adolescent_dialog_know).onClick {
            dismiss()
            EventBus.getDefault().post(EventMessage(EventType.ADOLESCENT_KNOWN))
        }
    }

    /**
     * Style 2 is the time-limit lock; any other style keeps the rest-period text.
     */
    fun setStyle(style: Int) {
        // The text is replaced only for style 2, and nothing puts the rest-period text back, so a
        // dialog set to style 2 keeps that text.
        if (style == 2) {
            contentView.findViewWithTag<TextView>("content").text = "你今日的使用时长已超过40分钟，需输入监护人密码才能继续使用"
        }
    }
}
