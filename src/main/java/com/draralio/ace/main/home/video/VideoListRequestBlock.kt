/*
 * Fetches a video list on an Anko background thread and can show a cached copy first. The call is
 * built from the path and signed params, and it is handed to callback on the UI thread before it
 * runs. When cacheAble is set, an IO coroutine reads the stored response, keyed by path plus
 * query, and passes it to success marked as cache. On the UI thread, success then gets the fresh
 * network entity, which is also written to the cache, or error gets the failure.
 */
package com.draralio.ace.main.home.video

import android.util.Log
import com.draralio.common.AppConfig
import com.draralio.common.gsonInstance
import com.draralio.net.cache.CacheEntity
import com.draralio.net.cache.cacheDatabase
import com.draralio.net.cache.insertOrUpdate
import com.draralio.net.entity.VideoListEntity
import com.draralio.net.rest.CommonRest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseSingle
import org.jetbrains.anko.db.select

class VideoListRequestBlock(private val path: String,
                            private val params: MutableMap<String, String>?,
                            private val rest: CommonRest,
                            private val cacheAble: Boolean,
                            private val callback: ((Any?) -> Unit)?,
                            private val success: ((Any?) -> Unit)?,
                            private val error: ((String) -> Unit)?)
    : (AnkoAsyncContext<CommonRest>) -> Unit {

    override fun invoke(asyncContext: AnkoAsyncContext<CommonRest>) {
        try {
            //缓存key
            val url = StringBuilder(path)
            // Cache key example: path "list" with params a=1 and b=2 gives "list?a=1&b=2" once the
            // trailing & is dropped. Null or empty params leave only the path.
            if(params != null && params.isNotEmpty()){
                url.append("?")
                for (entry in params.entries) {
                    url.append(entry.component1() + "=" + entry.component2())
                    url.append("&")
                }
                url.deleteCharAt(url.lastIndex)
            }

            // Null params are sent as an empty map. The cache key above is built from the unsigned
            // params.
            val call = CommonRest.mService.getData(path, rest.createSignParams(params ?: linkedMapOf()))
            // callback gets the call before it executes. A cancelled call skips cache delivery,
            // and its "Canceled" exception is not reported.
            asyncContext.uiThread { callback?.invoke(call) }
            var cacheJob: Job? = null
            //缓存
            if (!call.isCanceled && cacheAble) {
                val key = url.toString()
                cacheJob = GlobalScope.async(Dispatchers.IO) {
                    var entity = CacheEntity()
                    AppConfig.appContext?.let {
                        it.cacheDatabase?.use {
                            // Without an app context or a database, the default CacheEntity is
                            // kept.
                            entity = select("net_cache").whereArgs("url={URL}", "URL" to key).parseSingle(classParser())
                        }
                    }
                    withContext(Dispatchers.Main) {
                        //加上标记
                        val response = entity.response
                        if (!call.isCanceled) {
                            // In the cached JSON, last_pg 0 is rewritten to 1 before parsing.
                            // Delivery is skipped if the call was cancelled in the meantime.
                            success?.invoke(gsonInstance.fromJson(response.replace("\"last_pg\":0", "\"last_pg\":1"), VideoListEntity::class.java).isCache(true))
                        }
                    }
                }
            }

            //网络
            val response = call.execute()
            val responseStr = response.body()?.string()
            val entity = gsonInstance.fromJson(responseStr, VideoListEntity::class.java)
            // Joining here makes the cached result reach success before the network result that is
            // posted next.
            runBlocking { cacheJob?.join() }
            asyncContext.uiThread {
                if (response.isSuccessful) {
                    // Only an HTTP success with retcode "200" reaches success. Any other retcode
                    // passes retmsg to error.
                    if (entity.retcode == "200") {
                        success?.invoke(entity.isCache(false))
                        // Only the raw JSON of a successful response is stored, under the same key
                        // the cache read uses.
                        if (cacheAble && responseStr != null) insertOrUpdate(url.toString(), responseStr)
                    } else error?.invoke(entity.retmsg)
                } else {
                    // HTTP failures report just the status code.
                    Log.e(rest.TAG, "${response.code()}")
                    error?.invoke("${response.code()}")
                }
            }
        } catch (e: Exception) {
            Log.e(rest.TAG, "${e.message}")
            // Any other exception gives error a fixed message on the UI thread.
            if (e.message != "Canceled") asyncContext.uiThread { error?.invoke("网络异常\uD83D\uDE2B") }
        }
    }
}
