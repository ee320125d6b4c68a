/*
 * Response envelope whose Data holds a single mask flag, false by default.
 */
package com.draralio.net.entity

import com.draralio.common.entity.BaseEntity

class MaskCheckEntity : BaseEntity() {

    var data: Data = Data()

    data class Data(
            var mask: Boolean = false
    )
}
