/*
 * Passes the stored call to the optional callback, ignoring the CommonRest argument.
 */
package com.draralio.ace.videoList

import com.draralio.net.rest.CommonRest

import retrofit2.Call

class GameInfoUiCallback(private val call: ((Call<*>) -> Unit)?, private val c: Call<*>) : (CommonRest) -> Unit {
    override fun invoke(rest: CommonRest) {
        call?.invoke(c)
    }
}
