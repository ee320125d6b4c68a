/*
 * Shows an account-deletion warning screen and, after a confirmation dialog, asks the server to
 * delete the current user. createView binds the layout, wires the buttons and then builds the
 * styled warning text. The dialog's positive button calls onConfirm, which sends the user ID
 * through UserRest. On success the stored user is reset, a logout event is posted on EventBus,
 * third-party authorization is removed and MainActivity is started; on failure the error is shown
 * as a toast.
 */
package com.draralio.ace.setting

import android.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.lib.sharelib.ShareUtil
import com.draralio.ace.R
import com.draralio.ace.base.BaseActivity
import com.draralio.ace.main.MainActivity
import com.draralio.common.AppConfig
import com.draralio.common.entity.UserEntity
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.EventType
import com.draralio.common.utils.SpanUtils
import com.draralio.net.rest.UserRest
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

class RemoveAccountActivity : BaseActivity() {

    /**
     * These views are nullable because they are only assigned in createView, after the activity is
     * constructed.
     */
    var textRemove: TextView? = null
    var btnGiveUp: Button? = null
    var btnNext: Button? = null

    override fun createView() {

        setContentView(R.layout.activity_remove_account)
        (findViewById<View>(R.id.title) as TextView).text = "确认注销重要提醒"
        textRemove = findViewById(R.id.tv_remove_account_desc)
        btnGiveUp = findViewById(R.id.btn_give_up)
        btnNext = findViewById(R.id.btn_next)

        btnGiveUp?.setOnClickListener { finish() }
        btnNext?.setOnClickListener { showConfirmDialog() }
        // The icon closes the screen just like the give-up button; the !! throws if the layout has
        // no icon_layout view.
        findViewById<ImageView>(R.id.icon_layout)!!.setOnClickListener { finish() }

        // initText must run after textRemove is assigned, since it dereferences the field with !!.
        initText()
    }

    private fun initText() {
        // Builds the text as a chain of appended segments, each followed by its own font size and
        // colour settings, and create() ends the chain.
        SpanUtils.with(textRemove!!)
            .appendLine("注销审核通过后帐号将自动注销,请认真阅读以下提醒")
            .setFontSize(16, true)
            .setForegroundColor(resources.getColor(R.color.color_333))
            .appendLine()
            .appendImage(R.mipmap.icon_import, 2)
            .append(" ")
            .appendLine(
                "为防止误操作，请再次确认是否注销帐号并确认注销后的影响。在此善意提醒，" +
                    "注销帐号为不可恢复的操作，建议在最终确定注销前自行备份本帐号相关的所" +
                    "有信息，并请再次确认与帐号相关的所有服务均已进行妥善处理。" +
                    "注销帐号后将无法再使用本帐号或找回本帐号浏览、关注、" +
                    "添加、绑定的任何内容或信息(即使你使用相同的手机号码再次注册" +
                    "并使用高手视频)，包括但不限于:"
            )
            .setFontSize(18, true)
            .setBold()
            .setForegroundColor(resources.getColor(R.color.black))
            .appendLine()
            .appendLine("1.本帐号的个人资料和历史信息(包括头像、" +
                "用户、发布内容、浏览记录、关注、收藏等)都将无法找回")
            .setFontSize(16, true)
            .setForegroundColor(resources.getColor(R.color.color_333))
            .appendLine("2.你将无法登录、使用本帐号，你的粉丝将无法继续关注你或通过本帐号与你互动")
            .setFontSize(16, true)
            .setForegroundColor(resources.getColor(R.color.color_333))
            .appendLine("3.通过本帐号使用、授权登录或绑定本帐号后使用的高手视频或" +
                    "第三方服务的相关记录将无法找回。" +
                    "你将无法再登录，使用上述服务，你曾获得的" +
                    "虚拟权益等财产性利益视为你自动放弃，" +
                    "将无法继续使用。你理解并同意，" +
                    "高手视频无法协助你重新恢复上述服务")
            .setFontSize(16, true)
            .setForegroundColor(resources.getColor(R.color.color_333))
            .create()
    }

    private fun showConfirmDialog() {
        AlertDialog.Builder(this)
            .setTitle("注销账号")
            .setMessage("若审核通过你的账号将被注销，同时手机号、第三方授权释放")
            .setNegativeButton("取消") { di, i -> di.cancel() }
            .setPositiveButton("确认注销") { dialog, i ->
                onConfirm()
                // dismiss runs as soon as onConfirm has started the request, so the dialog closes
                // before the server replies.
                dialog.dismiss()
            }.show()
    }

    private fun onConfirm() {
        // The request carries only the user_id taken from the user currently held in AppConfig.
        val map = mutableMapOf(
            "user_id" to AppConfig.userEntity.userID
        )
        UserRest.instance.userDel(map, {
            // Replacing the stored user with an empty UserEntity clears the logged-in state before
            // the EXIT_LOGIN event notifies other listeners.
            AppConfig.userEntity = UserEntity()
            EventBus.getDefault().post(EventMessage(EventType.EXIT_LOGIN))
            ShareUtil.getInstance().removeAuthorize()
            startActivity<MainActivity>()
        },{
            // The failure callback's value is shown to the user unchanged.
            toast(it)
        })

    }
}
