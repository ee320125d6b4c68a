/*
 * Lets a stored Call reach `onCall` from a `CommonRest` receiver block; the receiver itself is
 * ignored.
 */
package com.draralio.ace.challenge

import com.draralio.net.rest.CommonRest

import retrofit2.Call

class HotVideoCallNotifier(private val onCall: ((Call<*>) -> Unit)?, private val call: Call<*>) : (CommonRest) -> Unit {
    override fun invoke(rest: CommonRest) {
        onCall?.invoke(call)
    }
}
