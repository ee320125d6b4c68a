/*
 * Gson model for the result of creating a challenge: a status flag that defaults to true, plus the
 * challenge IDs.
 */
package com.draralio.net.entity

import com.google.gson.annotations.SerializedName
import com.draralio.common.entity.BaseEntity

/**
 *创建挑战之后的结果  返回状态信息和挑战ID
 */
class CreateChallengeEntity : BaseEntity(){

    var data: Data = Data()

    /**
     * newChallengeID is declared in the body, so the data-class equals and copy ignore it.
     */
    data class Data(
        var status: Boolean= true,
        /**
         * challenge_id
         */
        @SerializedName("challenge_id")
        var challengeID:String = ""
                ) {
        /**
         * new_challenge_id
         */
        @SerializedName("new_challenge_id")
        var newChallengeID:String = ""
    }
}
