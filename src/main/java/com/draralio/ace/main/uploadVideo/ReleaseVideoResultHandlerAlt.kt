/*
 * Chooses a callback for a finished response. A non-2xx status or a missing entity sends the
 * status code to error, retcode "200" goes to success, and any other retcode sends retmsg.
 */
package com.draralio.ace.main.uploadVideo

import android.util.Log

import com.draralio.common.entity.BaseEntity
import com.draralio.net.rest.CommonRest

import retrofit2.Response

class ReleaseVideoResultHandlerAlt(
        private val response: Response<*>,
        private val entity: BaseEntity?,
        private val rest: CommonRest,
        private val error: ((String) -> Unit)?,
        private val success: ((BaseEntity) -> Unit)?
) : (CommonRest) -> Unit {
    override fun invoke(receiver: CommonRest) {
        // For example, HTTP 404 logs and reports "404", and HTTP 200 with retcode "500" reports
        // retmsg.
        if (response.isSuccessful) {
            if (entity == null) {
                error?.invoke(response.code().toString())
            } else if (entity.retcode == "200") {
                success?.invoke(entity)
            } else {
                error?.invoke(entity.retmsg)
            }
        } else {
            Log.e(rest.TAG, response.code().toString())
            error?.invoke(response.code().toString())
        }
    }
}
