package com.draralio.net.entity

import com.google.gson.annotations.SerializedName
import com.draralio.common.entity.BaseEntity

/**
 * Only the nested Data carries category_name; the outer class declares no data field.
 */
class CategoryMessageEntity : BaseEntity() {
    data class Data(@SerializedName("category_name") val category_name: String = "")
}
