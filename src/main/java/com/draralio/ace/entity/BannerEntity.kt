/*
 * Response model for banners: a data wrapper holding items, each with a cover, a link and a size
 * defaulting to 1.
 */
package com.draralio.ace.entity

import com.draralio.common.entity.BaseEntity
import com.draralio.common.entity.SuperEntity

class BannerEntity : BaseEntity() {
    var data: Data = Data()

    class Data : SuperEntity() {
        var items: List<Item> = ArrayList()
    }

    class Item : SuperEntity() {
        var cover = ""
        var link = ""
        var size = 1
    }
}
