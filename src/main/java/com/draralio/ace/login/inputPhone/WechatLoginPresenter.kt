/*
 * Runs WeChat login through ShareUtil, with this presenter as the authorization listener.
 * loginByWeiChat shows loading and starts authorization. One of onComplete, onError or onCancel
 * then reports the outcome. onComplete turns the returned PlatformDb into a parameter map for
 * WechatLoginModel.thirdLoginUser. saveAndExit stores the user, announces success and closes the
 * host activity. dismissDialog only hides the loading view.
 */
package com.draralio.ace.login.inputPhone

import cn.sharesdk.framework.PlatformDb
import com.lib.sharelib.ShareUtil
import com.draralio.ace.base.BaseActivity
import com.draralio.ace.base.BasePresenter
import com.draralio.common.AppConfig
import com.draralio.common.entity.UserEntity
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.EventType
import com.draralio.net.report.EventURL
import com.draralio.net.rest.ReportRest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class WechatLoginPresenter(private val fragment: WechatLoginFragment) : BasePresenter(fragment.activity), ShareUtil.AuthorizeListener {

    private val wechatLoginModel: WechatLoginModel by lazy {
        WechatLoginModel(this)
    }

    fun loginByWeiChat(checked: Boolean) {
        // Without the checkbox accepted, no loading is shown and authorization never starts.
        if (!checked) {
            showToast("请阅读并同意高手服务协议和高手隐私协议")
            return
        }
        fragment.showLoading()
        ShareUtil.getInstance().authorize(ShareUtil.YLPlateForm.WEIXIN, this)
    }

    override fun onError(platForm: ShareUtil.YLPlateForm?, error: ShareUtil.ShareError) {
        // Moves to the main dispatcher before touching the fragment's loading view and the toast.
        GlobalScope.launch(Dispatchers.Main) {
            fragment.dismissLoading()
            showToast(error.errorMsg)
        }
    }

    override fun onComplete(platform: ShareUtil.YLPlateForm?, db: PlatformDb, userInfo: HashMap<String, Any>) {
        // A null platform sends no login request.
        platform?.let {
            val map = mutableMapOf<String, String>()
            // Fall back to the user id when no unionid is provided
            if (db["unionid"].isNotEmpty()) map["unionid"] = db["unionid"] else map["unionid"] = db.userId
            map["platform"] = it.platform
            map["access_token"] = db.token
            // openid always takes the user id, so it equals unionid whenever the fallback above is
            // used.
            map["openid"] = db.userId

            wechatLoginModel.thirdLoginUser(map)
        }
    }

    override fun onCancel(platform: ShareUtil.YLPlateForm?, code: Int) {
        fragment.dismissLoading()
        showToast("取消授权")
    }

    fun saveAndExit(userEntity: UserEntity) {
        // The user goes into AppConfig before the LOGIN_SUCCESS event, so the stored entity is
        // already set when the event is sent.
        AppConfig.userEntity = userEntity
        showToast("登录成功")
        sendEvent(EventMessage(EventType.LOGIN_SUCCESS))
        (fragment.activity as? BaseActivity)?.hideSoftInput()
        ReportRest.instance.report(EventURL.EVENT_UGC_EVENT, "referpage" to "", "event" to "login", "param1" to "1", "param2" to "phone")
        // The activity is finished last, after the event and the report have been sent.
        fragment.activity?.finish()
    }

    fun dismissDialog() = fragment.dismissLoading()
}
