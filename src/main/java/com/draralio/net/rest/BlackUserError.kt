/*
 * Reports a failed call by handing one fixed message to the optional error callback, if set.
 */
package com.draralio.net.rest

class BlackUserError(
    private val error: ((String) -> Unit)?
) : (UserRest) -> Unit {

    override fun invoke(it: UserRest) {
        error?.invoke("网络异常\uD83D\uDE2B")
    }
}
