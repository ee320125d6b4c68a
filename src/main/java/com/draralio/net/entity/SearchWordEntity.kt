/*
 * Models a response that holds a plain list of search word strings.
 */
package com.draralio.net.entity

import com.draralio.common.entity.BaseEntity

class SearchWordEntity : BaseEntity() {

    var data: Data = Data()

    class Data {
        var items: List<String> = mutableListOf()

    }
}
