/*
 * Models a response whose data holds a single Int, disable, which defaults to 0.
 */
package com.draralio.net.entity

import com.draralio.common.entity.BaseEntity

class SimilarSwitchEntity : BaseEntity() {
    var data: Data = Data()

    data class Data(var disable: Int = 0)
}
