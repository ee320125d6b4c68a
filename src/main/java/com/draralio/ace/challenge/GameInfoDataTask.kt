/*
 * Fetches game info for a path and, when caching is allowed, may first show a cached copy.
 * `invoke` runs on an Anko async context. It builds a cache key from the path and params, then
 * creates a signed call through `CommonRest.mService` and gives the Call to `onCall`. If caching
 * is on, an IO coroutine reads the cached response and delivers it as cache. The call then runs
 * synchronously on the current thread. Its result goes to `onSuccess` as fresh and is written to
 * the cache, or else `onError` gets the server message or the HTTP code. `freshDelivered` lets the
 * fresh result stop a later cached delivery.
 */
package com.draralio.ace.challenge

import android.util.Log

import com.draralio.common.AppConfig
import com.draralio.common.entity.BaseEntity
import com.draralio.common.gsonInstance
import com.draralio.net.cache.CacheEntity
import com.draralio.net.cache.cacheDatabase
import com.draralio.net.cache.insertOrUpdate
import com.draralio.net.entity.GameInfoEntity
import com.draralio.net.rest.CommonRest

import kotlin.jvm.internal.Ref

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

/**
 * Implementing `(AnkoAsyncContext<CommonRest>) -> Unit` lets an instance be passed wherever an
 * Anko async block with a `CommonRest` receiver is expected.
 */
class GameInfoDataTask(
        private val path: String,
        private val params: Map<String, String>?,
        private val rest: CommonRest,
        private val cacheAble: Boolean,
        private val onCall: ((Call<*>) -> Unit)?,
        private val onSuccess: ((BaseEntity) -> Unit)?,
        private val onError: ((String) -> Unit)?) : (AnkoAsyncContext<CommonRest>) -> Unit {
    override fun invoke(asyncContext: AnkoAsyncContext<CommonRest>) {
        try {
            // The builder is only the cache key: the path plus "?k=v&k=v" in map iteration order,
            // with values not encoded, e.g. "list" with {a=1, b=2} gives "list?a=1&b=2".
            val builder = StringBuilder(path)
            if (params != null && params.isNotEmpty()) {
                builder.append("?")
                for (entry in params.entries) {
                    builder.append(entry.key + "=" + entry.value)
                    builder.append("&")
                }
                // Drops the trailing '&' left by the loop.
                builder.deleteCharAt(builder.lastIndex)
            }
            // The request uses the bare path with signed params, and null params become an empty
            // map.
            val call = CommonRest.mService.getData(path, rest.createSignParams(params?.toMutableMap()
                    ?: mutableMapOf()))
            // The Call is handed out before it executes, so the receiver can cancel it while it is
            // in flight.
            asyncContext.uiThread { onCall?.invoke(call) }
            // Set on the main thread once the network result has been delivered.
            var freshDelivered = false
            // 新开一个线程，缓存,有消息缓存并调用回调，没有消息则继续执行
            if (!call.isCanceled && cacheAble) {
                val url = builder.toString()
                // Fire-and-forget, so it runs alongside the blocking execute below and either may
                // finish first.
                GlobalScope.async(Dispatchers.IO) {
                    val cacheEntity = Ref.ObjectRef<CacheEntity>().apply {
                        element = CacheEntity()
                    }
                    // Without a context or database the element stays a default `CacheEntity`;
                    // `parseSingle` expects exactly one row for this key.
                    AppConfig.appContext?.cacheDatabase?.use {
                        cacheEntity.element = this.select("net_cache").whereArgs("url={URL}", "URL" to url).parseSingle(classParser())
                    }
                    withContext(Dispatchers.Main) {
                        // A plain text replace that turns every "\"last_pg\":0" into
                        // "\"last_pg\":1" before parsing.
                        val json = cacheEntity.element.response.replace("\"last_pg\":0", "\"last_pg\":1")
                        // Both checks run on the main thread, the same thread that sets
                        // `freshDelivered`.
                        if (!call.isCanceled && !freshDelivered) {
                            onSuccess?.invoke(gsonInstance.fromJson(json, GameInfoEntity::class.java).isCache(true))
                        }
                    }
                }
            }
            // Blocks this background thread until the response arrives.
            val response = call.execute()
            val json = response.body()?.string()
            val entity = gsonInstance.fromJson(json, GameInfoEntity::class.java)
            asyncContext.uiThread {
                // Success needs both an HTTP 2xx status and a `retcode` of "200".
                if (response.isSuccessful) {
                    if (entity.retcode == "200") {
                        // Set before `onSuccess` so a cached copy read later is not delivered over
                        // the fresh one.
                        freshDelivered = true
                        onSuccess?.invoke(entity.isCache(false))
                        if (cacheAble && json != null) {
                            // Stored under the same builder key the cache lookup above reads.
                            insertOrUpdate(builder.toString(), json)
                        }
                    } else {
                        onError?.invoke(entity.retmsg)
                    }
                } else {
                    Log.e(rest.TAG, response.code().toString())
                    // The error text is just the HTTP status number, e.g. "500".
                    onError?.invoke(response.code().toString())
                }
            }


        } catch (e: Exception) {
            Log.e(rest.TAG, e.message ?: e.toString())
            // OkHttp reports a cancelled call as an exception with the message "Canceled", so
            // cancellation produces no error callback.
            if (e.message != "Canceled") {
                asyncContext.uiThread { onError?.invoke("网络异常\uD83D\uDE2B") }
            }
        }
    }
}
