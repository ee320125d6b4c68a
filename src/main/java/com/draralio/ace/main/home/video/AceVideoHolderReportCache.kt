/*
 * Passes a cached response to the success callback unless the call was cancelled. Before parsing,
 * each "last_pg":0 in the JSON is rewritten to 1, and the parsed entity is marked as cached.
 */
package com.draralio.ace.main.home.video

import com.draralio.common.entity.BaseEntity
import com.draralio.common.gsonInstance
import com.draralio.net.cache.CacheEntity
import kotlin.jvm.internal.Ref
import retrofit2.Call

fun handleCachedResponse(
    entity: Ref.ObjectRef<Any?>,
    c: Call<*>,
    success: ((BaseEntity) -> Unit)?
) {
    // The ref must already hold a CacheEntity, or this cast throws.
    val result = (entity.element as CacheEntity).response
    if (!c.isCanceled) {
        success?.invoke(
            gsonInstance.fromJson(
                result.replace("\"last_pg\":0", "\"last_pg\":1"),
                BaseEntity::class.java
            ).isCache(true)
        )
    }
}
