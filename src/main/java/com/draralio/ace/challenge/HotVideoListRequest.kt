/*
 * Requests path, parses the body as ChallengeVideoListEntity and reports to onCall, onSuccess and
 * onError on the UI thread, while the blocking call runs on the calling thread. When cacheable, a
 * cached body is read at the same time, keyed by path plus query string. It goes to onSuccess
 * first with isCache(true), unless fresh data has already arrived. A fresh body with retcode "200"
 * goes to onSuccess with isCache(false) and is then stored under that key.
 */
package com.draralio.ace.challenge

import android.util.Log
import com.draralio.common.AppConfig
import com.draralio.common.entity.BaseEntity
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

internal class HotVideoListRequest(
        private val path: String,
        private val params: MutableMap<String, String>?,
        private val rest: CommonRest,
        private val cacheable: Boolean,
        private val onCall: ((Call<*>) -> Unit)?,
        private val onSuccess: ((BaseEntity) -> Unit)?,
        private val onError: ((String) -> Unit)?
) : ((AnkoAsyncContext<CommonRest>) -> Unit) {

    override fun invoke(asyncContext: AnkoAsyncContext<CommonRest>) {
        try {
            // Builds the cache key only. For example, path "list" with params {page=2, size=10}
            // gives "list?page=2&size=10", and deleteCharAt drops the trailing "&".
            val uri = StringBuilder(path)
            if (!params.isNullOrEmpty()) {
                uri.append("?")
                for ((k, v) in params!!) {
                    uri.append("$k=$v")
                    uri.append("&")
                }
                uri.deleteCharAt(uri.lastIndex)
            }

            // The request itself is sent with path and the signed params, not with the uri string.
            val call = CommonRest.mService.getData(path, rest.createSignParams(params ?: mutableMapOf()))

            //请求体
            asyncContext.uiThread { if (null != onCall) onCall.invoke(call) }

            // Deliver the cached response first, if any, while the network request runs
            var freshDelivered = false
            // The Main block here and the uiThread block below both touch freshDelivered on the
            // main thread, so a cached result is dropped once fresh data has been delivered.
            // Failures in this coroutine stay in the Deferred, which is never awaited.
            if (!call.isCanceled && cacheable) GlobalScope.async(Dispatchers.IO) {
                var cacheEntity = CacheEntity()
                val context = AppConfig.appContext
                context?.cacheDatabase?.use {
                    cacheEntity = select("net_cache")
                            .whereArgs("url={URL}", Pair("URL", uri.toString()))
                            .parseSingle(classParser())
                }
                withContext(Dispatchers.Main) {
                    val json = cacheEntity.response
                    if (!call.isCanceled && !freshDelivered)
                        // This is a literal text swap of "last_pg":0 for "last_pg":1 in the cached
                        // JSON before parsing, so the same text with other spacing is left alone.
                        onSuccess?.invoke(com.draralio.common.gsonInstance.fromJson(json.replace("\"last_pg\":0", "\"last_pg\":1"),
                                ChallengeVideoListEntity::class.java).isCache(true))
                }
            }

            // This call blocks. The cache lookup above runs alongside it on Dispatchers.IO, so
            // the cached result can reach onSuccess before the fresh one.
            val response = call.execute()
            val json = response.body()?.string()
            // A status outside 2xx leaves baseEntity null, so the else branch reports the HTTP
            // status code.
            val baseEntity = if (response.isSuccessful) parseEntity(json) else null
            asyncContext.uiThread {
                if (baseEntity != null) {
                    // retcode in the body is checked apart from the HTTP status.
                    if (baseEntity.retcode == "200") {
                        freshDelivered = true
                        onSuccess?.invoke(baseEntity.isCache(false))
                        if (cacheable && json != null) insertOrUpdate(uri.toString(), json)
                    } else {
                        onError?.invoke(baseEntity.retmsg)
                    }
                } else {
                    Log.e(rest.TAG, response.code().toString())
                    onError?.invoke(response.code().toString())
                }
            }
        } catch (e: Exception) {
            Log.e(rest.TAG, e.message.toString())
            // Exceptions whose message is exactly "Canceled" are only logged. All others post a
            // fixed error message to onError.
            if (e.message != "Canceled") asyncContext.uiThread { onError?.invoke("网络异常\uD83D\uDE2B") }
        }
    }

    private fun parseEntity(json: String?): BaseEntity {
        return com.draralio.common.gsonInstance.fromJson(json, ChallengeVideoListEntity::class.java)
    }
}
