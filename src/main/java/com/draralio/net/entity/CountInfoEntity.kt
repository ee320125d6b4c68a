/*
 * Gson model of a video's counters, including numIdea from num_idea. Each is an Int read from a
 * num_ key and left at 0 when the key is missing.
 */
package com.draralio.net.entity

import com.google.gson.annotations.SerializedName
import com.draralio.common.entity.SuperEntity

/**
 * 视频计数信息entity
 */
class CountInfoEntity : SuperEntity() {

    /**
     * 视频播放总数
     */
    @SerializedName("num_play")
    var numPlay:Int = 0
    /**
     * 分享总数
     */
    @SerializedName("num_share")
    var numShare:Int = 0
    /**
     * 评论总数
     */
    @SerializedName("num_comment")
    var numComment:Int = 0
    /**
     * 点赞总数
     */
    @SerializedName("num_like")
    var numLike:Int = 0

    @SerializedName("num_idea")
    var numIdea:Int = 0
}
