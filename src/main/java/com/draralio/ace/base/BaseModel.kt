/*
 * Sends two fire-and-forget requests, neither with caching: one loads the think-type list into
 * shared app config, the other reports a user action on an object.
 */
package com.draralio.ace.base

import android.content.Context
import com.draralio.ace.utils.NetPath
import com.draralio.common.AppConfig
import com.draralio.common.entity.BaseEntity
import com.draralio.common.entity.ThinkEntity
import com.draralio.common.utils.Weak
import com.draralio.net.rest.CommonNewRest
import com.draralio.net.rest.CommonRest

open class BaseModel(context: Context? = null) {

    val TAG = javaClass.name

    var context by Weak<Context>()

    /**
     * Only a non-null constructor context is passed to the delegate.
     */
    init {
        context?.let {
            this.context = it
        }
    }

    /**
     * The list is stored only when items is non-empty; null or empty items leave
     * AppConfig.thinkData unchanged.
     */
    fun requestAllThinkType() {
        CommonRest.instance.getData<ThinkEntity>(NetPath.THINK_TYPE_LIST.value,
                cacheAble = false,
                success = {
                    if (!(it.data.items?.isNullOrEmpty() ?: true))
                        AppConfig.thinkData = it
                })
    }

    /**
     * 上报
     */
    fun reportBadge(action: Int, objectID: String) {
        // Logged-out users send no report.
        if (!AppConfig.isLogin) return
        CommonNewRest.instance.getData<BaseEntity>(NetPath.ACTION_REPORT.value,
            params = mutableMapOf("action" to action.toString(), "object_id" to objectID),
                cacheAble = false)
    }

}
