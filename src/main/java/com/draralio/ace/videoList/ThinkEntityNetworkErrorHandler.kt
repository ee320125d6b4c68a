/*
 * Reports a fixed network-error message to the optional error callback, ignoring the rest
 * argument.
 */
package com.draralio.ace.videoList

import com.draralio.net.rest.CommonRest

class ThinkEntityNetworkErrorHandler(private val error: ((String) -> Unit)?): (CommonRest) -> Unit {

    override fun invoke(rest: CommonRest) {
        error?.invoke("网络异常\uD83D\uDE2B")
    }

}
