/*
 * Sorts a finished HTTP response into the optional success or error callback: a body with retcode
 * "200" goes to success, any other retcode sends retmsg to error, and an HTTP failure is logged
 * and sends its message to error.
 */
package com.draralio.net.rest

import android.util.Log
import com.draralio.common.entity.BaseEntity
import retrofit2.Response

class GetCodeResponse(
    private val response: Response<BaseEntity>,
    private val rest: UserRest,
    private val error: ((String) -> Unit)?,
    private val success: ((BaseEntity) -> Unit)?
) : (UserRest) -> Unit {

    override fun invoke(it: UserRest) {
        if (response.isSuccessful) {
            // A null body skips apply, so neither callback is called.
            response.body()?.apply {
                if (retcode == "200") {
                    success?.invoke(this)
                } else {
                    error?.invoke(retmsg)
                }
            }
        } else {
            Log.e(rest.TAG, response.message())
            error?.invoke(response.message())
        }
    }
}
