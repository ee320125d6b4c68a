/*
 * Accepts any badge-list message string and does nothing with it.
 */
package com.draralio.ace.main.mine

internal object RequestBadgeListNoOp : (String) -> Unit {

    override fun invoke(it: String) {
    }
}
