/*
 * Fetches a badge list from inside an Anko async block. It builds a cache-key URL from the path
 * and params, creates a signed Retrofit call and posts that call to the UI thread. When caching is
 * on, it reads any stored response on a coroutine in parallel. It then runs the call synchronously
 * and sends the parsed result or an error to the UI thread. Fresh successful bodies are written
 * back under the same URL key, so lookup and write must build that key identically.
 */
package com.draralio.ace.main.mine

import android.os.Build
import android.util.Log
import com.draralio.ace.entity.BadgeListEntity
import com.draralio.common.AppConfig
import com.draralio.common.entity.BaseEntity
import com.draralio.common.gsonInstance
import com.draralio.net.cache.CacheEntity
import com.draralio.net.cache.cacheDatabase
import com.draralio.net.cache.insertOrUpdate
import com.draralio.net.rest.CommonNewRest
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

class BadgeListAsyncBlock(
    private val path: String,
    private val params: MutableMap<String, String>?,
    private val rest: CommonNewRest,
    private val cacheAble: Boolean,
    private val call: ((Call<*>) -> Unit)?,
    private val success: ((BaseEntity) -> Unit)?,
    private val error: ((String) -> Unit)?
) : (AnkoAsyncContext<CommonNewRest>) -> Unit {

    override fun invoke(asyncContext: AnkoAsyncContext<CommonNewRest>) {
        try {
            // The key is the path plus "?k=v&k=v" in the map's iteration order, for example path
            // "a" with {p=1, q=2} gives "a?p=1&q=2" once the trailing "&" is deleted. Values are
            // not encoded.
            var builder = StringBuilder(path)
            if (null != params && params.isNotEmpty()) {
                builder.append("?")
                for (entry in params.entries) {
                    builder.append(entry.key + "=" + entry.value)
                    builder.append("&")
                }
                builder.deleteCharAt(builder.lastIndex)
            }
            // The request uses the bare path and the signed params, not the built key. Null params
            // become an empty map.
            val call = CommonNewRest.mService.getData(path, rest.createSignParams(params ?: mutableMapOf()))

            // Handing the call to the caller lets it cancel the request, which the later
            // isCanceled checks observe.
            asyncContext.uiThread {
                this.call?.invoke(call)
            }
            if (!call.isCanceled && cacheAble) {
                val url = builder.toString()
                // This coroutine is not awaited. It runs alongside execute() below, so the cached
                // and fresh success callbacks are not ordered by this code.
                GlobalScope.async(Dispatchers.IO) {
                    // Stays a default entity when there is no app context or database.
                    var cacheEntity: CacheEntity =
                        CacheEntity()

                    val application = AppConfig.appContext
                    if (application != null) {
                        val db = application.cacheDatabase
                        db?.use {
                            val parser = classParser<CacheEntity>()
                            val cursor = select("net_cache")
                                .whereArgs("url={URL}", Pair("URL", url))
                                .doExec()
                            // Closeable cursors are only available from API 16 on
                            cacheEntity = if (Build.VERSION.SDK_INT >= 16) {
                                cursor.use { it.parseSingle(parser) }
                            } else {
                                // Manual close for older API levels. Errors while closing are
                                // ignored.
                                try {
                                    cursor.parseSingle(parser)
                                } finally {
                                    try {
                                        cursor.close()
                                    } catch (e: Exception) {
                                    }
                                }
                            }
                        }
                    }

                    withContext(Dispatchers.Main) {
                        val response = cacheEntity.response
                        // Exact, case-sensitive text match: only the literal "last_pg":0 with no
                        // spaces becomes "last_pg":1 in the cached copy before parsing.
                        val newStr = response.replace(oldValue = "\"last_pg\":0", newValue = "\"last_pg\":1", ignoreCase = false)
                        // Checked again on the main thread because the call may have been
                        // cancelled while the cache was being read.
                        if (!call.isCanceled) {
                            success?.invoke(
                                gsonInstance.fromJson(newStr, BadgeListEntity::class.java).isCache(true)
                            )
                        }
                    }
                }
            }

            // Blocks the background thread until the network response arrives.
            val response = call.execute()
            val body = response.body()?.string()
            val baseEntity = gsonInstance.fromJson(body, BadgeListEntity::class.java)
            asyncContext.uiThread {
                if (response.isSuccessful) {
                    // The callback reports success only when both the HTTP status is successful
                    // and the retcode is "200". Only then is the body cached, after success has
                    // been invoked.
                    if (baseEntity.retcode == "200") {
                        success?.invoke(baseEntity.isCache(false))
                        if (cacheAble && body != null) {
                            insertOrUpdate(builder.toString(), body)
                        }
                    } else {
                        error?.invoke(baseEntity.retmsg)
                    }
                } else {
                    // For an unsuccessful HTTP response the status code, for example "500", is
                    // both logged and passed to error.
                    Log.e(rest.TAG, response.code().toString())
                    error?.invoke(response.code().toString())
                }
            }
        } catch (e: Exception) {
            Log.e(rest.TAG, e.message ?: e.toString())
            // An exception whose message is exactly "Canceled" is logged but produces no error
            // callback. Any other exception sends a fixed message.
            if (e.message != "Canceled") {
                asyncContext.uiThread {
                    error?.invoke("网络异常\uD83D\uDE2B")
                }
            }
        }
    }

}
