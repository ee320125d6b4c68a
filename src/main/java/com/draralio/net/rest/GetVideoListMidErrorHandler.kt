/*
 * Ignores its UserRest argument and passes one fixed message to the optional error callback.
 */
package com.draralio.net.rest

internal class GetVideoListMidErrorHandler(private val error: ((String) -> Unit)?) :
    (UserRest) -> Unit {
    override fun invoke(it: UserRest) {
        error?.invoke("网络异常\uD83D\uDE2B")
    }
}
