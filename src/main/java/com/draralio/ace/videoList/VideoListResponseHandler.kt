/*
 * Interprets a finished video-list response on the UI thread, routing it to the success or error
 * callback and storing successful bodies in the cache under the request key.
 */
package com.draralio.ace.videoList

import android.util.Log
import com.draralio.common.entity.BaseEntity
import com.draralio.net.cache.insertOrUpdate
import com.draralio.net.rest.CommonRest
import retrofit2.Response

internal class VideoListResponseHandler(private val response: Response<*>,
                                        private val entity: BaseEntity?,
                                        private val rest: CommonRest,
                                        private val error: ((Any) -> Unit)?,
                                        private val success: ((Any) -> Unit)?,
                                        private val cacheAble: Boolean,
                                        private val json: String?,
                                        private val sb: StringBuilder) : (CommonRest) -> Unit {
    override fun invoke(it: CommonRest) {
        if (response.isSuccessful) {
            // Only retcode 200 counts as success; an HTTP-successful reply with any other code
            // reports retmsg, or the HTTP status code when retmsg or the entity is null.
            if (entity?.retcode == "200") {
                success?.invoke(entity.isCache(false))
                if (cacheAble && json != null) {
                    val jsonUrl = sb.toString()
                    insertOrUpdate(jsonUrl, json)
                }
            } else {
                error?.invoke(entity?.retmsg ?: response.code().toString())
            }
        } else {
            Log.e(rest.TAG, response.code().toString())
            // Non-2xx responses report only the status code, e.g. 404.
            error?.invoke(response.code().toString())
        }
    }

}
