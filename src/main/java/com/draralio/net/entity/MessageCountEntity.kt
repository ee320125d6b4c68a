/*
 * Response model holding message and activity counters as integer fields, each zero when the
 * response omits it.
 */
package com.draralio.net.entity

import com.google.gson.annotations.SerializedName
import com.draralio.common.entity.BaseEntity
import com.draralio.common.entity.SuperEntity

class MessageCountEntity : BaseEntity() {

    var data: Data = Data()

    /**
     * Every parameter has a default, so Kotlin emits a no-argument constructor, which lets the
     * data field build an empty Data.
     */
    class Data(
            @SerializedName("video_like_num")
            var videoLikeNum: Int = 0,
            @SerializedName("video_like_total")
            var videoLikeTotal: Int = 0,
            @SerializedName("video_comment_num")
            var videoCommentNum: Int = 0,
            @SerializedName("video_comment_total")
            var videoCommentTotal: Int = 0,
            @SerializedName("user_fans_num")
            var userFansNum: Int = 0,
            @SerializedName("user_fans_total")
            var userFansTotal: Int = 0,
            @SerializedName("user_follow_update_num")
            var userFollowUpdateNum: Int = 0,
            @SerializedName("unread_message_num")
            var unreadMessageNum: Int = 0,
            @SerializedName("user_follow_update_time")
            var userFollowUpdateTime: Int = 0
    ) : SuperEntity()
}
