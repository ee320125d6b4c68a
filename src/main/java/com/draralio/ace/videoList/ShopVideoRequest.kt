/*
 * Runs one signed request through CommonRest.mService on the calling thread and reports results to
 * the callbacks on the UI thread. A key built from path and params names a net_cache row: when
 * cacheAble is set, that row is read on IO and may be delivered before the network result, which
 * is written back under the same key on success. HTTP failures report the status code, a retcode
 * other than "200" reports retmsg, and exceptions report a fixed message unless it is "Canceled".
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
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseSingle
import org.jetbrains.anko.db.select
import org.jetbrains.anko.uiThread
import retrofit2.Call

class ShopVideoRequest(private val path: String,
                       private val params: Map<String, String>?,
                       private val rest: CommonRest,
                       private val cacheAble: Boolean = false,
                       private val onCall: ((Call<*>) -> Unit)?,
                       private val onSuccess: ((BaseEntity) -> Unit)?,
                       private val onError: ((String) -> Unit)?
) : (AnkoAsyncContext<CommonRest>) -> Unit {

    override fun invoke(ctx: AnkoAsyncContext<CommonRest>) {
        try {
            //缓存 key
            val keyString = StringBuilder(path).apply {
                // Key example: path "list" with params a=1, b=2 gives "list?a=1&b=2", the trailing
                // "&" being dropped below; entry order follows the map, and null or empty params
                // leave the bare path.
                if (!params.isNullOrEmpty()) {
                    this.append("?")
                    params.entries.forEach {
                        this.append(it.key + "=" + it.value)
                        this.append("&")
                    }
                    this.deleteCharAt(this.lastIndex)
                }
            }

            // Null params are signed as an empty map; createSignParams receives a mutable copy,
            // never the caller's map.
            val call = CommonRest.mService.getData(path, rest.createSignParams(params?.toMutableMap() ?: mutableMapOf()))
            // Handing the Call to onCall lets the caller cancel it while execute below is
            // blocking.
            ctx.uiThread { onCall?.invoke(call) }


            // The cache read runs on IO alongside the blocking network call. onSuccess can
            // therefore fire twice: once with the cached list and once with the fresh one,
            // unless the fresh one has already been delivered.
            var freshDelivered = false
            if (!call.isCanceled && cacheAble) {
                //刷新同步缓存
                GlobalScope.async(Dispatchers.IO) {
                    var cacheEntity: CacheEntity? = CacheEntity()

                    // If the database is unavailable this block is skipped and the default
                    // CacheEntity stays in place.
                    AppConfig.appContext?.cacheDatabase?.use {
                        cacheEntity = select("net_cache")
                                .whereArgs("url={URL}", "URL" to keyString.toString())
                                .parseSingle(classParser())
                    }

                    withContext(Dispatchers.Main) {
                        //通过缓存获得响应体
                        val json = cacheEntity!!.response.replace("\"last_pg\":0", "\"last_pg\":1")

                        onSuccess?.takeIf { !call.isCanceled && !freshDelivered }?.invoke(gsonInstance.fromJson(json, VideoListEntity::class.java).isCache(true))
                    }

                }
            }

            //正常获取网络数据
            val response = call.execute()
            val body = response.body()?.string()
            val baseEntity = gsonInstance.fromJson(body, VideoListEntity::class.java)

            ctx.uiThread {
                if (response.isSuccessful) {
                    if (baseEntity.retcode == "200") {
                        // Set before onSuccess, on the main thread like the cache delivery, so a
                        // cached list not yet delivered is dropped.
                        freshDelivered = true
                        onSuccess?.invoke(baseEntity.isCache(false))
                        if (cacheAble && body != null) {
                            // Only responses with retcode "200" are cached, so error replies never
                            // replace a stored list.
                            insertOrUpdate(keyString.toString(), body)
                        }

                    } else {
                        onError?.invoke(baseEntity.retmsg)
                    }
                } else {
                    Log.e(rest.TAG, response.code().toString())
                    onError?.invoke(response.code().toString())
                }
            }

        } catch (e: Exception) {
            Log.e(rest.TAG, e.message ?: e.toString())

            // A "Canceled" message is logged but not reported to onError.
            if (e.message != "Canceled") {
                ctx.uiThread { onError?.invoke("网络异常😫") }
            }

        }
    }
}
