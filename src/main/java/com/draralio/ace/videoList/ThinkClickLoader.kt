/*
 * Runs one signed GET-style request on a background Anko async context and reports the parsed
 * BaseEntity on the UI thread. It builds a cache key from path and params, then passes the
 * caller's call lambda and the new request to ThinkClickCallback. If caching is on, it starts a
 * cache read on the IO dispatcher, executes the request synchronously, and stores the JSON under
 * the same key on success.
 */
package com.draralio.ace.videoList

import android.util.Log

import com.draralio.common.entity.BaseEntity
import com.draralio.common.gsonInstance
import com.draralio.net.cache.insertOrUpdate
import com.draralio.net.rest.CommonRest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class ThinkClickLoader(
        private val path: String,
        private val params: Map<String, String>?,
        private val rest: CommonRest,
        private val cacheAble: Boolean,
        private val call: (Any) -> Unit,
        private val success: ((Any) -> Unit)?,
        private val error: ((String) -> Unit)?
) : Function1<AnkoAsyncContext<CommonRest>, Unit> {

    override fun invoke(ctx: AnkoAsyncContext<CommonRest>) {
        try {
            // Cache key: path followed by the query string built from params
            val baseUrl = StringBuilder(path.toString())
            // Example: params {a=1, b=2} builds "path?a=1&b=2"; the deleteCharAt step below
            // removes the trailing "&".
            if (!params.isNullOrEmpty()) {
                baseUrl.append("?")
                for (entry in params) {
                    baseUrl.append(entry.key + "=" + entry.value)
                    baseUrl.append("&")
                }
                baseUrl.deleteCharAt(baseUrl.lastIndex)
            }
            // This local call shadows the constructor's call lambda, so the lambda is reached as
            // this.call.
            val call = CommonRest.mService.getData(path, rest.createSignParams(params?.toMutableMap() ?: linkedMapOf()))
            ctx.uiThread(ThinkClickCallback(this.call, call))
            if (!call.isCanceled && cacheAble) {
                GlobalScope.async(Dispatchers.IO) { thinkClickCacheLoader(baseUrl.toString(), call, success) }
            }
            val response = call.execute()
            val json = response.body()?.string()
            val entity = gsonInstance.fromJson(json, BaseEntity::class.java)
            ctx.uiThread {
                if (response.isSuccessful) {
                    // An HTTP success still counts only when retcode is "200"; otherwise retmsg
                    // goes to error.
                    if (entity.retcode == "200") {
                        success?.invoke(entity.isCache(false))
                        if (cacheAble && json != null) {
                            insertOrUpdate(baseUrl.toString(), json)
                        }
                    } else
                        error?.invoke(entity.retmsg)
                } else {
                    Log.e(rest.TAG, response.code().toString())
                    error?.invoke(response.code().toString())
                }
            }
        } catch (e: Exception) {
            Log.e(rest.TAG, e.message ?: e.toString())
            // A request that failed with the message "Canceled" is logged but not reported to
            // error.
            if (e.message != "Canceled")
                ctx.uiThread {
                    error?.invoke("网络异常\uD83D\uDE2B")
                }
        }
    }

}
