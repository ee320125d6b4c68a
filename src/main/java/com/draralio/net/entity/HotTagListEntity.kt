/*
 * Response model holding a list of tags and, under the JSON key tags_like, a separate list of
 * integers.
 */
package com.draralio.net.entity

import com.google.gson.annotations.SerializedName
import com.draralio.common.entity.BaseEntity

class HotTagListEntity : BaseEntity() {

    var data: Data = Data()

    class Data {
        var tags: List<TagEntity> = arrayListOf()
        @SerializedName("tags_like")
        var isLikes: List<Int> = arrayListOf()
    }
}
