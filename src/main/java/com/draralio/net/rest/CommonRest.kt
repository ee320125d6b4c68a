/*
 * Sends signed GET and POST requests through a lazily created Retrofit service and hands parsed
 * entities to caller callbacks on the UI thread. Both methods run on a background thread via
 * doAsync, block on execute and parse the body with the shared Gson instance into the reified type
 * T. A reply counts as success only when the HTTP status is successful and retcode equals "200".
 * getData can also read and write a local database cache keyed by the query URL, which may reach
 * success before the network answer does.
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
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseSingle
import org.jetbrains.anko.db.select
import retrofit2.Call

class CommonRest : AbstractRest() {

    companion object {
        /**
         * Shared instance. mService builds its Retrofit proxy from this instance's mRetrofit, so
         * both are created on first access.
         */
        val instance: CommonRest by lazy { CommonRest() }

        val mService by lazy { instance.mRetrofit.create(CommonService::class.java) }
    }

    /**
     * Hands the Call to call on the UI thread so the caller can keep it, for example to cancel it.
     * After that, the cache read and the network answer race as described below.
     */
    inline fun <reified T : BaseEntity> getData(path: String,
                                 params: Map<String, String>? = null,
                                 noinline success: ((T) -> Unit)? = null,
                                 noinline error: ((String) -> Unit)? = null,
                                 noinline call: ((Call<ResponseBody>) -> Unit)? = null,
                                 cacheAble: Boolean = false) {
        doAsync {
            try {
                // Builds the cache key from path plus params in map iteration order. For example,
                // path "list" with a=1 and b=2 gives "list?a=1&b=2" once the trailing ampersand is
                // dropped. The request itself sends params through createSignParams instead.
                val url = StringBuilder(path)
                if (params?.isNotEmpty() ?: false) {
                    url.append("?")
                    params?.forEach {
                        url.append(it.key + "=" + it.value)
                        url.append("&")
                    }
                    url.deleteCharAt(url.lastIndex)
                }
                // createSignParams gets a mutable copy, so the caller's map is not touched. Null
                // params become an empty map.
                val c = mService.getData(path, createSignParams(params?.toMutableMap() ?: mutableMapOf()))
                uiThread {
                    call?.invoke(c)
                }

                // The cache read runs on IO alongside the blocking execute below, so success may
                // be invoked twice, first with isCache(true); a cached copy read after the fresh
                // answer is dropped.
                var freshDelivered = false
                if (!c.isCanceled && cacheAble) {
                    // 请求缓存
                    val searchUrl = url.toString()
                    GlobalScope.async(Dispatchers.IO) {
                        // If appContext or cacheDatabase is null, the elvis falls back to a
                        // default CacheEntity, which is still parsed and delivered.
                        val cacheEntity = AppConfig.appContext?.cacheDatabase?.use {
                            val parser = classParser<CacheEntity>()
                            // exec closes the cursor once the row is parsed.
                            select("net_cache").whereArgs("url={URL}", "URL" to searchUrl)
                                    .exec { parseSingle(parser) }
                        } ?: CacheEntity()
                        withContext(context = Dispatchers.Main) {
                            if (!c.isCanceled && !freshDelivered)
                                // Each "last_pg":0 in the stored JSON is rewritten to "last_pg":1
                                // before parsing. isCache(true) marks the entity as coming from
                                // the cache.
                                success?.invoke(gsonInstance.fromJson<T>(cacheEntity.response.replace("\"last_pg\":0", "\"last_pg\":1", false),
                                        T::class.java).isCache(true))
                        }
                    }
                }

                // Blocks the background thread. A cancel or I/O failure here surfaces as an
                // exception caught below.
                val response = c.execute()
                val result = response.body()?.string()
                val value = gsonInstance.fromJson<T>(result, T::class.java)
                uiThread {
                    if (response.isSuccessful) {
                        // A successful HTTP status with any other retcode goes to error with
                        // retmsg. When value or retmsg is null, the status code text is used
                        // instead.
                        if (value?.retcode == "200") {
                            freshDelivered = true
                            success?.invoke(value.isCache(false))

                            if (cacheAble && result != null) {
                                // Stores the raw body under the same URL key that the cache read
                                // uses, and only after a "200" answer.
                                insertOrUpdate(url.toString(), result)
                            }
                        } else {
                            error?.invoke(value?.retmsg ?: response.code().toString())
                        }
                    } else {
                        Log.e(TAG, response.code().toString())
                        error?.invoke(response.code().toString())
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, e.message.toString())
                // An exception whose message is exactly "Canceled" reaches no callback. Any other
                // failure, including a Gson parse error, sends a fixed network error message.
                if (e.message != "Canceled") {
                    uiThread {
                        error?.invoke("网络异常\uD83D\uDE2B")
                    }
                }
            }
        }
    }

    /**
     * Follows the same flow as getData but has no call hook and no cache. success receives the
     * entity without an isCache mark.
     */
    inline fun <reified T : BaseEntity> postData(path: String,
                                params: Map<String, String>? = null,
                                noinline success: ((T) -> Unit)? = null,
                                noinline error: ((String) -> Unit)? = null) {
        doAsync {
            try {
                val response = mService.postData(path, createSignParams(params?.toMutableMap() ?: mutableMapOf())).execute()
                val result = response.body()?.string()
                val value = gsonInstance.fromJson<T>(result, T::class.java)
                uiThread {
                    if (response.isSuccessful) {
                        if (value?.retcode == "200") {
                            success?.invoke(value)
                        } else {
                            error?.invoke(value?.retmsg ?: response.code().toString())
                        }
                    } else {
                        Log.e(TAG, response.code().toString())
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
