/*
 * Logs every received message through the error-level e helper under the tag "AuditVideo".
 */
package com.draralio.ace.main.mine

import com.draralio.common.utils.e

internal object RequestAuditVideoLogger : (String) -> Unit {

    override fun invoke(it: String) {
        e("AuditVideo", it)
    }

}
