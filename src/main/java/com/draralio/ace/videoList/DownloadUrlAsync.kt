/*
 * Executes the request for a path on the calling background thread and reports results on the UI
 * thread: a parsed DownloadEntity goes to success, and a message goes to error. When caching is
 * enabled, an IO coroutine reads the stored response for the same path and query in parallel. That
 * cached copy is delivered first, marked as cache, unless the fresh result has already arrived.
 * Successful fresh JSON then replaces the stored copy.
 */
package com.draralio.ace.videoList

import android.util.Log

import com.draralio.common.AppConfig
import com.draralio.common.entity.BaseEntity
import com.draralio.common.gsonInstance
import com.draralio.net.cache.CacheEntity
import com.draralio.net.cache.cacheDatabase
import com.draralio.net.cache.insertOrUpdate
import com.draralio.net.entity.DownloadEntity
import com.draralio.net.rest.CommonRest

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

import retrofit2.Call

class DownloadUrlAsync(private val path: String, private val params: MutableMap<String, String>?, private val rest: CommonRest,
                       private val cacheAble: Boolean, private val call: ((Call<*>) -> Unit)?, private val success: ((BaseEntity) -> Unit)?,
                       private val error: ((String) -> Unit)?) : (AnkoAsyncContext<CommonRest>) -> Unit {
    override fun invoke(asyncContext: AnkoAsyncContext<CommonRest>) {
        try {
            // Builds the cache key only. For example, path "list" with {page=2, id=7} becomes
            // "list?page=2&id=7" in map order, once the trailing "&" is removed. The request
            // itself uses the signed parameters.
            val sb = StringBuilder(path)
            if (params != null && params.isNotEmpty()) {
                sb.append("?")
                params.forEach { key, value ->
                    sb.append("$key=$value")
                    sb.append("&")
                }
                sb.deleteCharAt(sb.lastIndex)
            }
            val request = CommonRest.mService.getData(path, rest.createSignParams(params ?: mutableMapOf()))
            // Hands the call to the caller before execution; cancellation is checked below.
            asyncContext.uiThread { call?.invoke(request) }
            // Set once the fresh result is delivered so a slower cache read does not follow it;
            // both accesses run on the main thread.
            var freshDelivered = false
            if (!request.isCanceled && cacheAble) {
                GlobalScope.async(Dispatchers.IO) {
                    val entity = Ref.ObjectRef<CacheEntity?>()
                    // Pre-filled so the !! below holds when no context or database is available.
                    entity.element = CacheEntity()
                    AppConfig.appContext?.cacheDatabase?.use(GameInfoDatabaseReader(entity, sb.toString())::invoke)
                    withContext(Dispatchers.Main) {
                        val cached = entity.element!!.response
                        // Skipped if cancelled while reading, or if the fresh response already arrived.
                        if (!request.isCanceled && !freshDelivered) {
                            // Cached responses are reported as the last page
                            success?.invoke(gsonInstance.fromJson(cached.replace("\"last_pg\":0", "\"last_pg\":1"), DownloadEntity::class.java).isCache(true))
                        }
                    }
                }
            }
            // Blocks this thread while the cache read runs concurrently.
            val response = request.execute()
            val json = response.body()?.string()
            val entity = gsonInstance.fromJson(json, DownloadEntity::class.java)
            asyncContext.uiThread {
                if (response.isSuccessful) {
                    if (entity.retcode == "200") {
                        freshDelivered = true
                        success?.invoke(entity.isCache(false))
                        if (cacheAble && json != null) {
                            // Stores the raw JSON under the same key the cache read looks up.
                            insertOrUpdate(sb.toString(), json)
                        }
                    } else {
                        error?.invoke(entity.retmsg)
                    }
                } else {
                    Log.e(rest.TAG, response.code().toString())
                    error?.invoke(response.code().toString())
                }
            }
        } catch (e: Exception) {
            Log.e(rest.TAG, e.message ?: e.toString())
            // A cancelled call's failure is only logged; any other exception reports a fixed
            // message.
            if (e.message != "Canceled") {
                asyncContext.uiThread { error?.invoke("网络异常\uD83D\uDE2B") }
            }
        }
    }
}
