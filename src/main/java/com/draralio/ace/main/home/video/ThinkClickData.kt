/*
 * Runs one request for a path on a background Anko context and reports results through optional
 * callbacks. The Retrofit call is first handed to the UI thread so the caller can hold or cancel
 * it. When caching is enabled, a stored response for the same URL is read on the IO dispatcher and
 * delivered as a cached entity, while the network call executes synchronously. A fresh response
 * with retcode "200" goes to success and, if cacheable, replaces the stored copy; other outcomes
 * go to error.
 */
package com.draralio.ace.main.home.video

import android.util.Log
import com.draralio.common.AppConfig
import com.draralio.common.entity.BaseEntity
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
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseSingle
import org.jetbrains.anko.db.select
import org.jetbrains.anko.uiThread
import retrofit2.Call

class ThinkClickData(private val path: String, private val params: Map<String, String>?,
                               private val rest: CommonRest, private val cacheAble: Boolean,
                               private val call: ((Call<*>) -> Unit)?,
                               private val success: ((BaseEntity) -> Unit)?,
                               private val error: ((String) -> Unit)?) : (AnkoAsyncContext<CommonRest>) -> Unit {

    override fun invoke(ctx: AnkoAsyncContext<CommonRest>) {

        try {

            /*拼装请求链接url*/
            val url = StringBuilder(path)
            // The assembled URL serves only as the cache key, since the request itself is built
            // from path and the signed params. For params a=1 and b=2 it becomes path?a=1&b=2 once
            // the trailing & is dropped.
            if (params != null && params.isNotEmpty()) {
                url.append("?")
                params.entries.forEach {
                    url.append(it.key + "=" + it.value)
                    url.append("&")
                }
                url.deleteCharAt(url.lastIndex)
            }

            // An empty mutable map is signed when params is null, so createSignParams always
            // receives a map.
            val mCall = CommonRest.mService.getData(path, rest.createSignParams(params?.toMutableMap() ?: mutableMapOf()))

            ctx.uiThread {
                /*回调call*/
                call?.invoke(mCall)
            }

            // Cached data is read in a separate coroutine, concurrently with the blocking execute
            // below, and is skipped if the caller has already cancelled the call.
            if (mCall.isCanceled == false && cacheAble) {
                val cacheKeyValue = url.toString()
                GlobalScope.async(Dispatchers.IO) {
                    /*同步读取缓存*/
                    val cache = AppConfig.appContext?.let { it.cacheDatabase }?.use {
                        select("net_cache").whereArgs("url={URL}",
                                "URL" to cacheKeyValue)
                                .parseSingle(classParser<CacheEntity>())
                    } ?: CacheEntity()
                    withContext(Dispatchers.Main) {
                        cache.response.replace("\"last_pg\":0", "\"last_pg\":1", false).also { res ->
                            if (mCall.isCanceled == false) {
                                success?.invoke(gsonInstance.fromJson(res, BaseEntity::class.java).isCache(true))
                            }
                        }
                    }
                }
            }

            // execute blocks this background thread, so every result callback below is posted back
            // through uiThread.
            val response = mCall.execute()
            val json = response.body()?.string()
            val baseEntity = gsonInstance.fromJson(json, BaseEntity::class.java)
            ctx.uiThread {
                // An HTTP failure reports the status code, while a successful HTTP response with
                // any retcode other than "200" reports retmsg.
                when (response.isSuccessful) {
                    true -> {
                        when (baseEntity.retcode) {
                            "200" -> {
                                /*回调接口*/
                                success?.invoke(baseEntity.isCache(false))
                                /*缓存接口*/
                                if (cacheAble && json != null) {
                                    val cacheKeyValue = url.toString()
                                    insertOrUpdate(cacheKeyValue, json)
                                }
                            }
                            else -> error?.invoke(baseEntity.retmsg)
                        }
                    }
                    false -> {
                        Log.e(rest.TAG, response.code().toString())
                        error?.invoke(response.code().toString())
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(rest.TAG, e.message.toString())
            // A cancelled call surfaces as an exception with the message "Canceled", which is only
            // logged and triggers no error callback.
            if (e.message != "Canceled") {
                ctx.uiThread {
                    error?.invoke("网络异常\uD83D\uDE2B")
                }
            }
        }
    }
}
