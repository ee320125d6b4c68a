/*
 * Sends a fixed network-error message to the optional error callback when it is invoked for a
 * profile update.
 */
package com.draralio.net.rest

internal class UpdateUserInfoNetworkErrorHandler(private val error: ((String) -> Unit)?):((UserRest)->Unit) {
    override fun invoke(it: UserRest) {
        error?.invoke("网络异常\uD83D\uDE2B")
    }
}
