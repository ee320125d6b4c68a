/*
 * Handles clicks on the change-password screen: the left title image goes back, and the right
 * title text checks both trimmed passwords, encrypts and Base64-encodes them, and hands them to
 * the model, whose success callback shows a toast and leaves the screen.
 */
package com.draralio.ace.setting.changePassword

import android.view.View
import com.draralio.ace.R
import com.draralio.ace.base.BasePresenter
import com.draralio.common.utils.base64Encode
import com.draralio.common.utils.encryptAES
import com.draralio.common.utils.isAcePassword

class ChangePasswordPresenter(private val activity: ChangePasswordActivity) : BasePresenter(activity) {

    private val model by lazy { ChangePasswordModel(this) }

    fun clickView(v : View){
        when(v.id){
            R.id.title_view_leftImage -> activity.onBackPressed()
            R.id.title_view_rightText -> {
                val oldPs = activity.oldEdit.text.toString().trim()
                val newPs = activity.newEdit.text.toString().trim()
                // Both passwords are checked before any encryption; the first failing check shows
                // its toast and returns, so the model is not called.
                if (!oldPs.isAcePassword()) {
                    showToast("原密码必须是6-20位的数字或字母")
                    return
                }
                if (!newPs.isAcePassword()) {
                    showToast("新密码必须是6-20位的数字或字母")
                    return
                }
                model.changePassword(oldPs.encryptAES().base64Encode(), newPs.encryptAES().base64Encode())
            }
        }
    }

    fun changeSuccess(){
        showToast("密码修改成功")
        activity.onBackPressed()
    }

}
