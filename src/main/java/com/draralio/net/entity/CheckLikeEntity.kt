/*
 * Gson model for a like check; data.isLike reads the is_like key and stays 0 when the key is
 * absent.
 */
package com.draralio.net.entity

import com.google.gson.annotations.SerializedName
import com.draralio.common.entity.BaseEntity

/**
 * 用户是否点赞了某个视频entity
 */
class CheckLikeEntity : BaseEntity() {

    var data: Data = Data()

    data class Data(
        @SerializedName("is_like")
        var isLike: Int = 0)
}
