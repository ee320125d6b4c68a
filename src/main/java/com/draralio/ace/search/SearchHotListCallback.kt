/*
 * When invoked, hands the stored Call to onCall and ignores its CommonRest argument; nothing
 * happens if onCall is null.
 */
package com.draralio.ace.search

import com.draralio.net.rest.CommonRest
import retrofit2.Call

class SearchHotListCallback(private val onCall: ((Call<*>) -> Unit)?,
                            private val call: Call<*>) : (CommonRest) -> Unit {

    override fun invoke(it: CommonRest) {
        onCall?.invoke(call)
    }
}
