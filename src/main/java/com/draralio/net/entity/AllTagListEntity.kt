/*
 * Gson model of a tag list, where data.items holds categories, each with a name, its tags and a
 * tags_like integer list.
 */
package com.draralio.net.entity

import com.google.gson.annotations.SerializedName
import com.draralio.common.entity.BaseEntity

class AllTagListEntity : BaseEntity() {
    var data: Data = Data()

    class Data {
        var items: MutableList<Item> = ArrayList()
    }

    class Item {
        @SerializedName("category_name")
        var categoryName: String = ""
        var tags: List<TagEntity> = ArrayList()
        @SerializedName("tags_like")
        var isLikes: List<Int> = ArrayList()
    }
}
