/*
 * Passes the network call to the caller's callback, ignoring the CommonRest argument.
 */
package com.draralio.ace.videoList

import com.draralio.net.rest.CommonRest
import retrofit2.Call

internal class ThinkEntityCallHandler(private val call: ((Any?) -> Unit)?, private val c: Call<*>) : (CommonRest) -> Unit {
    override fun invoke(rest: CommonRest) {
        call?.invoke(c)
    }
}
