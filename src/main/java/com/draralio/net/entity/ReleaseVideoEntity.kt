/*
 * Models the reply to a video release, exposing the file_id string the server returns under data.
 */
package com.draralio.net.entity

import com.google.gson.annotations.SerializedName
import com.draralio.common.entity.BaseEntity

class ReleaseVideoEntity : BaseEntity() {

    var data: Data? = null

    class Data {

        @SerializedName("file_id")
        var fileID: String = ""
    }
}
