/*
 * Runs one signed GET through CommonNewRest inside an Anko async context and reports the outcome
 * to optional callbacks on the UI thread. It builds a cache key from the path and params and
 * passes the Retrofit Call to the caller. When caching is enabled and the call is not canceled, it
 * runs a cache step before executing the request synchronously. A successful response with retcode
 * "200" goes to success and its raw JSON is stored under the key; other outcomes go to error.
 */
package com.draralio.ace.poi.shop

import android.util.Log
import com.draralio.common.entity.BaseEntity
import com.draralio.common.gsonInstance
import com.draralio.net.cache.insertOrUpdate
import com.draralio.net.rest.CommonNewRest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import retrofit2.Call

class ReportBadgeRequest(private val path: String, private val params: Map<String, String>?,private val rest: CommonNewRest,
                                private val cacheAble: Boolean, private val call: ((Call<*>) -> Unit)?,
                                private val success:((BaseEntity)->Unit)?, private val error:((String)->Unit)?)
    : (AnkoAsyncContext<CommonNewRest>) -> Unit {

    override fun invoke(asyncContext: AnkoAsyncContext<CommonNewRest>) {
        try {
            // Cache key: path plus the query string built from the params
            val stringBuilder =StringBuilder(path)
            if (!params.isNullOrEmpty()) {
                stringBuilder.append("?")
                for ((key ,value) in params!!) {
                    stringBuilder.append("$key=$value")
                    stringBuilder.append("&")
                }
                // Example: path "p" with params a=1, b=2 builds "p?a=1&b=2&", and this removes the
                // trailing "&" to give "p?a=1&b=2"; with null or empty params the key is the bare
                // path.
                stringBuilder.deleteCharAt(stringBuilder.lastIndex)
            }

            val request = CommonNewRest.mService.getData(path,rest.createSignParams(params?.toMutableMap()?: LinkedHashMap()))
            asyncContext.uiThread { call?.invoke(request) }
            if (!request.isCanceled && cacheAble) {
                val url = stringBuilder.toString()
                // A cache miss throws; runCatching keeps it from ending the network request.
                runBlocking(Dispatchers.IO){ runCatching { reportBadgeCache(url, request, success) } }
            }

            val response = request.execute()
            val result = response.body()?.string()
            val body = gsonInstance.fromJson(result, BaseEntity::class.java)
            asyncContext.uiThread {
                if (response.isSuccessful) {
                    if (body.retcode=="200") {
                        // isCache(false) marks the entity as a live network result before it is
                        // handed to success.
                        success?.invoke(body.isCache(false))
                        if (cacheAble && result != null) {
                            val url = stringBuilder.toString()
                            insertOrUpdate(url, result)
                        }
                    } else
                        error?.invoke(body.retmsg)
                } else {
                    Log.e(rest.TAG, response.code().toString())
                    error?.invoke(response.code().toString())
                }
            }
        } catch (ex: Exception) {
            Log.e(rest.TAG, ex.message.toString())
            // An exception whose message is exactly "Canceled" is only logged; every other
            // exception also reaches error with a fixed message.
            if(ex.message!="Canceled")
            asyncContext.uiThread { error?.invoke("网络异常\uD83D\uDE2B") }
        }
    }
}
