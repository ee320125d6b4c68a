/*
 * One music genre record; genre_name and genre_id map to strings, and icon is a nullable string
 * list.
 */
package com.draralio.net.entity

import com.google.gson.annotations.SerializedName
import com.draralio.common.entity.SuperEntity

class MusicGenreEntity : SuperEntity() {

    var icon: List<String>? = null
    @SerializedName("genre_name")
    var genreName = ""
    @SerializedName("genre_id")
    var genreID = ""
}
