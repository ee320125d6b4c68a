/*
 * Turns an executed response into callbacks on the UI thread: success only when HTTP succeeds and
 * retcode is "200", otherwise error with the server message or the HTTP code.
 */
package com.draralio.ace.videoList

import android.util.Log
import com.draralio.common.entity.BaseEntity
import com.draralio.net.cache.insertOrUpdate
import com.draralio.net.rest.CommonRest
import retrofit2.Response

class ThinkEntityResponseHandler(private val response: Response<out Any>,
                                 private val entity: BaseEntity?,
                                 private val rest: CommonRest,
                                 private val error: ((String) -> Unit)?,
                                 private val success: ((Any?) -> Unit)?,
                                 private val cacheAble: Boolean,
                                 private val responseBody: String?,
                                 private val sb: StringBuilder): (CommonRest) -> Unit {

    override fun invoke(it: CommonRest) {
        val code = response.code()
        if (response.isSuccessful) {
            if ("200" == entity?.retcode) {
                // Fresh results are flagged as not cached before delivery, and only then is the
                // body written to the cache under the request key.
                success?.invoke(entity.isCache(false))
                if (cacheAble) {
                    if (responseBody != null) {
                        val url = sb.toString()
                        insertOrUpdate(url, responseBody)
                    }
                }
            } else {
                // An HTTP 200 reply with, say, retcode "500" and no retmsg yields error("200").
                error?.invoke(entity?.retmsg ?: "$code")
            }
        } else {
            Log.e(rest.TAG, "$code")
            error?.invoke("$code")
        }
    }

}
