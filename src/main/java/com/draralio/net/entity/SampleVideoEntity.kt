/*
 * Models a challenge response: its counters, author, title, description, cover, sample videos,
 * answer video, share info and challenge id. Every field has a default, so a missing key leaves an
 * empty but usable value.
 */
package com.draralio.net.entity

import com.google.gson.annotations.SerializedName
import com.draralio.common.entity.BaseEntity
import com.draralio.common.entity.ShareInfoEntity
import com.draralio.common.entity.UserEntity

class SampleVideoEntity : BaseEntity() {
    /**
     * Starts as an empty Data, so callers can read it without a null check even when the JSON
     * omits data.
     */
    var data: Data = Data()

    class Data {

        @SerializedName("correct_num")
        var correctNum = 0

        @SerializedName("create_time")
        var createTime = 0

        @SerializedName("incorrect_num")
        var incorrectNum = 0

        @SerializedName("like_num")
        var likeNum = 0

        var type = 0

        @SerializedName("user_num")
        var userNum = 0
        var user = UserEntity()
        var title = ""
        var desc = ""
        var cover = ""
        var samples: MutableList<Video> = arrayListOf()
        var answer: Video = Video()

        @SerializedName("share_info")
        var shareInfo: ShareInfoEntity = ShareInfoEntity()

        @SerializedName("challenge_id")
        var challengeID = ""
    }

    /**
     * Reuses the fields of VideoListEntity.Item and adds isSample, an Int read from the JSON key
     * of the same name.
     */
    class Video : VideoListEntity.Item() {
        var isSample = 0
    }

}
