/*
 * Fetches search word data on a background thread and can show a cached copy of it first.
 * SearchHotListLoader runs as a function over an Anko async context. It builds a cache key from
 * the path and query parameters, starts a signed request through CommonRest, and passes the Call
 * to onCall on the UI thread. When caching is enabled, a coroutine reads the stored response for
 * that key while the request blocks. The fresh result then goes to success or error on the UI
 * thread, and on success it replaces the cached JSON.
 */
package com.draralio.ace.search

import android.util.Log
import com.draralio.common.AppConfig
import com.draralio.common.entity.BaseEntity
import com.draralio.common.gsonInstance
import com.draralio.net.cache.CacheEntity
import com.draralio.net.cache.cacheDatabase
import com.draralio.net.cache.insertOrUpdate
import com.draralio.net.entity.SearchWordEntity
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

class SearchHotListLoader(val path: String, val params: MutableMap<String, String>?,
                          private val commonRest: CommonRest, val cacheAble: Boolean,
                          val onCall: ((Call<*>) -> Unit)?,
                          val success: ((BaseEntity) -> Unit)?,
                          val error: ((String) -> Unit)?
) : (AnkoAsyncContext<CommonRest>) -> Unit  {

    private val url = path.toString()

    override fun invoke(doAsync: AnkoAsyncContext<CommonRest>) {
        try {
            val builder = StringBuilder(url)

            // The key is the path plus unencoded key=value pairs joined by '&'. For example, path
            // "hot" with {a=1, b=2} gives "hot?a=1&b=2". A null or empty map leaves just the path.
            params?.apply {
                if (isNotEmpty()) {
                    builder.append("?")
                    entries.forEach { entry ->
                        builder.append("${entry.key}=${entry.value}")
                                .append("&")
                    }
                    // Drops the trailing '&' left by the loop.
                    builder.deleteCharAt(builder.lastIndex)
                }
            }

            // 发送请求
            val c = CommonRest.mService.getData(path,
                    commonRest.createSignParams(params ?: mutableMapOf()))

            // Posting the Call to the UI thread lets the caller keep hold of it, for example to
            // cancel it.
            doAsync.uiThread {
                onCall?.invoke(c)
            }

            // Set on the main thread once the fresh result has been delivered.
            var freshDelivered = false

            // 读缓存
            if (!c.isCanceled && cacheAble) {
                val url = builder.toString()
                // The cache read runs alongside the network request; the cached result is dropped
                // if the fresh one has already been delivered.
                GlobalScope.async(Dispatchers.IO) {
                    // Stays an empty CacheEntity when there is no app context or no database.
                    var ce = CacheEntity()
                    AppConfig.appContext?.let { it.cacheDatabase }?.use {
                        ce = select("net_cache")
                                .whereArgs("url={URL}", "URL" to url)
                                .exec {
                                    parseSingle(classParser<CacheEntity>())
                                }
                    }
                    val entityCache = ce.response
                    withContext(Dispatchers.Main) {
                        var cacheEntity: BaseEntity? = null
                        if (!c.isCanceled && !freshDelivered) {
                            cacheEntity = gsonInstance.fromJson(entityCache,
                                    SearchWordEntity::class.java).isCache(true)
                        }
                        // A null entity returns from the block, so success is not called when the
                        // call was cancelled or a fresh result was already delivered.
                        success?.invoke(cacheEntity ?: return@withContext)
                    }
                }
            }


            // Blocks this background thread until the response arrives; a cancelled call ends in
            // the catch block.
            val response = c.execute()

            val json = response.body()?.string()

            val entity = gsonInstance.fromJson(json, SearchWordEntity::class.java)
            doAsync.uiThread {
                if (response.isSuccessful) {
                    if (entity.retcode == "200") {
                        // Marks the fresh result as delivered so a later cache read on the main
                        // thread is discarded.
                        freshDelivered = true
                        success?.invoke(entity.isCache(false))
                        if (cacheAble && json != null) {
                            // Uses the same key as the cache read, so the next load finds the
                            // stored JSON.
                            val url = builder.toString()
                            insertOrUpdate(url, json)
                        }
                    } else {
                        error?.invoke(entity.retmsg)
                    }
                } else {
                    Log.e(commonRest.TAG, response.code().toString())
                    error?.invoke(response.code().toString())
                }
            }
        } catch (e: Exception) {
            Log.e(commonRest.TAG, e.message ?: e.toString())
            // Exceptions whose message is exactly "Canceled" are only logged, so a call cancelled
            // by the caller reports no error.
            if (e.message != "Canceled") {
                doAsync.uiThread {
                    error?.invoke("网络异常\uD83D\uDE2B")
                }
            }
        }
    }
}
