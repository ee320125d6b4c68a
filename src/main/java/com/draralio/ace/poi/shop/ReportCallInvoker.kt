/*
 * Adapts a callback that takes a Retrofit call into one that takes CommonNewRest, ignoring the
 * rest object and passing the stored call.
 */
package com.draralio.ace.poi.shop

import com.draralio.net.rest.CommonNewRest
import kotlin.jvm.functions.Function1
import retrofit2.Call

internal class ReportCallInvoker(private val callback: ((Call<*>) -> Unit)?, private val call: Call<*>) : Function1<CommonNewRest, Unit> {
    override fun invoke(rest: CommonNewRest) {
        callback?.invoke(call)
    }
}
