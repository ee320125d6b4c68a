package com.draralio.net.entity

import com.draralio.common.entity.BaseEntity

/**
 * Response wrapper whose data holds a list of strings, empty by default.
 */
class AuditVideoEntity : BaseEntity() {
    var data: Data = Data()

    class Data {
        var items: List<String> = ArrayList()
    }
}
