/*
 * Drives one password screen of the adolescent mode, with behaviour picked by the integer "style"
 * extra: 0 enters a new password, 1 confirms it, 2 checks it to turn the mode off, 3 checks it
 * before restarting at 0, and 4 checks it before opening the settings screen. initData must run
 * first, because it copies the style into the model that jumpToNext branches on. The password and
 * switch live in the shared preference file, and results go out over EventBus.
 */
package com.draralio.ace.adolescent

import android.content.Context
import android.content.Intent
import com.draralio.ace.base.BasePresenter
import com.draralio.common.PreferenceConfig
import com.draralio.common.PreferenceKey
import com.draralio.common.get
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.EventType
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.startActivity

class AdolescentSetPresenter(activity: AdolescentSetActivity) : BasePresenter(activity) {

    private val activity: AdolescentSetActivity? = activity

    /**
     * Created on first use, which is normally initData storing the style.
     */
    private val model : AdolescentSetModel by lazy { AdolescentSetModel(this) }

    fun initData() {
        activity?.intent?.let {
            // A missing extra gives 0, so a plain launch starts at the set-password step.
            val style = it.getIntExtra("style", 0)
            model?.style = style

            when (style) {
                0 -> activity?.titleText?.text = "设置密码"
                1 -> {
                    activity?.titleText?.text = "请再次确认密码"
                    // The first entry comes from style 0's jumpToNext; without it the confirm step
                    // has nothing to compare against, so the screen closes at once.
                    model?.lastPassword = activity?.intent?.getStringExtra("password") ?: ""
                    if (model?.lastPassword?.isEmpty() == true) {
                        showToast("密码设置错误")
                        activity?.finish()
                        return
                    }
                }
                2, 3, 4 -> {
                    activity?.titleText?.text = "输入密码"
                    activity?.recommentText?.text = "开启青少年模式，需要先设置独立密码\n如您忘记密码请联系我们客服人员"
                }
            }
        }
    }

    /**
     * Reads the trimmed text of editText and acts by the style stored in initData; a null style
     * matches no branch and does nothing.
     */
    fun jumpToNext() {
        when (model?.style) {
            0 -> {
                activity?.let {
                    val password = it.editText.text.trim().toString()
                    // Opens a new instance of this activity in confirm mode; this screen stays
                    // open behind it until a finish event reaches it.
                    activity?.startActivity<AdolescentSetActivity>("style" to 1, "password" to password)
                }
            }
            1 -> {
                activity?.let {
                    val confirm = it.editText.text.trim().toString()
                    if (confirm == model?.lastPassword) {
                        showToast("设置成功")
                        // On a match, saves the password and turns the switch on, then posts
                        // success with true and a finish event so that other listening screens
                        // close too.
                        val passwordEditor = it.getSharedPreferences(PreferenceConfig.PREFERENCE_NAME.name, Context.MODE_PRIVATE).edit()
                        passwordEditor.putString(PreferenceKey.ADOLESCENT_PASSWORD.name, confirm)
                        passwordEditor.apply()
                        val switchEditor = it.getSharedPreferences(PreferenceConfig.PREFERENCE_NAME.name, Context.MODE_PRIVATE).edit()
                        switchEditor.putBoolean(PreferenceKey.ADOLESCENT_SWITCH.name, true)
                        switchEditor.apply()
                        EventBus.getDefault().post(EventMessage(EventType.ADOLESCENT_SETTING_SUCCESS, true))
                        EventBus.getDefault().post(EventMessage(EventType.ADOLESCENT_SETTING_FINISH))
                        it.finish()
                    } else {
                        // Waits 300 ms on the edit text's handler before showing the toast and
                        // clearing the field.
                        activity?.editText?.postDelayed({
                            showToast("密码不一致，请重新输入")
                            activity?.editText?.setText("")
                        }, 300)
                    }
                }
            }
            2 -> {
                activity?.let {
                    val password = it.editText.text.trim().toString()
                    // Compares with the stored password; a match turns the switch off and posts
                    // success with false.
                    if (it.get(PreferenceKey.ADOLESCENT_PASSWORD, "") == password) {
                        val switchEditor = it.getSharedPreferences(PreferenceConfig.PREFERENCE_NAME.name, Context.MODE_PRIVATE).edit()
                        switchEditor.putBoolean(PreferenceKey.ADOLESCENT_SWITCH.name, false)
                        switchEditor.apply()
                        EventBus.getDefault().post(EventMessage(EventType.ADOLESCENT_SETTING_SUCCESS, false))
                        it.finish()
                    } else {
                        activity?.editText?.postDelayed({
                            showToast("密码错误，请重新输入")
                            activity?.editText?.setText("")
                        }, 300)
                    }
                }
            }
            3 -> {
                activity?.let {
                    val password = it.editText.text.trim().toString()
                    if (it.get(PreferenceKey.ADOLESCENT_PASSWORD, "") == password) {
                        // Closes this screen and starts a fresh one at style 0, so a correct old
                        // password leads on to setting a new one.
                        it.finish()
                        it.startActivity<AdolescentSetActivity>("style" to 0)
                    } else {
                        activity?.editText?.postDelayed({
                            showToast("密码错误，清重新输入")
                            activity?.editText?.setText("")
                        }, 300)
                    }
                }
            }
            4 -> {
                activity?.let {
                    val password = it.editText.text.trim().toString()
                    if (it.get(PreferenceKey.ADOLESCENT_PASSWORD, "") == password) {
                        // Opens whatever screen answers this action string by implicit intent,
                        // then closes this one.
                        it.startActivity(Intent("com.draralio.ace.adolescent.adolescentSettingActivity.action"))
                        it.finish()
                    } else {
                        activity?.editText?.postDelayed({
                            showToast("密码错误，清重新输入")
                            activity?.editText?.setText("")
                        }, 300)
                    }
                }
            }
        }
    }

    /**
     * Only the finish event acts, and it closes this screen; this is how the style 0 screen closes
     * after style 1 posts it, if its events are routed here.
     */
    fun message(eventMessage: EventMessage) {
        when(eventMessage.messageType){
            EventType.ADOLESCENT_SETTING_FINISH -> activity?.finish()
            else -> {}
        }
    }
}
