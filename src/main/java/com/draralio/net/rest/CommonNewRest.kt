/*
 * Fetches and posts JSON entities through a lazily created Retrofit service, running each request
 * synchronously on an Anko background thread and handing results to callbacks on the UI thread.
 * getData can also read a cached response from the net_cache table at the same time as the
 * request, deliver it first, and then overwrite the cache when a fresh result succeeds. A result
 * counts as success only when the HTTP call succeeds and the parsed retcode is "200"; anything
 * else goes to the error callback.
 */
package com.draralio.net.rest

import android.util.Log
import com.draralio.common.AppConfig
import com.draralio.common.entity.BaseEntity
import com.draralio.common.gsonInstance
import com.draralio.net.cache.CacheEntity
import com.draralio.net.cache.cacheDatabase
import com.draralio.net.cache.insertOrUpdate
import com.draralio.net.service.CommonService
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

class CommonNewRest : AbstractRest() {
    companion object {
        val instance: CommonNewRest by lazy { CommonNewRest() }

        /**
         * Built on first use from the singleton's mRetrofitNew, so touching mService also creates
         * instance.
         */
        val mService: CommonService by lazy {
            instance.mRetrofitNew.create(CommonService::class.java)
        }
    }


    /**
     * Inline with reified T so Gson can parse into T::class.java; the lambdas are noinline because
     * they are captured by the background and coroutine blocks.
     */
    inline fun <reified T : BaseEntity> getData(
        path: String,
        params: Map<String, String>? = null,
        noinline success: ((T) -> Unit)? = null,
        noinline error: ((String) -> Unit)? = null,
        noinline call: ((Call<ResponseBody>) -> Unit)? = null,
        cacheAble: Boolean = false
    ) {
        doAsync {
            try {
                // Builds the cache key only, in map iteration order: path "a" with p=1, q=2 gives
                // "a?p=1" then "a?p=1&q=2&", and the trailing '&' is removed to give "a?p=1&q=2".
                val url = StringBuilder()
                    .apply {
                        append(path)
                        //拼接出请求的url
                        if (!params.isNullOrEmpty()) {
                            append("?")
                            params.forEach {
                                append(it.key + "=" + it.value)
                                append("&")
                            }
                            deleteCharAt(length - 1)
                        }
                    }
                // The service receives the path and the signed parameter map, not the url string
                // built above.
                val cacheCall =
                    mService.getData(
                        path,
                        createSignParams(params?.toMutableMap() ?: mutableMapOf())
                    )   //请求网络
                // Passes the Call to the caller on the UI thread so it can be cancelled before or
                // during execute.
                uiThread {
                    call?.invoke(cacheCall)   //将网络请求的句柄传给调用者,用于取消请求
                }
                // Set on the main thread once fresh data is delivered, so a cache read that
                // finishes later does not replace it.
                var freshDelivered = false
                if (!cacheCall.isCanceled()) {
                    if (cacheAble) {
                        // The cache read runs on IO alongside the network request, which is
                        // started below without waiting for it.
                        GlobalScope.async(Dispatchers.IO) {
                            var cacheEntity = CacheEntity()
                            AppConfig.appContext?.cacheDatabase
                                ?.use {
                                    cacheEntity = select("net_cache")
                                        .whereArgs("url={URL}", "URL" to url.toString())
                                        .exec { parseSingle(classParser<CacheEntity>()) }
                                }
                            withContext(Dispatchers.Main) {
                                //回调主线程,判断网络请求是否被取消,取消自然不需要处理
                                if (!cacheCall.isCanceled() && !freshDelivered) {
                                    success?.invoke(
                                        gsonInstance
                                            .fromJson(
                                                cacheEntity.response.replace(
                                                    "\"last_pg\":0",
                                                    "\"last_pg\":1"
                                                ),
                                                T::class.java
                                            )
                                            .isCache(true)
                                    )
                                }
                            }
                        }
                    }
                }

                // This is a blocking call, which is allowed because doAsync runs this block off
                // the main thread.
                val response =
                    cacheCall.execute()  //通过同步执行Retrofit,获取网络请求的结果
                val json = response.body()?.string()   //拿到真实数据的json

                val servicedReturn =
                    gsonInstance.fromJson(json, T::class.java)   //判断操作结果
                uiThread {
                    if (response.isSuccessful) {
                        // retcode must be exactly "200"; a null parse result falls to the error
                        // branch.
                        if (servicedReturn?.retcode == "200") {
                            freshDelivered = true
                            success?.invoke(servicedReturn.isCache(false))
                            // Only a successful fresh body is stored, keyed by the same url string
                            // that the cache read uses.
                            if (cacheAble && json != null) {
                                insertOrUpdate(url.toString(), json)
                            }
                        } else {
                            // HTTP 200 with retcode "500" and no retmsg reports "200", the HTTP
                            // code.
                            error?.invoke(servicedReturn?.retmsg ?: response.code().toString())
                        }
                    } else {
                        Log.e(TAG, "${response.code()}")
                        error?.invoke(response.code().toString())
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, e.message.toString())
                // A cancelled request fails with the message "Canceled", and that case is only
                // logged, with no error callback.
                if (e.message != "Canceled") {
                    uiThread {
                        error?.invoke("网络异常\uD83D\uDE2B")
                    }
                }
            }
        }
    }

    /**
     * Works like getData without the cache, the call handle or the isCache flag, so success
     * receives the parsed entity as-is.
     */
    inline fun <reified T : BaseEntity> postData(
        path: String,
        params: Map<String, String>? = null,
        noinline success: ((T) -> Unit)? = null,
        noinline error: ((String) -> Unit)? = null
    ) {
        doAsync {
            try {
                val response =
                    mService.postData(
                        path,
                        createSignParams(params?.toMutableMap() ?: mutableMapOf())
                    ).execute()
                val json = response.body()?.string()
                val servicedReturn =
                    gsonInstance.fromJson(json, T::class.java)   //判断操作结果
                uiThread {
                    if (response.isSuccessful) {
                        if (servicedReturn?.retcode == "200") {
                            success?.invoke(servicedReturn)
                        } else {
                            error?.invoke(servicedReturn?.retmsg ?: response.code().toString())
                        }
                    } else {
                        Log.e(TAG, "${response.code()}")
                        error?.invoke(response.code().toString())
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, e.message.toString())
                if (e.message != "Canceled") {
                    uiThread {
                        error?.invoke("网络异常\uD83D\uDE2B")
                    }
                }
            }
        }
    }

}
