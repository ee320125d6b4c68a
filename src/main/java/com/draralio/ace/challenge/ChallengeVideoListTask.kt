/*
 * Fetches a challenge video list and can show a cached copy before the fresh result arrives.
 * Inside an Anko async context it builds a cache-key URL from the path and params and creates a
 * signed request. It hands the Call to the caller on the UI thread. When caching is on, it reads
 * the stored response on the IO dispatcher and posts it on Main while the network call runs on
 * this thread. A fresh response with retcode "200" goes to success and replaces the cache row; any
 * other outcome goes to error.
 */
package com.draralio.ace.challenge

import android.util.Log
import com.draralio.common.AppConfig
import com.draralio.common.entity.BaseEntity
import com.draralio.common.gsonInstance
import com.draralio.net.cache.CacheEntity
import com.draralio.net.cache.cacheDatabase
import com.draralio.net.cache.insertOrUpdate
import com.draralio.net.entity.ChallengeVideoListEntity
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

class ChallengeVideoListTask constructor(private val path: String,
                                         private val params: Map<String, String>?,
                                         private val rest: CommonRest,
                                         private val cacheAble: Boolean,
                                         private val call: ((Call<*>) -> Unit)?,
                                         private val success: ((BaseEntity) -> Unit)?,
                                         private val error: ((String) -> Unit)?) : (AnkoAsyncContext<CommonRest>) -> Unit {

    override fun invoke(context: AnkoAsyncContext<CommonRest>) {
        try {
            // The key is the path plus each param as key=value joined by '&', so path "list" with
            // a=1 and b=2 gives "list?a=1&b=2"; with null or empty params it is just the path.
            var url = StringBuilder(path)
            if (params?.isNotEmpty() == true) {
                url.append("?")
                for ((key, value) in params) {
                    url.append("$key=$value")
                    url.append("&")
                }
                // Drops the '&' left after the last pair.
                url.deleteCharAt(url.lastIndex)
            }
            // The request gets the bare path; params go through createSignParams, or an empty map
            // when params is null.
            val request = CommonRest.mService.getData(path, rest.createSignParams(params?.toMutableMap()
                    ?: mutableMapOf()))
            // Hands over the Call before it runs so the caller can cancel it.
            context.uiThread { call?.invoke(request) }
            if (!request.isCanceled && cacheAble) {
                val urlStr = url.toString()
                GlobalScope.async(Dispatchers.IO) {
                    var entity = CacheEntity()
                    AppConfig.appContext?.let {
                        it.cacheDatabase?.use {
                            entity = select("net_cache")
                                    .whereArgs("url={URL}", "URL" to urlStr)
                                    .parseSingle(classParser())
                        }
                    }
                    // The cached read runs beside the blocking execute below, so the cached and
                    // fresh results can reach success in either order.
                    withContext(Dispatchers.Main) {
                        // Cached responses are reported with last_pg set to 1
                        val entityCache = entity.response.replace("\"last_pg\":0", "\"last_pg\":1")
                        // A cancel made after the read started stops the cached delivery.
                        if (request.isCanceled) return@withContext
                        success?.invoke(gsonInstance.fromJson(entityCache, ChallengeVideoListEntity::class.java).isCache(true))
                    }
                }
            }
            // Runs synchronously on the task's background thread.
            val response = request.execute()
            val responseJson = response.body()?.string()
            val entity: ChallengeVideoListEntity? = gsonInstance.fromJson(responseJson, ChallengeVideoListEntity::class.java)
            context.uiThread {
                if (response.isSuccessful && entity != null) {
                    if ("200" == entity.retcode) {
                        success?.invoke(entity.isCache(false))
                        if (cacheAble && null != responseJson)
                            // Saves the raw body under the URL key so the next call with the same
                            // params can show it first.
                            insertOrUpdate(url.toString(), responseJson)
                    } else {
                        error?.invoke(entity.retmsg)
                    }
                } else {
                    Log.e(rest.TAG, response.code().toString())
                    error?.invoke(response.code().toString())
                }
            }
        } catch (e: Exception) {
            e.message?.let { Log.e(rest.TAG, it) }
            // Only an exception whose message is exactly "Canceled" is kept from the error
            // callback; every other failure reports a fixed message.
            if (e.message != "Canceled") context.uiThread { error?.invoke("网络异常\uD83D\uDE2B") }
        }
    }
}
