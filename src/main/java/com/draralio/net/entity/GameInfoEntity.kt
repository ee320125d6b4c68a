/*
 * Gson model whose data holds two strings, params and action, both empty by default.
 */
package com.draralio.net.entity

import com.draralio.common.entity.BaseEntity
import com.draralio.common.entity.SuperEntity

class GameInfoEntity : BaseEntity() {

    var data:Data = Data()

    class Data : SuperEntity() {
        var params: String = ""
        var action: String = ""
    }
}
