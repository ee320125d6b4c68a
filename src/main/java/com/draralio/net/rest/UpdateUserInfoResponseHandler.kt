/*
 * Routes a profile-update response to one of two nullable callbacks, run as a function on
 * UserRest. HTTP status and the body's retcode are both checked. Only a 2xx reply whose body
 * carries retcode "200" counts as success. A non-2xx reply is logged with rest.TAG before its
 * message goes to error.
 */
package com.draralio.net.rest

import android.util.Log
import com.draralio.net.entity.UserInfoEntity
import retrofit2.Response

internal class UpdateUserInfoResponseHandler(private val response: Response<UserInfoEntity>,
                                             private val rest: UserRest,
                                             private val error: ((String) -> Unit)?,
                                             private val success: ((UserInfoEntity) -> Unit)?
) : ((UserRest) -> Unit) {
    override fun invoke(it: UserRest) {
        if (response.isSuccessful) {
            val data = response.body()
            if (data != null) {
                // The check is against the string "200", not a number, so a different format in
                // retcode is treated as failure and sends retmsg.
                if (data.retcode == "200") {
                    success?.invoke(data)
                } else {
                    error?.invoke(data.retmsg)
                }
            }
        } else {
            Log.e(rest.TAG, response.message())
            error?.invoke(response.message())
        }
    }
}
