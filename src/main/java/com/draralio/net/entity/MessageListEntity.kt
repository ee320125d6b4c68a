/*
 * Paged response: items holds MessageItem records in a mutable list, and the last_pg value is read
 * into lastPg, which is zero when absent.
 */
package com.draralio.net.entity

import com.google.gson.annotations.SerializedName
import com.draralio.common.entity.BaseEntity
import com.draralio.common.entity.SuperEntity

class MessageListEntity : BaseEntity() {

    var data: Data = Data()

    class Data : SuperEntity() {
        @SerializedName("last_pg")
        var lastPg: Int = 0
        var items: MutableList<MessageItem> = arrayListOf()
    }
}
