/*
 * Adapter run on a CommonRest context that passes the held Call to the optional callback.
 */
package com.draralio.ace.videoList

import com.draralio.net.rest.CommonRest
import retrofit2.Call

internal class ThinkClickCallback(private val call: ((Any) -> Unit)?, private val c: Call<*>) : (CommonRest) -> Unit {

    override fun invoke(rest: CommonRest) {
        call?.invoke(c)
    }

}
