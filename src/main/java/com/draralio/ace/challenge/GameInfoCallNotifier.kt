/*
 * Passes the prepared Call to the optional callback and ignores the CommonRest argument, so the
 * caller can keep or cancel it.
 */
package com.draralio.ace.challenge

import com.draralio.net.rest.CommonRest
import retrofit2.Call

class GameInfoCallNotifier constructor(private val call: ((Call<*>) -> Unit)?, private val request: Call<*>) : (CommonRest) -> Unit {

    override fun invoke(rest: CommonRest) {
        call?.invoke(request)
    }
}
