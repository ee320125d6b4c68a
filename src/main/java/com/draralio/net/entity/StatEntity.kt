/*
 * Models a user statistics response with counts of videos under audit, fans, follows, likes, video
 * likes and videos. Each count is mapped from a snake_case key and defaults to 0 when missing.
 */
package com.draralio.net.entity

import com.google.gson.annotations.SerializedName
import com.draralio.common.entity.BaseEntity

class StatEntity : BaseEntity() {

    var data: Data = Data()

    class Data {

        @SerializedName("audit_video_num")
        var auditVideoNum = 0

        @SerializedName("fan_num")
        var fanNum = 0

        @SerializedName("follow_num")
        var followNum = 0

        @SerializedName("like_num")
        var likeNum = 0

        @SerializedName("video_like_num")
        var videoLikeNum = 0

        @SerializedName("video_num")
        var videoNum = 0
    }
}
