/*
 * Function object that reports a fixed network-error message to the error callback, if one is set.
 */
package com.draralio.ace.search

import com.draralio.net.rest.CommonRest

class SearchSuggestNetworkError(private val error: ((String) -> Unit)?) : (CommonRest) -> Unit  {

    override fun invoke(it: CommonRest) = error?.invoke("网络异常\uD83D\uDE2B") ?: Unit


}
