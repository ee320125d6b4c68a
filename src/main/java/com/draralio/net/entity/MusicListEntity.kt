/*
 * Paged music response: items is a LinkedList of AudioEntity, empty by default, and last_pg maps
 * to lastPage, which defaults to 1.
 */
package com.draralio.net.entity

import com.google.gson.annotations.SerializedName
import com.draralio.common.entity.BaseEntity
import java.util.LinkedList

class MusicListEntity : BaseEntity() {

    var data: Data = Data()

    class Data {
        var items: LinkedList<AudioEntity> = LinkedList()
        @SerializedName("last_pg")
        var lastPage = 1
    }
}
