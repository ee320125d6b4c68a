/*
 * Response model for message categories: data is a LinkedList of entries, each pairing an optional
 * MessageItem and sender UserEntity with a category name and a list of cover strings.
 */
package com.draralio.net.entity

import com.google.gson.annotations.SerializedName
import com.draralio.common.entity.BaseEntity
import com.draralio.common.entity.SuperEntity
import com.draralio.common.entity.UserEntity
import java.util.LinkedList

class MessageCategoryEntity : BaseEntity() {

    var data: LinkedList<Data> = LinkedList()

    class Data : SuperEntity() {
        var item: MessageItem? = null
        var sender: UserEntity? = null
        @SerializedName("category_name")
        var categoryName: String = ""
        @SerializedName("category_cover")
        var categoryCover: List<String> = listOf()
    }
}
