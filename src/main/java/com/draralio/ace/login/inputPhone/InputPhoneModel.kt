/*
 * Handles the data side of phone-number login: it requests SMS codes, logs users in either by
 * phone and code or with third-party params, and then fetches the user's profile. Both login calls
 * pass the returned userID and yltoken to getUserInfo. getUserInfo runs a blocking request on a
 * background thread and reports back on the UI thread. The presenter hears every result through
 * toasts, startTask after a code is sent, and saveAndExit with the profile carrying the login
 * token.
 */
package com.draralio.ace.login.inputPhone

import android.util.Log
import com.draralio.ace.base.BaseModel
import com.draralio.ace.utils.NetPath
import com.draralio.common.AppConfig
import com.draralio.common.gsonInstance
import com.draralio.net.cache.CacheEntity
import com.draralio.net.cache.cacheDatabase
import com.draralio.net.cache.insertOrUpdate
import com.draralio.net.entity.UserInfoEntity
import com.draralio.net.rest.CommonRest
import com.draralio.net.rest.UserRest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseSingle
import org.jetbrains.anko.db.select
import retrofit2.Call

class InputPhoneModel(private val presenter: InputPhonePresenter) : BaseModel() {

    /**
     * 第三方登录
     */
    fun thirdLoginUser(params: MutableMap<String, String>) {
        // A missing or empty userID in the response counts as a failed login. Otherwise the userID
        // and yltoken go on to getUserInfo, which dismisses the dialog itself. The error callback
        // only dismisses the dialog and shows no toast.
        UserRest.instance.thirdLoginUser(params, {
            if (it.data?.userID.isNullOrEmpty()) {
                presenter.showToast("登陆失败")
                presenter.dismissDialog()
            } else {
                getUserInfo(it.data!!.userID, it.data!!.yltoken)
            }
        }, {
            presenter.dismissDialog()
        })
    }

    /**
     * 手机号登陆
     */
    fun loginByPhone(phone: String, code: String) {
        val param = hashMapOf("phone" to phone, "code" to code)
        // Same flow as thirdLoginUser, but the only request params are phone and code.
        UserRest.instance.loginUser(param, {
            if (it.data?.userID.isNullOrEmpty()) {
                presenter.showToast("登陆失败")
                presenter.dismissDialog()
            } else {
                getUserInfo(it.data!!.userID, it.data!!.yltoken)
            }
        }, {
            presenter.dismissDialog()
        })
    }


    /**
     * 获取手机验证码
     */
    fun getCode(phoneNumber: String) {
        // An empty number returns at once, with no request and no presenter callback.
        if (phoneNumber.isEmpty()) return
        val params = hashMapOf("phone" to phoneNumber)
        // On success the presenter starts its task. On error the message passed to the callback is
        // shown as a toast.
        UserRest.instance.getCode(params, {
            presenter.startTask()
        }, {
            presenter.showToast(it)
        })

    }


    /**
     * 获取userInfo
     * @param userID userID
     * @param token userToken
     */
    private fun getUserInfo(userID: String, token: String) {
        val rest = CommonRest.instance
        val path = NetPath.USER_INFO.value
        val params: MutableMap<String, String>? = mutableMapOf("user_id" to userID)
        val cacheAble = false
        val call: ((Call<ResponseBody>) -> Unit)? = null
        // Replaces the fetched profile's yltoken with the login token before saveAndExit. If data
        // is null, saveAndExit is skipped, but the dialog is still dismissed.
        val success: ((UserInfoEntity) -> Unit)? = {
            presenter.dismissDialog()
            it.data?.yltoken = token
            it.data?.let { data -> presenter.saveAndExit(data) }
        }
        val error: ((String) -> Unit)? = {
            presenter.showToast(it + ",登陆失败")
            presenter.dismissDialog()
        }
        // The request body runs on an Anko background thread. Presenter callbacks are posted back
        // through uiThread or Dispatchers.Main.
        rest.doAsync {
            try {
                // request url with its query string, used as the cache key
                val sb = StringBuilder(path)
                if (!params.isNullOrEmpty()) {
                    sb.append("?")
                    for ((key, value) in params) {
                        sb.append(key + "=" + value)
                        sb.append("&")
                    }
                    // Drops the trailing "&", so "?user_id=42&" becomes "?user_id=42".
                    sb.deleteCharAt(sb.lastIndex)
                }
                val c = CommonRest.mService.getData(path, rest.createSignParams(params ?: mutableMapOf()))
                uiThread { call?.invoke(c) }
                if (!c.isCanceled && cacheAble) {
                    val url = sb.toString()
                    // deliver the cached response first, while the request is running
                    GlobalScope.async(Dispatchers.IO) {
                        var entity = CacheEntity()
                        AppConfig.appContext?.cacheDatabase?.use {
                            entity = select("net_cache").whereArgs("url={URL}", "URL" to url)
                                    .parseSingle(classParser<CacheEntity>())
                        }
                        withContext(Dispatchers.Main) {
                            val response = entity.response
                            if (!c.isCanceled) {
                                success?.invoke(gsonInstance.fromJson(
                                        response.replace("\"last_pg\":0", "\"last_pg\":1"),
                                        UserInfoEntity::class.java).isCache(true) as UserInfoEntity)
                            }
                        }
                    }
                }
                // execute blocks this background thread until the response arrives or an exception
                // is thrown.
                val response = c.execute()
                val json = response.body()?.string()
                // Gson gives null for a null body. In that case the retcode check below fails and
                // the HTTP code is passed to error.
                val entity = gsonInstance.fromJson(json, UserInfoEntity::class.java)
                uiThread {
                    if (response.isSuccessful) {
                        // Success needs both an HTTP 2xx status and retcode "200". Otherwise
                        // retmsg goes to error, or the HTTP code if retmsg is null.
                        if (entity?.retcode == "200") {
                            success?.invoke(entity.isCache(false) as UserInfoEntity)
                            if (cacheAble && json != null) {
                                insertOrUpdate(sb.toString(), json)
                            }
                        } else {
                            error?.invoke(entity?.retmsg ?: response.code().toString())
                        }
                    } else {
                        Log.e(rest.TAG, response.code().toString())
                        error?.invoke(response.code().toString())
                    }
                }
            } catch (e: Exception) {
                Log.e(rest.TAG, e.message ?: e.toString())
                // A failure whose message is exactly "Canceled" is only logged. No error toast is
                // shown and the dialog is not dismissed.
                if (e.message != "Canceled") {
                    uiThread { error?.invoke("网络异常😫") }
                }
            }
        }
    }
}
