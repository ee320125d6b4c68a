/*
 * Sends a fixed network-failure message to the error callback, if one was given, ignoring the
 * receiver.
 */
package com.draralio.ace.main.uploadVideo

import com.draralio.net.rest.CommonRest

class ReleaseVideoNetworkErrorHandler(private val error: ((String) -> Unit)?) : (CommonRest) -> Unit {
    override fun invoke(receiver: CommonRest) {
        error?.invoke("网络异常\uD83D\uDE2B")
    }

}
