/*
 * Holds status flags parsed from JSON: a status code plus comment, share, deleted and personal
 * switches. The comment and share switches default to true when absent.
 */
package com.draralio.net.entity

import com.google.gson.annotations.SerializedName
import com.draralio.common.entity.SuperEntity

class StatusInfoEntity : SuperEntity() {

    @SerializedName("status_code")
    var statusCode=0

    @SerializedName("can_comment")
    var canComment=true

    @SerializedName("can_share")
    var canShare=true

    @SerializedName("is_deleted")
    var isDeleted=false

    @SerializedName("is_personal")
    var isPersonal = false
}
