/*
 * Fetches a challenge list as the body of an Anko async block, and can show a cached copy before
 * the network result arrives. It builds a cache key from path and params and passes the Call to
 * onCall on the UI thread. When caching is on, it reads the net_cache table on an IO coroutine and
 * posts the parsed cache to success. The network call then runs on the worker thread. Once the
 * cache job has finished, the fresh result goes to success or error, and successful JSON is stored
 * under the same key.
 */
package com.draralio.ace.search

import android.util.Log
import com.draralio.common.AppConfig
import com.draralio.common.entity.BaseEntity
import com.draralio.common.gsonInstance
import com.draralio.net.cache.CacheEntity
import com.draralio.net.cache.cacheDatabase
import com.draralio.net.cache.insertOrUpdate
import com.draralio.net.entity.ChallengeListEntity
import com.draralio.net.rest.CommonRest
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseSingle
import org.jetbrains.anko.db.select
import org.jetbrains.anko.uiThread
import retrofit2.Call

/**
 * 带缓存的异步任务
 */
class HotChallengeAsyncTask(
        private val path: String,
        private val params: Map<String, String>?,
        private val rest: CommonRest,
        private val cacheAble: Boolean,
        private val onCall: ((Call<*>) -> Unit)?,
        private val success: ((BaseEntity) -> Unit)?,
        private val error: ((String) -> Unit)?
) : (AnkoAsyncContext<CommonRest>) -> Unit {

    override fun invoke(doAsync: AnkoAsyncContext<CommonRest>) {
        try {
            val builder = StringBuilder(path)
            // Example: path "list" with params {a=1, b=2} gives "list?a=1&b=2", and deleteCharAt
            // drops the trailing "&". With null or empty params the key is just path.
            if (!(params.isNullOrEmpty())) {
                builder.append("?")
                params.entries.forEach { builder.append("${it.key}=${it.value}").append("&") }
                builder.deleteCharAt(builder.lastIndex)
            }
            // The request sends signed params built from a mutable copy, or from an empty map when
            // params is null. The builder string serves only as the cache key.
            val call = CommonRest.mService.getData(path, rest.createSignParams(params?.toMutableMap() ?: mutableMapOf()))
            // The caller gets the Call and can cancel it; later steps check isCanceled.
            doAsync.uiThread { onCall?.invoke(call) }
            var cacheJob: Job? = null
            if (!call.isCanceled && cacheAble) {
                val url = builder.toString()

                // Serve the cached response first while the network request runs
                cacheJob = GlobalScope.async(Dispatchers.IO) {
                    val entity: Ref.ObjectRef<CacheEntity> = Ref.ObjectRef()
                    // The empty default keeps element non-null when appContext or cacheDatabase is
                    // null.
                    entity.element = CacheEntity()
                    AppConfig.appContext?.cacheDatabase?.use {
                        entity.element = select("net_cache")
                                .whereArgs("url={URL}", "URL" to url)
                                .parseSingle(classParser())
                    }
                    withContext(Dispatchers.Main) {
                        val cached = entity.element.response
                        // Before parsing, the text "last_pg":0 is rewritten to "last_pg":1. The
                        // result is flagged as cache and skipped if the call was canceled by then.
                        if (!call.isCanceled) @Suppress("UNCHECKED_CAST") success?.invoke(gsonInstance.fromJson(
                                cached.replace(""""last_pg":0""", """"last_pg":1""", false),
                                ChallengeListEntity::class.java).isCache(true))
                    }
                }
            }

            // This blocks the background thread until the response arrives.
            val response = call.execute()
            // Waits until the cached result has been delivered before posting the network result.
            runBlocking { cacheJob?.join() }

            val body = response.body()
            val json = body?.string()
            val entity = gsonInstance.fromJson(json, ChallengeListEntity::class.java)

            doAsync.uiThread {
                @Suppress("UNCHECKED_CAST")
                if (response.isSuccessful)
                    // A retcode of "200" means success at the business level, separate from HTTP
                    // success; any other code sends retmsg to error.
                    if (entity.retcode == "200") {
                        success?.invoke(entity.isCache(false))
                        if (cacheAble && json != null) {
                            // The cache is written only after a successful delivery, under the
                            // same key used for the read.
                            insertOrUpdate(builder.toString(), json)
                        }
                    } else error?.invoke(entity.retmsg)
                else {
                    Log.e(rest.TAG, response.code().toString())
                    error?.invoke(response.code().toString())
                }
            }
        } catch (e: Exception) {
            Log.e(rest.TAG, e.message ?: e.toString())
            // A "Canceled" message is treated as cancellation and reaches no callback; other
            // exceptions report a fixed network-error message.
            if (e.message != "Canceled")
                doAsync.uiThread { error?.invoke("网络异常\uD83D\uDE2B") }
        }
    }

}
