/*
 * Response model whose data carries one integer option, which defaults to zero.
 */
package com.draralio.ace.entity

import com.draralio.common.entity.BaseEntity
import com.draralio.common.entity.SuperEntity

class ChallengeOptionEntity : BaseEntity() {
    var data: Data = Data()

    data class Data(var option: Int = 0) : SuperEntity()
}
