/*
 * Function object that handles an already received response. An HTTP success with retcode "200"
 * goes to success as non-cache data. When caching is allowed and the body is non-null, the JSON is
 * also stored under the builder's text as the key. Otherwise error gets retmsg, or the HTTP status
 * code, which is also logged.
 */
package com.draralio.ace.search

import android.util.Log
import com.draralio.common.entity.BaseEntity
import com.draralio.net.cache.insertOrUpdate
import com.draralio.net.rest.CommonRest
import retrofit2.Response

class SearchSuggestResponseHandler(val response: Response<*>, val entity: BaseEntity,
                                   private val commonRest: CommonRest,
                                   val error: ((String) -> Unit)?,
                                   val success: ((BaseEntity) -> Unit)?,
                                   val cacheAble: Boolean, val json: String?,
                                   val builder: StringBuilder
) : (CommonRest) -> Unit  {

    override fun invoke(it: CommonRest) {
        if (response.isSuccessful) {
            if (entity.retcode == "200") {
                success?.invoke(entity.isCache(false))
                if (cacheAble && json != null) {
                    val url = builder.toString()
                    insertOrUpdate(url, json)
                }
            } else {
                error?.invoke(entity.retmsg)
            }
        } else {
            Log.e(commonRest.TAG, response.code().toString())
            error?.invoke(response.code().toString())
        }
    }

}
