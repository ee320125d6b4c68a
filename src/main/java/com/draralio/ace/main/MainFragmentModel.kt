/*
 * Requests message counts from MessageRest, forwards each result to the presenter and caches it.
 * The error callback is empty, so a failed request leaves the previous cached counts in place.
 */
package com.draralio.ace.main

import com.draralio.ace.base.BaseModel
import com.draralio.net.entity.MessageCountEntity
import com.draralio.net.rest.MessageRest

class MainFragmentModel(private val presenter: MainFragmentPresenter) : BaseModel() {

    var messageCountEntity = MessageCountEntity()

    fun requestCount() {
        MessageRest.instance.getMessageCount({
            presenter.updateCount(it)
            messageCountEntity = it
        }, {
        })
    }

    fun clearMessageRead(type: Int) {
        val map = LinkedHashMap<String, String>()
        // The type is sent as a string field under the key "type".
        map["type"] = type.toString()
        MessageRest.instance.clearMessage(map)
    }
}
