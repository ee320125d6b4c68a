/*
 * Performs a third-party login and then loads the user's profile for the presenter. The login
 * params go to UserRest; a reply with a user ID starts a user-info request through CommonRest on a
 * background thread. Every result reaches the presenter on the UI thread. A failure shows a toast
 * and closes the dialog. A success closes the dialog and passes the profile, carrying the login
 * token, to saveAndExit.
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
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseSingle
import org.jetbrains.anko.db.select
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import retrofit2.Call

class WechatLoginModel(private val presenter: WechatLoginPresenter) : BaseModel() {
    /**
     * A reply with a null or empty userID counts as a failed login even though the request itself
     * succeeded; the error callback only closes the dialog, with no toast.
     */
    fun thirdLoginUser(params: Map<String, String>) {
        UserRest.instance.thirdLoginUser(params.toMutableMap(), {
            if (it.data?.userID.isNullOrEmpty()) {
                presenter.showToast("登录失败")
                presenter.dismissDialog()
            } else {
                // The non-null assertions rely on the check above, since a non-empty userID means
                // data is present; yltoken is carried over so it can be set on the profile before
                // saving.
                getUserInfo(it.data!!.userID,it.data!!.yltoken)
            }
        }, {
            presenter.dismissDialog()
        })
    }


    private fun getUserInfo(userID: String, token: String) {
        val rest = CommonRest.instance
        val path = NetPath.USER_INFO.value
        val params: MutableMap<String, String>? = mutableMapOf("user_id" to userID)
        val cacheAble = false
        val call: ((Call<ResponseBody>) -> Unit)? = null
        // The dialog closes first; if entity.data is null, nothing is saved and no error is shown.
        val success: (UserInfoEntity) -> Unit = { entity ->
            presenter.dismissDialog()
            entity.data?.yltoken = token
            entity.data?.let { presenter.saveAndExit(it) }
        }
        // The message is either the server's retmsg or the HTTP status code, giving for example
        // "500,登录失败".
        val error: (String) -> Unit = {
            presenter.showToast("$it,登录失败")
            presenter.dismissDialog()
        }
        rest.doAsync {
            try {
                // The request url with its query string also serves as the cache key
                val sb = StringBuilder(path.toString())
                // With user_id=42, this builds "path?user_id=42&" before the trailing '&' is
                // removed.
                if (!params.isNullOrEmpty()) {
                    sb.append("?")
                    for ((key, value) in params) {
                        sb.append("$key=$value")
                        sb.append("&")
                    }
                    sb.deleteCharAt(sb.lastIndex)
                }
                // createSignParams turns the plain params into the signed set the service expects;
                // the call is only built here and runs at execute below.
                val c = CommonRest.mService.getData(path, rest.createSignParams(params ?: mutableMapOf()))
                // Hands the call to the optional observer on the UI thread, where it could be kept
                // for cancelling.
                uiThread { call?.invoke(c) }
                if (!c.isCanceled && cacheAble) {
                    val url = sb.toString()
                    // Deliver the cached response first while the request is running
                    GlobalScope.async(Dispatchers.IO) {
                        var entity = CacheEntity()
                        AppConfig.appContext?.let { context ->
                            context.cacheDatabase?.use {
                                entity = select("net_cache").whereArgs("url={URL}", "URL" to url)
                                    .parseSingle(classParser<CacheEntity>())
                            }
                        }
                        withContext(Dispatchers.Main) {
                            val response = entity.response
                            if (!c.isCanceled) {
                                // The cached JSON has "last_pg":0 rewritten to 1 before parsing,
                                // and the result is marked as coming from cache.
                                success.invoke(
                                    gsonInstance.fromJson(
                                        response.replace("\"last_pg\":0", "\"last_pg\":1"),
                                        UserInfoEntity::class.java
                                    ).isCache(true) as UserInfoEntity
                                )
                            }
                        }
                    }
                }
                // Blocks this background thread until the reply arrives.
                val response = c.execute()
                val json = response.body()?.string()
                val entity = gsonInstance.fromJson(json, UserInfoEntity::class.java)
                uiThread {
                    if (response.isSuccessful) {
                        // An HTTP success still goes to error unless the body's retcode is "200".
                        if (entity?.retcode == "200") {
                            success.invoke(entity.isCache(false) as UserInfoEntity)
                            if (cacheAble && json != null) {
                                insertOrUpdate(sb.toString(), json)
                            }
                        } else {
                            error.invoke(entity?.retmsg ?: response.code().toString())
                        }
                    } else {
                        Log.e(rest.TAG, response.code().toString())
                        error.invoke(response.code().toString())
                    }
                }
            } catch (e: Exception) {
                Log.e(rest.TAG, e.message ?: e.toString())
                // An exception whose message is "Canceled", as OkHttp raises for a cancelled call,
                // is only logged, without the error callback.
                if (e.message != "Canceled") {
                    uiThread { error.invoke("网络异常😫") }
                }
            }
        }
    }
}
