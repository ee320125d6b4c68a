/*
 * Runs one request on an Anko background context and passes its Call to the caller on the UI
 * thread. With caching on, an IO coroutine delivers the stored response for the same key while the
 * live call runs. The live result then goes to success or error on the UI thread, and successful
 * bodies are stored.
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

class AceVideoModelRequest(
    private val path: String,
    private val params: Map<String, String>?,
    private val rest: CommonRest,
    private val cacheAble: Boolean,
    private val call: ((Call<*>) -> Unit)?,
    private val success: ((BaseEntity) -> Unit)?,
    private val error: ((String) -> Unit)?
) : (AnkoAsyncContext<CommonRest>) -> Unit {
    override fun invoke(asycContext: AnkoAsyncContext<CommonRest>) {
        try {
            // Builds only the cache key; for example, path "list" with params a=1,b=2 gives
            // "list?a=1&b=2" in map iteration order, and null or empty params leave just the path.
            var url = StringBuilder(path)
            if (params != null && !params.isEmpty()) {
                url.append("?")
                for ((key, value) in params) {
                    url.append(key + "=" + value)
                    url.append("&")
                }
                // Removes the '&' added after the last pair.
                url.deleteCharAt(url.lastIndex)
            }
            // The network call uses path plus signed params, not the key; null params are signed
            // as an empty map.
            var request = CommonRest.mService.getData(path, rest.createSignParams(params?.toMutableMap() ?: mutableMapOf()))
            asycContext.uiThread {
                call?.invoke(request)
            }
            // deliver the cached copy first while the network request runs
            if (!request.isCanceled && cacheAble) {
                GlobalScope.async(Dispatchers.IO) {
                    var cache = CacheEntity()
                    AppConfig.appContext?.cacheDatabase?.use {
                        cache = select("net_cache").whereArgs(
                            "url={URL}",
                            "URL" to url.toString()
                        ).parseSingle(classParser<CacheEntity>())
                    }
                    withContext(Dispatchers.Main) {
                        if (!request.isCanceled) {
                            // Rewrites a last_pg value of 0 to 1 in the stored JSON before
                            // parsing, then marks the entity as cached.
                            val bean = gsonInstance.fromJson(
                                cache.response.replace("\"last_pg\":0", "\"last_pg\":1"),
                                BaseEntity::class.java
                            )
                            success?.invoke(bean.isCache(true))
                        }
                    }
                }
            }
            // This blocks the background thread, so success can be called for both the cached
            // entity and the live one.
            val response = request.execute()
            val res = response.body()?.string()
            val bean = gsonInstance.fromJson(res, BaseEntity::class.java)
            asycContext.uiThread {
                if (response.isSuccessful) {
                    if (bean.retcode == "200") {
                        success?.invoke(bean.isCache(false))
                        // Only retcode "200" bodies are stored, under the same key that was read
                        // above.
                        if (cacheAble && res != null) {
                            insertOrUpdate(url.toString(), res)
                        }
                    } else {
                        error?.invoke(bean.retmsg)
                    }
                } else {
                    Log.e(rest.TAG, response.code().toString())
                    error?.invoke(response.code().toString())
                }
            }
        } catch (e: Exception) {
            Log.e(rest.TAG, e.message.toString())
            // An exception whose message is "Canceled" is only logged; any other failure sends a
            // fixed message to error.
            if (e.message != "Canceled") {
                asycContext.uiThread {
                    error?.invoke("网络异常\uD83D\uDE2B")
                }
            }
        }
    }
}
