/*
 * Model of a challenge, in which Gson fills data with like and user counts, a type, the owner, a
 * title and a description.
 */
package com.draralio.net.entity

import com.google.gson.annotations.SerializedName
import com.draralio.common.entity.BaseEntity
import com.draralio.common.entity.SuperEntity
import com.draralio.common.entity.UserEntity

class ChallengeInfoEntity : BaseEntity() {
    var data: ChallengeInfoEntity.Data = ChallengeInfoEntity.Data()
    /**
     * These two fields have no SerializedName, so Gson maps them only from keys with exactly these
     * names.
     */
    var selectIndex: Int = 0
    var goodInfoEntity: GoodInfoEntity = GoodInfoEntity()

    class Data : SuperEntity() {
        @SerializedName("like_num")
        var likeNum: Int = 0
        var type: Int = 0
        @SerializedName("user_num")
        var userNum: Int = 0
        var user: UserEntity = UserEntity()
        var title: String = ""
        var desc: String = ""
        // With no SerializedName, Gson reads this field only from the literal key "challengeID".
        var challengeID: String = ""
    }
}
