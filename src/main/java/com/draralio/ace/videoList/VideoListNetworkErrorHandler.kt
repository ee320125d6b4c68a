/*
 * Adapter that reports a fixed network-error message to the optional error callback, ignoring its
 * argument.
 */
package com.draralio.ace.videoList

import com.draralio.net.rest.CommonRest

internal class VideoListNetworkErrorHandler(private val error: ((Any) -> Unit)?) : (CommonRest) -> Unit {
    override fun invoke(rest: CommonRest) {
        error?.invoke("网络异常\uD83D\uDE2B")
    }

}
