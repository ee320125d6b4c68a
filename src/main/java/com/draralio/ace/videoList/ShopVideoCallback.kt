/*
 * Forwards the stored Call to the optional callback when run, ignoring the CommonRest it receives.
 */
package com.draralio.ace.videoList

import com.draralio.net.rest.CommonRest
import retrofit2.Call

class ShopVideoCallback(private val call: ((Call<out Any>) -> Unit)?,
                        private val c: Call<out Any>): ((CommonRest) -> Unit) {

    override fun invoke(rest: CommonRest) {
        call?.invoke(c)
    }
}
