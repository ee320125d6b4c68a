/*
 * Delivers a cache row to the success callback as a GameInfoEntity marked as cached, unless the
 * request has been cancelled. The row is shared through an ObjectRef that GameInfoCacheReader
 * fills, so the read must complete and find a row before invoke runs.
 */
package com.draralio.ace.challenge

import com.draralio.common.entity.BaseEntity
import com.draralio.common.gsonInstance
import com.draralio.net.cache.CacheEntity
import com.draralio.net.entity.GameInfoEntity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import retrofit2.Call

class GameInfoCacheDelivery constructor(private val entity: Ref.ObjectRef<CacheEntity>,
                                        private val request: Call<*>,
                                        private val success: ((BaseEntity) -> Unit)?) {

    suspend operator fun invoke(scope: CoroutineScope) {
        // Cached responses are reported with last_pg set to 1
        val entityCache = entity.element!!.response.replace("\"last_pg\":0", "\"last_pg\":1")
        if (request.isCanceled) return
        success?.invoke(gsonInstance.fromJson(entityCache, GameInfoEntity::class.java).isCache(true))
    }
}
