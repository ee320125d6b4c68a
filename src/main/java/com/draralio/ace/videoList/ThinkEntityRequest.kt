/*
 * Runs a signed request on a background thread: it builds a cache key from the path and
 * parameters, hands the call to the UI thread, optionally starts a concurrent cache read, then
 * executes synchronously and posts the parsed ThinkEntity to ThinkEntityResponseHandler.
 */
package com.draralio.ace.videoList

import android.util.Log
import com.draralio.common.entity.ThinkEntity
import com.draralio.common.gsonInstance
import com.draralio.net.rest.CommonRest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import retrofit2.Call

class ThinkEntityRequest(private val path: String,
                         private val params: Map<String, String>?,
                         private val rest: CommonRest,
                         private val cacheAble: Boolean,
                         private val call: ((Any?) -> Unit)?,
                         private val success: ((Any?) -> Unit)?,
                         private val error: ((String) -> Unit)?): (AnkoAsyncContext<CommonRest>) -> Unit {

    override fun invoke(asyncContext: AnkoAsyncContext<CommonRest>) {
        try {
            // The key uses the unsigned parameters in map iteration order, e.g. path "list" with
            // x=1 and y=2 gives "list?x=1&y=2" once the trailing & is removed below.
            val sb = StringBuilder("$path")
            if (params != null && params.isNotEmpty()) {
                sb.append("?")
                params.forEach {
                    sb.append("${it.key}=${it.value}")
                    sb.append("&")
                }
                sb.deleteCharAt(sb.lastIndex)
            }
            val c = CommonRest.mService.getData(path, rest.createSignParams(params?.toMutableMap() ?: mutableMapOf<String, String>()))
            // Queued before execution so the call reaches the caller's handler while the request
            // is still pending.
            asyncContext.uiThread(ThinkEntityCallHandler(call, c))
            if (!c.isCanceled) {
                if (cacheAble) {
                    val url = sb.toString()
                    // Runs alongside the network request, so the cache read and the fetch are not
                    // ordered relative to each other.
                    GlobalScope.async(Dispatchers.IO) {
                        cacheThinkEntity(url, c, success)
                    }
                }
            }
            val response = c.execute()
            val responseBody = response.body()?.string()
            val entity = gsonInstance.fromJson(responseBody, ThinkEntity::class.java)
            asyncContext.uiThread(ThinkEntityResponseHandler(response, entity, rest, error, success, cacheAble, responseBody, sb))
        } catch (e: Exception) {
            Log.e(rest.TAG, e.message ?: "")
            // A cancelled call surfaces as an exception with message "Canceled"; that case is
            // logged but not reported as a network error.
            if (e.message != "Canceled") {
                asyncContext.uiThread(ThinkEntityNetworkErrorHandler(error))
            }
        }
    }

}
