/*
 * Paged genre response: data and its items are both nullable, so callers check each, and lastPage
 * defaults to 1.
 */
package com.draralio.net.entity

import com.google.gson.annotations.SerializedName
import com.draralio.common.entity.BaseEntity

class MusicGenreListEntity : BaseEntity() {

    var data: Data? = null

    class Data {
        var items: List<MusicGenreEntity>? = null
        @SerializedName("last_pg")
        var lastPage = 1
    }
}
