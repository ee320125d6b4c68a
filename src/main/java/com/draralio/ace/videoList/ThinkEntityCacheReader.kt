/*
 * Delivers a cached ThinkEntity to success, flagged as cache, unless the network call was
 * cancelled.
 */
package com.draralio.ace.videoList

import com.draralio.common.entity.ThinkEntity
import com.draralio.common.gsonInstance
import com.draralio.net.cache.CacheEntity
import kotlin.jvm.internal.Ref
import retrofit2.Call

internal suspend fun thinkEntityCacheReader(entity: Ref.ObjectRef<CacheEntity>, c: Call<*>, success: ((Any?) -> Unit)?) {
    // The reference must already be filled; "last_pg":0 is rewritten to 1 before parsing.
    val json = entity.element!!.response
    if (!c.isCanceled)
    //从缓存中获取数据之前，需要判断c是
    //否已经返回，如果c已经返回，则从
    //网络加载的数据将覆盖掉缓存获取
    //的数据
        success?.invoke(gsonInstance.fromJson(json.replace("\"last_pg\":0", "\"last_pg\":1"), ThinkEntity::class.java).isCache(true))
}
