/*
 * Runs as an Anko background task that fetches a challenge video list and reports it to callbacks.
 * It builds the request with signed parameters and passes the Call to the caller on the UI thread
 * so the caller can cancel it. If caching is enabled, an IO coroutine may deliver a cached copy.
 * The request then runs synchronously and its result or error goes back on the UI thread. A
 * successful body is saved to the cache under the path-plus-query key built at the start.
 */
package com.draralio.ace.videoList

import android.util.Log
import com.draralio.common.AppConfig
import com.draralio.common.entity.BaseEntity
import com.draralio.common.gsonInstance
import com.draralio.net.cache.CacheEntity
import com.draralio.net.cache.cacheDatabase
import com.draralio.net.cache.insertOrUpdate
import com.draralio.net.entity.VideoListEntity
import com.draralio.net.rest.CommonRest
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

/**
 * 获取挑战赛数据
 */
class ChallengeVideoListDoAsync(private val path: String,
                                private val params: MutableMap<String, String>?,
                                private val rest: CommonRest,
                                private val cacheAble: Boolean,
                                private val call: ((Call<*>) -> Unit)?,
                                private val success: ((BaseEntity) -> Unit)?,
                                private val error: ((String) -> Unit)?) : (AnkoAsyncContext<CommonRest>) -> Unit {

    override fun invoke(asyncContext: AnkoAsyncContext<CommonRest>) {
        try {
            // This string is only the cache key. For example, path "list" with params a=1 and b=2
            // becomes "list?a=1&b=2" once the trailing "&" is removed. The order follows the map's
            // iteration order, and null or empty params leave just the path.
            val urlBuilder = StringBuilder(path)
            if (params?.isNotEmpty() == true) {
                urlBuilder.append("?")
                for ((key, value) in params) {
                    urlBuilder.append("$key=$value")
                    urlBuilder.append("&")
                }
                urlBuilder.deleteCharAt(urlBuilder.lastIndex)
            }
            // The request uses the bare path and the signed parameter map, not the built URL. Null
            // params are signed as an empty map.
            val dataCall = CommonRest.mService.getData(path, rest.createSignParams(params ?: mutableMapOf()))

            // The caller gets the Call on the UI thread and may cancel it before execute runs
            // below.
            asyncContext.uiThread { call?.invoke(dataCall) }

            if (!dataCall.isCanceled && cacheAble) {
                val url = urlBuilder.toString()
                GlobalScope.async(Dispatchers.IO) {
                    var cacheEntity = CacheEntity()
                    // The net_cache row whose url equals the key replaces the empty entity. If the
                    // context or the database is null, this block is skipped.
                    AppConfig.appContext?.cacheDatabase?.use {
                        cacheEntity = select("net_cache")
                                .whereArgs("url={URL}", "URL" to url)
                                .exec { parseSingle(classParser<CacheEntity>()) }
                    }
                    withContext(Dispatchers.Main) {
                        val response = cacheEntity.response
                        if (!dataCall.isCanceled) {
                            // Before parsing, the cached text has "last_pg":0 replaced by
                            // "last_pg":1, and the result is marked as cached so callers can tell
                            // it from the network result.
                            success?.invoke(gsonInstance.fromJson(
                                    response.replace("\"last_pg\":0", "\"last_pg\":1"),
                                    VideoListEntity::class.java as Class<BaseEntity>)
                                    .isCache(true))
                        }
                    }
                }
            }

            // This call blocks the background thread. A failure or cancellation throws here and is
            // handled in the catch below.
            val response = dataCall.execute()
            val json = response.body()?.string()
            val entity = gsonInstance.fromJson<BaseEntity>(json,
                    VideoListEntity::class.java as Class<BaseEntity>)

            asyncContext.uiThread {
                // A non-successful HTTP response reports its status code. A successful one whose
                // retcode is not "200" reports retmsg instead.
                if (!response.isSuccessful) {
                    Log.e(rest.TAG, response.code().toString())
                    error?.invoke(response.code().toString())
                } else if (entity.retcode != "200") {
                    error?.invoke(entity.retmsg)
                } else {
                    success?.invoke(entity.isCache(false))
                    // Only a fully successful, non-null body is cached, under the same key that
                    // the lookup above uses.
                    if (cacheAble) json?.let { insertOrUpdate(urlBuilder.toString(), it) }
                }
            }
        } catch (e: Exception) {
            Log.e(rest.TAG, e.message ?: e.toString())
            // An exception whose message is exactly "Canceled" is only logged. Every other
            // exception also sends a fixed message to error on the UI thread.
            if (e.message != "Canceled") asyncContext.uiThread { error?.invoke("网络异常\uD83D\uDE2B") }
        }
    }
}
