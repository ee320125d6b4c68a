/*
 * Adapts a rest callback so that it passes the stored call to an optional handler. The rest
 * argument is unused, and a null handler does nothing.
 */
package com.draralio.ace.main.home.video

import com.draralio.net.rest.CommonNewRest
import retrofit2.Call

class AceVideoHolderReportCallback(
    private val call: ((Call<*>) -> Unit)?,
    val c: Call<*>
) : (CommonNewRest) -> Unit {

    override fun invoke(rest: CommonNewRest) {
        call ?: return
        call.invoke(c)
    }
}
