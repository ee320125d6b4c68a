/*
 * Runs one signed GET request for game info on a background context and hands the call object to
 * the caller first, so the caller can cancel it. When caching is on, a coroutine reads the stored
 * response for the same URL. It delivers that response as cache-flagged data, unless the network
 * answer has already been delivered. The network result is then delivered and written back to the
 * cache, and every callback runs on the main thread.
 */
package com.draralio.ace.videoList

import android.util.Log
import com.draralio.common.AppConfig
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
import org.jetbrains.anko.uiThread
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseSingle
import org.jetbrains.anko.db.select

internal class GameInfoRequest(private val path: String,
                               private val params: MutableMap<String, String>?,
                               private val rest: CommonRest,
                               private val cacheAble: Boolean,
                               private val call: ((Any?) -> Unit)?,
                               private val success: ((Any?) -> Unit)?,
                               private val error: ((Any?) -> Unit)?) : (AnkoAsyncContext<CommonRest>) -> Unit {
    override fun invoke(asyncContext: AnkoAsyncContext<CommonRest>) {
        try {
            // This query string is only the cache key; the request itself sends path and signed
            // params separately. For example, path "game" with params x=1, y=2 gives
            // "game?x=1&y=2", in the map's iteration order.
            val builder = StringBuilder(path)
            if (!params.isNullOrEmpty()) {
                builder.append("?")
                params!!.forEach { builder.append("${it.key}=${it.value}"); builder.append("&") }
                // Drops the trailing "&" that the loop leaves.
                builder.deleteCharAt(builder.lastIndex)
            }
            val c = CommonRest.mService.getData(path, rest.createSignParams(params ?: mutableMapOf()))
            //1. 返回call
            asyncContext.uiThread { call?.invoke(c) }

            // Set on the main thread once fresh network data has been delivered.
            var networkDone = false
            // The cache read runs alongside the blocking execute below and is skipped if the call
            // is already cancelled.
            if (!c.isCanceled && cacheAble) {
                val url = builder.toString()
                GlobalScope.async(Dispatchers.IO) {
                    //2. 读取缓存数据
                    var entity = CacheEntity()
                    // With no app context or database, entity stays an empty CacheEntity.
                    AppConfig.appContext?.cacheDatabase?.use {
                        val parser = classParser<CacheEntity>()
                        entity = select("net_cache").whereArgs("url={URL}", "URL" to url).exec { parseSingle(parser) }
                    }

                    withContext(Dispatchers.Main) {
                        val json = entity.response
                        // Both flags are checked on the main thread, where networkDone is also
                        // set, so stale cache data is dropped after a network delivery or a
                        // cancel. "last_pg":0 is rewritten to 1 before parsing.
                        if (!c.isCanceled && !networkDone)
                        //从缓存中获取数据之前，需要判断c是
                        //否已经返回，如果c已经返回，则从
                        //网络加载的数据将覆盖掉缓存获取
                        //的数据
                            success?.invoke(gsonInstance.fromJson(json.replace("\"last_pg\":0", "\"last_pg\":1"), GameInfoEntity::class.java).isCache(true))
                    }
                }
            }

            // Blocks this background thread; a cancelled call throws here and is handled in the
            // catch.
            val response = c.execute()
            val json = response.body()?.string()
            val entity = gsonInstance.fromJson(json, GameInfoEntity::class.java)
            //如果服务端返回数据成功通过call返回结果，否则返回error
            asyncContext.uiThread {
                if (response.isSuccessful) {
                    // A 2xx status is not enough: the body's retcode must be "200", otherwise
                    // retmsg goes to error.
                    if (entity.retcode == "200") {
                        // Set before success so that a later cache read is suppressed.
                        networkDone = true
                        success?.invoke(entity.isCache(false))

                        //刷新缓存
                        if (cacheAble && json != null)
                            // Stores the raw JSON under the same URL key the cache read uses.
                            insertOrUpdate(builder.toString(), json)
                    } else {
                        //TODO 返回错误类型
                        error?.invoke(entity.retmsg)
                    }
                } else {
                    // A non-2xx status is logged and passed to error as text.
                    Log.e(rest.TAG, response.code().toString())
                    error?.invoke(response.code().toString())
                }
            }
        } catch (e: Exception) {
            /**
             * 添加了call，请求可能会被取消],此处
             * 直接捕获Canceled关键字,如果请求是被
             * 取消的，在此处不需要提示网络异常消息
             */
            Log.e(rest.TAG, e.message ?: e.toString())
            // A cancellation is recognised only by the exact exception message, so cancelled
            // requests show no error.
            if (e.message != "Canceled")
                asyncContext.uiThread { error?.invoke("网络异常\uD83D\uDE2B") }

        }
    }
}
