/*
 * Gson model whose data holds a single link string, empty by default.
 */
package com.draralio.net.entity

import com.draralio.common.entity.BaseEntity

class DianPingEntity : BaseEntity(){

    var data: Data = Data()

    class Data{
        var link:String =""
    }

}
