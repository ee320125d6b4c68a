/*
 * Fetches a ThinkEntity with a signed request inside an Anko async block and can serve a cached
 * copy first. The request is built from path and the signed params. It is handed to the call
 * callback on the UI thread so the caller can cancel it, and is then executed synchronously. When
 * cacheAble is true, a coroutine reads the cached row on IO and delivers it on Main, marked as
 * cache. A network reply whose retcode is 200 is delivered and written back to the cache.
 */
package com.draralio.ace.main.home.video

import android.util.Log
import com.draralio.common.AppConfig
import com.draralio.common.entity.ThinkEntity
import com.draralio.common.gsonInstance
import com.draralio.net.cache.CacheEntity
import com.draralio.net.cache.cacheDatabase
import com.draralio.net.cache.insertOrUpdate
import com.draralio.net.rest.CommonRest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseSingle
import org.jetbrains.anko.db.select
import retrofit2.Call

class ThinkEntityAsync(private val path: String, private val params: Map<String, String>?,
                       private val rest: CommonRest, private val cacheAble: Boolean, private val call: ((Call<*>) -> Unit)?,
                       private val success: ((Any) -> Unit)?, private val error: ((String?) -> Unit)?)
    : (AnkoAsyncContext<CommonRest>) -> Unit {

    override fun invoke(asyncContext: AnkoAsyncContext<CommonRest>) {
        try {
            val urlAppend = StringBuilder(path)
            if (null != params && params.isNotEmpty()) {
                urlAppend.append("?")
                for ((k, v) in params) {
                    urlAppend.append(k + "=" + v)
                    urlAppend.append("&")
                }
                // Removes the trailing "&", so params a=1, b=2 give path?a=1&b=2; this string
                // serves only as the cache key.
                urlAppend.deleteCharAt(urlAppend.lastIndex)
            }

            // toMutableMap gives createSignParams a copy rather than the caller's map.
            val call = CommonRest.mService.getData(path, rest.createSignParams(params?.toMutableMap() ?: LinkedHashMap<String, String>()))
            asyncContext.uiThread { this.call?.invoke(call) }
            // 此处先读取缓存
            if (!call.isCanceled && cacheAble) {
                val url = urlAppend.toString()
                GlobalScope.async(Dispatchers.IO) {
                    // 此处在 IO 线程进行查询
                    var cacheEntity = CacheEntity()
                    AppConfig.appContext?.cacheDatabase?.use {
                        // Looks up the cache by the full URL string, so the same params in a
                        // different order give a different key.
                        cacheEntity = select("net_cache").whereArgs("url={URL}", "URL" to url).exec { parseSingle(classParser()) }
                    }
                    withContext(Dispatchers.Main) {

                        var response = cacheEntity.response
                        // Checked again on Main because the request may have been cancelled during
                        // the database read.
                        if (!call.isCanceled) {
                            // A plain text replace that matches only the compact form "last_pg":0.
                            response = response.replace("\"last_pg\":0", "\"last_pg\":1")
                            val entity = gsonInstance.fromJson(response, ThinkEntity::class.java).isCache<ThinkEntity>(true)
                            // 回传给 UI 线程
                            success?.invoke(entity)
                        }
                    }
                }
            }

            // Blocks this background thread, and the cache coroutine runs alongside it, so success
            // may fire twice in either order.
            call.execute().apply {
                val json = body()?.string()
                /**
                 * 此处解析处理的是可能存在的 200  失败的情况 不是 HTTP 状态码
                 */
                val baseEntity = gsonInstance.fromJson(json, ThinkEntity::class.java)
                asyncContext.uiThread {
                    // Here this is the Response, so isSuccessful and code() refer to the HTTP
                    // status, while retcode is the status inside the body.
                    if (this.isSuccessful) {
                        if (baseEntity.retcode.equals("200")) {
                            success?.invoke(baseEntity.isCache(false))
                            if (cacheAble) {
                                val url = urlAppend.toString()
                                // Stores the raw JSON under the same URL key that the cache read
                                // uses.
                                json?.let { insertOrUpdate(url, it) }
                            }
                        } else error?.invoke(baseEntity.retmsg)

                    } else {
                        Log.e(rest.TAG, code().toString())
                        error?.invoke(code().toString())
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(rest.TAG, e.message ?: e.toString())
            // 当手动 cancel 请求的时候，catch 会捕捉到一个异常，这个时候取消就不进行回调了
            if (e.message != "Canceled") asyncContext.uiThread { error?.invoke("网络异常\uD83D\uDE2B") }
        }
    }

}
