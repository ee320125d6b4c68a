/*
 * Fetches a game-info response through CommonRest's service and delivers it as a GameInfoEntity to
 * the success or error callbacks on the UI thread. invoke blocks on the network call, so it runs
 * inside an Anko async context and posts every result back through uiThread. When cacheAble is
 * set, a copy stored under the request's query-string URL is read and delivered first, unless the
 * network result has already been delivered. A successful network response then replaces the
 * stored copy.
 */
package com.draralio.ace.main.home.video

import android.os.Build
import android.util.Log
import com.draralio.common.AppConfig
import com.draralio.common.entity.BaseEntity
import com.draralio.common.gsonInstance
import com.draralio.net.cache.CacheEntity
import com.draralio.net.cache.cacheDatabase
import com.draralio.net.cache.insertOrUpdate
import com.draralio.net.entity.GameInfoEntity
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

/**
 * onCall gets the created Call on the UI thread before any result; success can run twice, first
 * with a cache-flagged entity and then with the network one.
 */
class GameInfoRequest(private val path: String,
                      private val params: Map<String, String>?,
                      private val rest: CommonRest,
                      private val cacheAble: Boolean,
                      private val onCall: ((Call<*>) -> Unit)?,
                      private val success: ((BaseEntity) -> Unit)?,
                      private val error: ((String?) -> Unit)?) : (AnkoAsyncContext<CommonRest>) -> Unit {
    override fun invoke(asyncContext: AnkoAsyncContext<CommonRest>) {
        try {
            // Builds the cache key only, since the request passes path and params separately; e.g.
            // path "game/info" with {id=5, page=2} gives "game/info?id=5&page=2" once the trailing
            // '&' is dropped.
            var urlBuilder = StringBuilder(path)
            if(!(params.isNullOrEmpty())){
                urlBuilder.append("?")
                params?.forEach {
                    urlBuilder.append("${it.key}=${it.value}")
                    urlBuilder.append("&")
                }
                urlBuilder.deleteCharAt(urlBuilder.lastIndex)
            }
            // Params are signed by rest before the call; a null map is signed as an empty one.
            val call = CommonRest.mService.getData(path, rest.createSignParams(params?.toMutableMap()?: mutableMapOf()))

            asyncContext.uiThread { onCall?.invoke(call) }
            // Set on the main thread once the network result has been delivered.
            var networkDelivered = false
            // Deliver the cached copy of this request, if any, while the network call runs
            if (!call.isCanceled && cacheAble) {
                val url = urlBuilder.toString()
                // The cache read runs alongside the blocking execute below; the cached result is
                // skipped if the network result has already been delivered.
                GlobalScope.async(Dispatchers.IO) {
                    var cacheResult = CacheEntity()
                    AppConfig.appContext?.cacheDatabase?.use {
                        val parser = classParser<CacheEntity>()
                        // Both branches read the row whose url column matches; the older-API
                        // branch closes the cursor itself and ignores failures while closing.
                        if (Build.VERSION.SDK_INT >= 16) {
                            cacheResult = select("net_cache")
                                    .whereArgs("url={URL}", "URL" to url)
                                    .doExec()
                                    .use {
                                        it.parseSingle(parser)
                                    }
                        } else {
                            val cursor = select("net_cache")
                                    .whereArgs("url={URL}", "URL" to url)
                                    .doExec()
                            try {
                                cacheResult = cursor.parseSingle(parser)
                            } finally {

                                try {
                                    cursor.close()
                                } catch (e: Exception) {
                                }
                            }
                        }
                    }
                    withContext(Dispatchers.Main) {
                        if (!call.isCanceled && !networkDelivered)
                            // Every "last_pg":0 in the stored JSON becomes "last_pg":1 before
                            // parsing, and the entity is flagged as cached.
                            success?.invoke(gsonInstance.fromJson(cacheResult.response.replace("\"last_pg\":0", "\"last_pg\":1"), GameInfoEntity::class.java).isCache(true))
                    }
                }
            }
            // Blocks until the server answers; cancellation and I/O failures arrive as exceptions
            // handled below.
            val response = call.execute()
            val json = response.body()?.string()
            val baseEntity = gsonInstance.fromJson(json, GameInfoEntity::class.java)
            asyncContext.uiThread {
                if (response.isSuccessful) {
                    // Only retcode "200" counts as success; the raw JSON is then stored under the
                    // same URL key the cache lookup reads.
                    if (baseEntity.retcode == "200") {
                        networkDelivered = true
                        success?.invoke(baseEntity.isCache(false))
                        if(cacheAble && json != null)
                            insertOrUpdate(urlBuilder.toString(), json)
                    } else {
                        error?.invoke(baseEntity.retmsg)
                    }
                } else {
                    Log.e(rest.TAG, response.code().toString())
                    // HTTP failures pass the status code as text, e.g. "500".
                    error?.invoke(response.code().toString())
                }
            }
        } catch (e: Exception) {
            Log.e(rest.TAG, e.message.toString())
            // An exception whose message is "Canceled" is only logged; any other sends a fixed
            // network-error message to error.
            if (e.message != "Canceled")
                asyncContext.uiThread {
                    error?.invoke("网络异常\uD83D\uDE2B")
                }
        }
    }
}
