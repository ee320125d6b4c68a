package com.draralio.common.entity

import com.google.gson.annotations.SerializedName

/**
 * 参数来自share_info
 */

class ShareInfoEntity : SuperEntity() {

    /**
     * Empty-string defaults keep these non-null when a key is missing from share_info.
     */
    var desc: String = ""
    var title: String = ""
    var url: String = ""
    // Link the saved share poster's QR code points to; null when share_info has none.
    @SerializedName("jump_url")
    var jumpUrl: String? = null
}
