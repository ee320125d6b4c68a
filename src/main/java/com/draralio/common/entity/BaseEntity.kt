/*
 * Base class for network response entities, holding the return code, message and the extra block.
 * It also carries a local cache flag marked with Expose set to false, so a Gson instance that
 * honours Expose neither reads nor writes it.
 */
package com.draralio.common.entity

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * desc ：网络请求返回实体基类
 */

open class BaseEntity : SuperEntity() {

    var retcode: String = ""
    var retmsg: String = ""
    var extra = Extra()

    @Expose(serialize = false, deserialize = false)
    var isCache: Boolean = false

    /**
     * Sets the flag and returns this, cast to whatever subtype the caller asks for, so calls can
     * be chained.
     */
    fun <T : BaseEntity> isCache(isCache: Boolean): T {
        this.isCache = isCache
        return this as T
    }

    override fun equals(other: Any?): Boolean {
        if (other == null) {
            return false
        }

        // Objects of the same runtime class go to equalsWith; the default, inherited from Any, is
        // identity.
        if (other::class == this::class) {
            return equalsWith(other)
        }

        return super.equals(other)
    }

    open fun equalsWith(other: Any): Boolean {
        return super.equals(other)
    }

    /**
     * api接口的extra字段
     */
    class Extra : SuperEntity() {
        @SerializedName("avail_login")
        var availLogin = 0
    }
}
