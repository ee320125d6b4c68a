/*
 * Single message record, used both in MessageListEntity pages and in MessageCategoryEntity
 * entries; Gson fills it from snake_case keys, and the nested Body lists the video and user IDs
 * the message refers to.
 */
package com.draralio.net.entity

import com.google.gson.annotations.SerializedName
import com.draralio.common.entity.SuperEntity
import com.draralio.common.entity.UserEntity

class MessageItem : SuperEntity() {
    @SerializedName("create_time")
    var createTime: Long = 0
    @SerializedName("is_read")
    var isRead: Boolean = false
    @SerializedName("msg_type")
    var msgType: Int = 0
    /**
     * sender may be null, while body and cover start as empty instances.
     */
    var sender: UserEntity? = null
    @SerializedName("notify_id")
    var notifyID: String = ""
    var title: String = ""
    var text: String = ""
    var link: String = ""
    var cover: List<String> = arrayListOf()
    var body: Body = Body()
    var action: String = ""

    class Body : SuperEntity() {
        @SerializedName("video_ids")
        var videoID: List<String> = arrayListOf()
        @SerializedName("user_ids")
        var userID: List<String> = arrayListOf()
    }
}
