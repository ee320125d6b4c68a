/*
 * Passes the stored Call to onCall, ignoring the CommonRest it is invoked with.
 */
package com.draralio.ace.videoList

import com.draralio.net.rest.CommonRest
import retrofit2.Call

class VideoListCallDispatch(
        private val onCall: ((Call<*>) -> Unit)?,
        private val call: Call<*>
) :(CommonRest) -> Unit {

    override fun invoke(comm:CommonRest) {
        onCall?.invoke(call)
    }

}
