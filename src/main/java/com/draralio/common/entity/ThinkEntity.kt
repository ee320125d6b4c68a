/*
 * Response entity whose data holds a list of items, each with an icon, type, count and title; the
 * list starts empty.
 */
package com.draralio.common.entity

class ThinkEntity : BaseEntity() {
    var data: Data = Data()

    class Data : SuperEntity() {

        var items: List<Item> = ArrayList()
    }

    class Item : SuperEntity() {

        var icon: String = ""
        var type: Int = 0
        var num: Int = 0
        var title: String = ""
    }
}
