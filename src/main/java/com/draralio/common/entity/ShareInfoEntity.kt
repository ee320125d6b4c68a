package com.draralio.common.entity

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
}
