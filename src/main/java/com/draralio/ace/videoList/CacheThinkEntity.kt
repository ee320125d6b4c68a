/*
 * Loads a cached response for a URL, then passes it with the live call to thinkEntityCacheReader
 * on the main thread.
 */
package com.draralio.ace.videoList

import com.draralio.common.AppConfig
import com.draralio.net.cache.CacheEntity
import com.draralio.net.cache.cacheDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import retrofit2.Call

suspend fun cacheThinkEntity(url: String, call: Call<out Any>, success: ((Any?) -> Unit)?) {
    val entity = Ref.ObjectRef<CacheEntity>()
    // Starts non-null, so the reader still gets an entity if the app context or cache database is
    // absent.
    entity.element = CacheEntity()

    AppConfig.appContext?.cacheDatabase?.use(ThinkEntityCacheQuery(entity, url))

    withContext(Dispatchers.Main) {
        thinkEntityCacheReader(entity, call, success)
    }
}
