/*
 * Maps a user's profile from JSON through Gson. Equality and hashing both depend only on userID,
 * so two entities with the same userID are treated as the same user in sets and as map keys.
 */
package com.draralio.common.entity

import com.google.gson.annotations.SerializedName

/**
 * desc ：用户信息实体
 */

open class UserEntity: SuperEntity(){
    var gender: Int = 0
    var yltoken: String = ""
    var avatar: String = ""
    var signature: String = ""
    @SerializedName("is_official")
    var isOfficial: Boolean = false
    @SerializedName("is_follow")
    var isFollow: Int = 0
    @SerializedName("is_block")
    var isBlack: Int = 0
    @SerializedName("nickname")
    var nickName: String = ""
    @SerializedName("user_id")
    var userID: String = ""
    @SerializedName("avatar_urls")
    var avatarUrls: List<String>? = null
        get() {
            // fall back to the single avatar when no list was delivered
            if (field != null) {
                // An empty or missing list is replaced with a one-element list holding avatar,
                // which is stored back into the field. For example, avatar "a.png" with no
                // avatar_urls reads as ["a.png"].
                if (field!!.isEmpty()) {
                    field = mutableListOf(avatar)
                }
            } else {
                field = mutableListOf(avatar)
            }
            return field
        }
    var birthday: String = ""
    var city: String = ""
    @SerializedName("alias")
    var alias: String = ""
    @SerializedName("share_info")
    var shareInfo: ShareInfoEntity? = null

    @SerializedName("alias_can_change")
    var aliasCanChange = true

    @SerializedName("award_info")
    var awardInfo = AwardInfo()

    class AwardInfo() : SuperEntity() {
        @SerializedName("label_level")
        var labelLevel = 0
    }

    /**
     * Matching userIDs compare equal even if other fields differ; otherwise the check falls back
     * to identity.
     */
    override fun equals(other: Any?): Boolean {
        if (other == null) {
            return false
        }
        if (other is UserEntity) {
            if (this.userID == other.userID) {
                return true
            }
        }
        return super.equals(other)
    }

    override fun hashCode(): Int {
        return userID.hashCode()
    }
}
