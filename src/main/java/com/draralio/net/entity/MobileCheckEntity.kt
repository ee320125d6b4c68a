/*
 * Response envelope whose optional Data carries one register_status integer.
 */
package com.draralio.net.entity

import com.google.gson.annotations.SerializedName
import com.draralio.common.entity.BaseEntity

class MobileCheckEntity : BaseEntity() {

    var data: Data? = null

    class Data {
        @SerializedName("register_status")
        var registerStatus: Int = 0
            /**
             * Callers can read but not assign it; Gson writes the field reflectively.
             */
            private set
    }
}
