/*
 * Gson-mapped tag with id, name, like flag and an optional nested video list.
 */
package com.draralio.net.entity

import com.google.gson.annotations.SerializedName

data class TagEntity(@SerializedName("tag_id") var tagID: String = ""){
    var isLike: Int = 0
    var videoList: VideoListEntity? = null
    @SerializedName("tag_name")
    var tagName: String = ""
}
