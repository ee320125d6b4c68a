/*
 * Gson model of an audio item, with snake_case server keys mapped through SerializedName. Every
 * constructor parameter has a default, so Kotlin emits a no-arg constructor, and keys missing from
 * the JSON keep these defaults instead of becoming null. The play URL lists, cover and the two IDs
 * stay nullable.
 */
package com.draralio.net.entity

import com.google.gson.annotations.SerializedName
import com.draralio.common.entity.SuperEntity

data class AudioEntity(var title: String = "", var duration: String = "0",
                       @SerializedName("owner_id") var ownerID: String? = null,
                       @SerializedName("user_id") var userID: String? = null,
                       @SerializedName("nickname") var nickname: String = "",
                       @SerializedName("audio_id") var audioID: String = "",
                       @SerializedName("play_urls") var playUrls: MutableList<String>? = null,
                       @SerializedName("low_play_urls") var lowPlayUrls: MutableList<String>? = null,
                       @SerializedName("num_user") var numUser: Int = 0,
                       var cover: List<String>? = null,
                       @SerializedName("status_code") var statusCode: Int = 0,
                       @SerializedName("offline_reason") var offlineReason: String = "",
                       @SerializedName("is_origin") var isOrigin: Boolean = false) : SuperEntity() {

    /**
     * The server sends the collect state as an integer, while is_origin arrives as a Boolean.
     */
    @SerializedName("is_collect")
    var isCollect: Int = 0

    /**
     * These properties are declared in the body, so the data-class equals, hashCode, toString and
     * copy ignore them.
     */
    var isPlay: Boolean = false

    var taskID: String = ""

    var isLocal: Boolean = false
}
