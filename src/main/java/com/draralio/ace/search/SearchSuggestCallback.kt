/*
 * Function object that hands a stored Call to onCall and ignores its CommonRest argument.
 */
package com.draralio.ace.search

import com.draralio.net.rest.CommonRest
import retrofit2.Call

class SearchSuggestCallback(private val onCall: ((Call<*>) -> Unit)?, private val c: Call<*>) : (CommonRest) -> Unit {

    override fun invoke(it: CommonRest) = onCall?.invoke(c) ?: Unit

}
