/*
 * Runs a GET for an audit-video list inside an Anko async block and, when caching is on, may serve
 * a stored copy first. The URL built from path and params is the cache key. The cache is read on
 * an IO coroutine while the network call blocks the current background thread. Every callback runs
 * on the main thread: call gets the Call, success gets an AuditVideoEntity marked cached or fresh,
 * and error gets a message. The shared networkDelivered flag keeps a late cache read from arriving
 * after fresh data.
 */
package com.draralio.ace.main.mine

import android.util.Log
import com.draralio.common.AppConfig
import com.draralio.common.entity.BaseEntity
import com.draralio.common.gsonInstance
import com.draralio.net.cache.CacheEntity
import com.draralio.net.cache.cacheDatabase
import com.draralio.net.cache.insertOrUpdate
import com.draralio.net.entity.AuditVideoEntity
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
 * 功能：可缓存的列表数据请求，先回调缓存数据，再请求网络并更新缓存
 */
class AuditVideoRequest(
    private val path: String,
    private val params: Map<String, String?>?,
    private val rest: CommonRest,
    private val cacheAble: Boolean,
    private val call: ((Call<*>) -> Unit)?,
    private val success: ((BaseEntity) -> Unit)?,
    private val error: ((String) -> Unit)?
) : (AnkoAsyncContext<CommonRest>) -> Unit {
    override fun invoke(asyncContext: AnkoAsyncContext<CommonRest>) {
        try {
            val sb = StringBuilder(path)
            if (params != null && params.isNotEmpty()) {
                sb.append('?')
                params.forEach { (key, value) ->
                    sb.append("$key=$value").append('&')
                }
                // Drops the trailing '&', so path "list" with {a=1, b=null} becomes
                // "list?a=1&b=null".
                sb.deleteCharAt(sb.lastIndex)
            }
            // The string template turns null values into "null", matching the cache key built
            // above.
            val get = CommonRest.mService.getData(path, rest.createSignParams(params?.mapValues { "${it.value}" }?.toMutableMap() ?: mutableMapOf()))
            asyncContext.uiThread { call?.invoke(get) }
            // Set on the main thread once network data has been delivered.
            var networkDelivered = false
            // The cache lookup runs alongside execute below, so either result may reach the main
            // thread first.
            if (!get.isCanceled && cacheAble) run {
                GlobalScope.async(Dispatchers.IO) {
                    var cacheEntity = CacheEntity()
                    AppConfig.appContext?.cacheDatabase?.use {
                        // Uses the same key that insertOrUpdate writes after a successful
                        // response.
                        cacheEntity = select("net_cache").whereArgs("url={URL}", "URL" to sb.toString()).exec { parseSingle(classParser()) }
                    }
                    withContext(Dispatchers.Main) {
                        val fromJson = cacheEntity.response
                        // A call cancelled during the cache read, or already answered by the network, gets no cached callback.
                        if (get.isCanceled || networkDelivered) return@withContext
                        /**
                         * 缓存数据中的 "last_pg":0 替换为 "last_pg":1
                         */
                        success?.invoke(
                            gsonInstance.fromJson(fromJson.replace("\"last_pg\":0", "\"last_pg\":1"), AuditVideoEntity::class.java).isCache(true)
                        )
                    }
                }
            }
            val resp = get.execute()
            val orignalJson = resp.body()?.string()
            val entity = gsonInstance.fromJson(orignalJson, AuditVideoEntity::class.java)
            asyncContext.uiThread {
                if (resp.isSuccessful)
                    // Success requires both an HTTP success and retcode "200"; otherwise error
                    // receives retmsg or the HTTP code.
                    if (entity.retcode == "200") {
                        networkDelivered = true
                        success?.invoke(entity.isCache(false))
                        if (cacheAble && orignalJson != null)
                            // Stores the raw network JSON, so the last_pg rewrite applies only
                            // when cached data is read back.
                            insertOrUpdate(sb.toString(), orignalJson)
                    } else
                        error?.invoke(entity.retmsg)
                else {
                    Log.e(rest.TAG, resp.code().toString())
                    error?.invoke(resp.code().toString())
                }
            }
        } catch (e: Exception) {
            Log.e(rest.TAG, e.message.toString())
            // A cancelled call is logged but not reported through error.
            if (e.message != "Canceled")
                asyncContext.uiThread { error?.invoke("网络异常😫") }
        }
    }
}
