/*
 * Runs the phone-number login screen. It reads the phone and code fields from the fragment, checks
 * the agreement checkbox and the phone length, and passes valid input to InputPhoneModel. QQ,
 * WeChat and Weibo logins show the loading indicator, then start ShareUtil authorization with this
 * presenter as listener. The success callback turns the platform credentials into a parameter map
 * for the model. saveAndExit stores the user, posts the login event, reports it and closes the
 * activity.
 */
package com.draralio.ace.login.inputPhone

import cn.sharesdk.framework.PlatformDb
import com.lib.sharelib.ShareUtil
import com.draralio.ace.R
import com.draralio.ace.base.BaseActivity
import com.draralio.ace.base.BasePresenter
import com.draralio.ace.login.LoginActivity
import com.draralio.common.AppConfig
import com.draralio.common.entity.UserEntity
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.EventType
import com.draralio.net.report.EventURL
import com.draralio.net.rest.ReportRest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * fragment.activity!! throws if the fragment is not attached to an activity when the presenter is
 * built.
 */
class InputPhonePresenter(private val fragment: InputPhoneFragment) : BasePresenter(fragment.activity!!), ShareUtil.AuthorizeListener {

    /**
     * Created on first use, so no model exists until a login or code request runs.
     */
    private val inputPhoneModel by lazy { InputPhoneModel(this) }


    fun loginByPhone(checked: Boolean) {
        val phoneNum = fragment.editPhone.getText().toString().trim()
        val verificationCode = fragment.editCode.getText().toString().trim()
        if (!checked) {
            showToast("请阅读并同意高手服务协议和高手隐私政策")
        } else if (phoneNum.length == 11) {
            inputPhoneModel.loginByPhone(phoneNum, verificationCode)
        } else {
            showToast("请输入正确的电话号码")
        }
    }

    fun getCode() {
        val phoneNum = fragment.editPhone.getText().toString().trim()
        // Any other length does nothing here, with no toast.
        if (phoneNum.length == 11) {
            inputPhoneModel.getCode(phoneNum)
        }

    }

    /**
     * 使用QQ登录
     */
    fun loginByQQ(checked: Boolean) {
        if (!checked) {
            showToast("请阅读并同意高手服务协议和高手隐私政策")
        } else {
            fragment.showLoading()
            ShareUtil.getInstance().authorize(ShareUtil.YLPlateForm.TENCENT, this)
        }

    }

    /**
     * 使用微信登录
     */
    fun loginByWeiChat(checked: Boolean) {
        if (!checked) {
            showToast("请阅读并同意高手服务协议和高手隐私政策")
        } else {
            fragment.showLoading()
            ShareUtil.getInstance().authorize(ShareUtil.YLPlateForm.WEIXIN, this)
        }
    }

    /**
     * 使用微博登录
     */
    fun loginBySina(checked: Boolean) {
        if (!checked) {
            showToast("请阅读并同意高手服务协议和高手隐私政策")
        } else {
            fragment.showLoading()
            ShareUtil.getInstance().authorize(ShareUtil.YLPlateForm.WEIBO, this)
        }
    }

    /**
     * 授权失败回调，在主线程中处理
     */
    override fun onError(platForm: ShareUtil.YLPlateForm?, error: ShareUtil.ShareError) {
        GlobalScope.launch(Dispatchers.Main) {
            fragment.dismissLoading()
            showToast(error.errorMsg)
        }
    }

    /**
     * 第三方登录成功回调
     */
    override fun onComplete(platform: ShareUtil.YLPlateForm?, db: PlatformDb, userInfo: java.util.HashMap<String, Any>) {
        // With a null platform nothing is sent to the model, and the loading indicator stays
        // shown.
        platform?.let {
            val parameters = mutableMapOf<String, String>()
            // The unionid is used when the platform supplies one. Otherwise the map falls back to
            // userId, so unionid and openid then carry the same value.
            if (db.get("unionid").length > 0) {
                parameters["unionid"] = db.get("unionid")
            } else {
                parameters["unionid"] = db.userId
            }
            parameters["platform"] = platform.platform
            parameters["access_token"] = db.token
            parameters["openid"] = db.userId

            inputPhoneModel.thirdLoginUser(parameters)
        }

    }

    /**
     * 取消授权回调
     */
    override fun onCancel(platform: ShareUtil.YLPlateForm?, errorCode: Int) {
        fragment.dismissLoading()
        showToast("取消授权")
    }


    /**
     * Order matters here: AppConfig.userEntity is set before the LOGIN_SUCCESS event, so listeners
     * can read the new user.
     */
    fun saveAndExit(userEntity: UserEntity) {
        AppConfig.userEntity = userEntity
        showToast("登录成功")
        sendEvent(EventMessage(EventType.LOGIN_SUCCESS))
        (fragment.activity as? BaseActivity)?.hideSoftInput()
        //上报登录成功
        ReportRest.instance.report(EventURL.EVENT_UGC_EVENT, Pair("referpage", ""),
                Pair("event", "login"),
                Pair("param1", "1"),
                Pair("param2", "phone"))
        // The activity finishes only after the report call has been issued.
        fragment.activity?.finish()
    }

    fun dismissDialog() {
        fragment.dismissLoading()
    }

    /**
     * 验证码倒计时
     */
    fun startTask() {
        (fragment.activity as? LoginActivity)?.startTask({
            // This first lambda locks the button when the countdown starts, so no second code
            // request can begin during it.
            fragment.obtainCode.isClickable = false
        }, { seconds: Long ->
            if (fragment.isVisible) {
                // Each tick shows the remaining seconds, for example 60 becomes "60s". Ticks are
                // skipped while the fragment is hidden.
                fragment.obtainCode.text = String.format("%ds", seconds)
            }
        }, {
            if (fragment.isAdded) {
                fragment.obtainCode.text = fragment.resources.getString(R.string.resend_code)
                // The button is clickable again when the countdown ends while the fragment is
                // attached, even if it is hidden.
                fragment.obtainCode.isClickable = true
            }
        })
    }
}
