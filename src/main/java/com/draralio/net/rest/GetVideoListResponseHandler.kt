/*
 * Routes one finished Retrofit response, held from construction, to the optional success or error
 * callback. The invoked UserRest is unused, and the constructor's rest only gives the log tag.
 */
package com.draralio.net.rest

import android.util.Log
import com.draralio.net.entity.VideoListEntity
import retrofit2.Response

internal class GetVideoListResponseHandler(
    private val response: Response<VideoListEntity>,
    private val rest: UserRest,
    private val error: ((String) -> Unit)?,
    private val success: ((VideoListEntity) -> Unit)?
) : (UserRest) -> Unit {
    override fun invoke(it: UserRest) {
        if (response.isSuccessful) {
            // When HTTP succeeds but the body is null, the method returns and neither callback
            // fires.
            val body = response.body() ?: return
            if (body.retcode == "200") {
                success?.invoke(body)
            } else {
                error?.invoke(body.retmsg)
            }
        } else {
            // On an HTTP failure the status message is both logged and passed to error.
            Log.e(rest.TAG, response.message())
            error?.invoke(response.message())
        }
    }
}
