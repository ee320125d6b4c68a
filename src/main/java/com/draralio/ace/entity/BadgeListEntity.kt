/*
 * Response model listing badges; each badge carries display fields, usage and progress counters
 * and an optional next badge, with the JSON key is_used mapped to isUsed.
 */
package com.draralio.ace.entity

import com.google.gson.annotations.SerializedName
import com.draralio.common.entity.BaseEntity
import com.draralio.common.entity.SuperEntity
import java.util.LinkedList

class BadgeListEntity : BaseEntity() {
    val data = LinkedList<BadgeEntity>()

    data class BadgeEntity(var id: String = "") : SuperEntity() {
        var name: String = ""
        var icon: String = ""
        var rarity: Int = 0
        var status: Int = 0
        @SerializedName("is_used")
        var isUsed: Int = 0
        var current: Int = 0
        var total: Int = 1
        var action: Int = 0
        var next: BadgeEntity? = null
    }
}
