/*
 * Runs one signed GET through CommonRest inside an Anko async block and delivers the reply as a
 * DownloadEntity. The Call is created first and handed to the caller on the UI thread, so the
 * caller can cancel it. When caching is on, a cached reply for the same path-and-query key is read
 * from net_cache on an IO coroutine and delivered on Main marked isCache(true). Meanwhile the live
 * request blocks the current thread. A retcode of 200 is delivered marked isCache(false) and its
 * raw JSON is written back under the same key. Every other outcome goes to error.
 */
package com.draralio.ace.main.home.video

import android.util.Log
import com.draralio.common.AppConfig
import com.draralio.common.entity.BaseEntity
import com.draralio.common.gsonInstance
import com.draralio.net.cache.CacheEntity
import com.draralio.net.cache.cacheDatabase
import com.draralio.net.cache.insertOrUpdate
import com.draralio.net.entity.DownloadEntity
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

class AceVideoModelDownloadUrlTask(private val path: String,
                                   private val params: Map<String, String>?,
                                   private val rest: CommonRest,
                                   private val cacheAble: Boolean,
                                   private val call: ((Call<*>) -> Unit)?,
                                   private val success:((BaseEntity) -> Unit)?,
                                   private val error: ((String) -> Unit)?) : (AnkoAsyncContext<CommonRest>) -> Unit {
    override fun invoke(asyncContext: AnkoAsyncContext<CommonRest>) {
        try {
            // The cache key is the path plus params in map iteration order, e.g. path "v/dl" with
            // a=1 and b=2 gives "v/dl?a=1&b=2" once the trailing & is removed below.
            val key = StringBuilder(path)
            if (params != null && params.isNotEmpty()) {
                key.append("?")
                for ((paramsKey, paramsValue) in params) {
                    key.append(paramsKey + "=" + paramsValue)
                    key.append("&")
                }
                key.deleteCharAt(key.lastIndex)
            }
            // Signing gets a mutable copy of params, or an empty LinkedHashMap when params is
            // null.
            val c = CommonRest.mService.getData(path, rest.createSignParams(params?.toMutableMap()?:LinkedHashMap<String,String>()))
            asyncContext.uiThread { call?.invoke(c) }
            // The cache lookup runs alongside the live request, so success can be called for both
            // the cached and the live reply.
            if (!c.isCanceled && cacheAble) {
                val keyString = key.toString()
                GlobalScope.async(context = Dispatchers.IO) {
                    var result = CacheEntity()
                    AppConfig.appContext?.cacheDatabase?.use {
                        result = select("net_cache").whereArgs("url={URL}", "URL" to keyString).exec { parseSingle(classParser<CacheEntity>()) }
                    }
                    withContext(context = Dispatchers.Main){
                        val responseResultJson = result.response
                        // The cancel check is repeated on Main because the call may be cancelled
                        // during the database read, and "last_pg":0 is rewritten to "last_pg":1
                        // before parsing.
                        if (!c.isCanceled) success?.invoke(gsonInstance.fromJson(responseResultJson.replace("\"last_pg\":0","\"last_pg\":1",false), DownloadEntity::class.java).isCache(true))
                    }
                }
            }
            // execute() blocks this background thread, and any failure lands in the catch.
            val response = c.execute()
            val json = response.body()?.string()
            val result = gsonInstance.fromJson(json, DownloadEntity::class.java)
            asyncContext.uiThread {
                // An HTTP failure passes its status code as the error text. An HTTP success still
                // needs retcode "200", otherwise retmsg becomes the error.
                if (response.isSuccessful) {
                    when (result.retcode) {
                        "200" -> {
                            success?.invoke(result.isCache(false))
                            // Only a successful live reply with a body refreshes the cache.
                            if (cacheAble && json != null) {
                                insertOrUpdate(key.toString(),json)
                            }
                        }
                        else -> error?.invoke(result.retmsg)
                    }
                } else {
                    Log.e(rest.TAG,response.code().toString())
                    error?.invoke(response.code().toString())
                }
            }
        }catch (e:Exception){
            Log.e(rest.TAG,e.message ?: e.toString())
            // An exception whose message is exactly "Canceled" is only logged. Any other exception
            // also sends a fixed message to error on the UI thread.
            if (e.message!= "Canceled") {
                asyncContext.uiThread {
                    error?.invoke("\u7f51\u7edc\u5f02\u5e38\ud83d\ude2b")
                }
            }
        }
    }
}
