/*
 * Response model for one goods record: the envelope holds an optional Data, and Gson maps
 * snake_case JSON keys such as goods_id, item_id and origin_price onto its camelCase fields.
 */
package com.draralio.net.entity

import com.google.gson.annotations.SerializedName
import com.draralio.common.entity.BaseEntity
import com.draralio.common.entity.SuperEntity

class GoodInfoEntity : BaseEntity() {

    /**
     * Nullable, so callers must handle a response that carries no goods record.
     */
    var data: Data? = null

    data class Data(
            @SerializedName("goods_id")
            var goodID: String = ""
    ) : SuperEntity() {
        var title: String = ""
        var link: String = ""
        var type: Int = 1
        @SerializedName("type_icon")
        var typeIcon: String = ""
        @SerializedName("name")
        var typeName: String = ""
        @SerializedName("item_id")
        var itemID: String = ""
        var image: String = ""
        @SerializedName("origin_price")
        var originPrice = ""
        @SerializedName("transmit_price")
        var transmitPrice: String = ""
        var disable = 0
    }
}
