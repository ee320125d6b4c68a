/*
 * Discards every error string it receives, so user-info failures produce no action.
 */
package com.draralio.ace.main.mine

internal object RequestUserInfoErrorHandler : (String) -> Unit {

    override fun invoke(error: String) {
    }

}
