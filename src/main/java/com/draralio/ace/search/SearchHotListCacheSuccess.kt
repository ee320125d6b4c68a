/*
 * Delivers a cached search-word response. It takes the text in the shared CacheEntity, rewrites
 * "last_pg":0 to "last_pg":1, parses it as SearchWordEntity, flags it as cache and passes it to
 * success unless the call was canceled.
 */
package com.draralio.ace.search

import com.draralio.common.entity.BaseEntity
import com.draralio.common.gsonInstance
import com.draralio.net.cache.CacheEntity
import com.draralio.net.entity.SearchWordEntity
import kotlin.jvm.internal.Ref
import retrofit2.Call

class SearchHotListCacheSuccess(private val entity: Ref.ObjectRef<CacheEntity>,
                                private val call: Call<*>,
                                private val success: ((BaseEntity) -> Unit)?) {
    fun load() {
        @Suppress("UNCHECKED_CAST")
        val response = entity.element.response
        if (!call.isCanceled) success?.invoke(gsonInstance.fromJson(response.replace(""""last_pg":0""", """"last_pg":1""", false), SearchWordEntity::class.java).isCache(true))
    }
}
