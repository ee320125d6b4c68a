/*
 * Requests path, parses the body as ChallengeOptionEntity and reports to onCall, onSuccess and
 * onError on the UI thread, while call.execute() blocks the calling thread. When cacheable, a
 * cached body keyed by path plus query string is read on Dispatchers.IO and goes to onSuccess
 * first, marked isCache(true), unless the fresh result has already been delivered. A fresh body
 * with retcode "200" is delivered with isCache(false) and then written to the cache under the same
 * key.
 */
package com.draralio.ace.challenge

import android.util.Log
import com.draralio.ace.entity.ChallengeOptionEntity
import com.draralio.common.AppConfig
import com.draralio.common.entity.BaseEntity
import com.draralio.net.cache.CacheEntity
import com.draralio.net.cache.cacheDatabase
import com.draralio.net.cache.insertOrUpdate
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

internal class OptionRequest(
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


            // Builds the cache key only. For example, params {id=7} on path "opt" give "opt?id=7",
            // after the trailing "&" is removed.
            val uri = StringBuilder(path)
            if (!params.isNullOrEmpty()) {
                uri.append("?")
                for ((k, v) in params!!) {
                    uri.append("$k=$v")
                    uri.append("&")
                }
                uri.deleteCharAt(uri.lastIndex)
            }
            // The request itself uses path and the signed params, so uri never reaches the server.
            val call = CommonRest.mService.getData(path, rest.createSignParams(params
                    ?: mutableMapOf()))

            // Written only on the main thread, after fresh data is delivered. The cache block
            // reads it there, so a cached result never follows a fresh one.
            var freshDelivered = false

            //请求体
            asyncContext.uiThread { if (null != onCall) onCall.invoke(call) }

            // Exceptions in this coroutine stay in the Deferred, which is never awaited, and never
            // reach the catch below.
            if (!call.isCanceled && cacheable) GlobalScope.async(Dispatchers.IO) {
                var cacheEntity =
                        CacheEntity()
                val context = AppConfig.appContext
                context?.cacheDatabase?.use {
                    cacheEntity = select("net_cache")
                            .whereArgs("url={URL}", Pair("URL", uri.toString()))
                            .parseSingle(classParser())
                }
                withContext(Dispatchers.Main) {
                    val json = cacheEntity.response
                    if (!call.isCanceled && !freshDelivered)
                        // Replaces the exact text "last_pg":0 with "last_pg":1 in the cached JSON
                        // before parsing it.
                        onSuccess?.invoke(com.draralio.common.gsonInstance.fromJson(json.replace("\"last_pg\":0","\"last_pg\":1"),
                                        ChallengeOptionEntity::class.java).isCache(true))
                }
            }

            val response = call.execute()
            val json = response.body()?.string()
            // An unsuccessful HTTP status yields null, so the else branch reports the status code.
            val baseEntity = if (response.isSuccessful) parseEntity(json) else null


            asyncContext.uiThread {
                if (baseEntity != null) {
                    // The body's retcode is checked separately from the HTTP status.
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
            // A message of exactly "Canceled" is only logged. Any other exception posts a fixed
            // error message to onError.
            if (e.message != "Canceled") asyncContext.uiThread { onError?.invoke("网络异常\uD83D\uDE2B") }
        }
    }

    private fun parseEntity(json: String?): BaseEntity {
        return com.draralio.common.gsonInstance.fromJson(json, ChallengeOptionEntity::class.java)
    }

}
