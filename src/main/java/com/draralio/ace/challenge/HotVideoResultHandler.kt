/*
 * Applies a finished response inside a `CommonRest` receiver block. When the HTTP status is 2xx
 * and `retcode` is "200", `onSuccess` gets the entity marked fresh and `json` is cached under the
 * builder's text. Otherwise `onError` gets `retmsg`, or the HTTP status code as text.
 */
package com.draralio.ace.challenge

import android.util.Log

import com.draralio.common.entity.BaseEntity
import com.draralio.net.cache.insertOrUpdate
import com.draralio.net.rest.CommonRest

import retrofit2.Response

class HotVideoResultHandler(
        private val response: Response<*>,
        private val entity: BaseEntity,
        private val rest: CommonRest,
        private val onError: ((String) -> Unit)?,
        private val onSuccess: ((BaseEntity) -> Unit)?,
        private val cacheAble: Boolean,
        private val json: String?,
        private val builder: StringBuilder) : ((CommonRest) -> Unit) {
    /**
     * The receiver is unused; only `rest.TAG` is needed, for logging.
     */
    override fun invoke(it: CommonRest) {
        if (response.isSuccessful) {
            if (entity.retcode == "200") {
                onSuccess?.invoke(entity.isCache(false))
                if (cacheAble && json != null) {
                    // Skipped when caching is off or the body was null, so an empty body never
                    // overwrites the cache.
                    insertOrUpdate(builder.toString(), json)
                }
            } else {
                onError?.invoke(entity.retmsg)
            }
        } else {
            Log.e(rest.TAG, response.code().toString())
            onError?.invoke(response.code().toString())
        }
    }
}
