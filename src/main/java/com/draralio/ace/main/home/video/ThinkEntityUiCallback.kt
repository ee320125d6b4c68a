/*
 * Adapts a stored Call into a CommonRest callback that hands that call to onCall, if set.
 */
package com.draralio.ace.main.home.video

import com.draralio.net.rest.CommonRest
import retrofit2.Call

class ThinkEntityUiCallback(private val onCall: ((Call<*>) -> Unit)?, private val call: Call<*>) : (CommonRest)-> Unit {
    override fun invoke(rest: CommonRest) {
        onCall?.invoke(call)
    }
}
