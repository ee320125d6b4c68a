/*
 * Models one page of user search results, holding paging fields, hint words and the matched users.
 */
package com.draralio.net.entity

import com.google.gson.annotations.SerializedName
import com.draralio.common.entity.BaseEntity
import com.draralio.common.entity.SuperEntity
import com.draralio.common.entity.UserEntity

class SearchUserEntity : BaseEntity() {

    var data: Data = Data()

    class Data : SuperEntity() {

        @SerializedName("last_pg")
        var lastPg = 0

        var total = 0

        // Defaults to 1 when the JSON omits page, so a parsed result counts as the first page
        // unless told otherwise.
        var page = 1

        @SerializedName("hintwords")
        var hintWords: List<String> = mutableListOf()

        var items: MutableList<UserEntity> = mutableListOf()
    }

}
