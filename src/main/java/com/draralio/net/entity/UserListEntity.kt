/*
 * Paged user-list response: data holds items of a user subtype that adds a last_time value, with
 * last_pg giving the final page number.
 */
package com.draralio.net.entity

import com.google.gson.annotations.SerializedName
import com.draralio.common.entity.BaseEntity
import com.draralio.common.entity.SuperEntity
import com.draralio.common.entity.UserEntity

class UserListEntity : BaseEntity(){
    val data = Data()

    class Data : SuperEntity(){
        @SerializedName("last_pg")
        var lastPage: Int = 0
        var items: MutableList<FollowUser> = ArrayList()
    }

    class FollowUser : UserEntity(){
        @SerializedName("last_time")
        var lastTime: Int = 0
    }
}
