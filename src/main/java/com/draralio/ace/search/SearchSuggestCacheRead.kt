/*
 * Reads the cached response stored under a URL and delivers it to success on the main thread,
 * parsed as search word data and marked as cache. The database read runs in the caller's coroutine
 * context. Nothing is delivered when there is no app context, no cached row, or a cancelled Call.
 */
package com.draralio.ace.search

import com.draralio.common.AppConfig
import com.draralio.common.entity.BaseEntity
import com.draralio.common.gsonInstance
import com.draralio.net.cache.CacheEntity
import com.draralio.net.cache.cacheDatabase
import com.draralio.net.entity.SearchWordEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseOpt
import org.jetbrains.anko.db.select
import retrofit2.Call

suspend fun readSearchSuggestCache(url: String, c: Call<*>, success: ((BaseEntity) -> Unit)?) {
    var entity: CacheEntity? = null
    AppConfig.appContext?.let { it.cacheDatabase }?.use {
        entity = select("net_cache")
                .whereArgs("url={URL}", "URL" to url)
                .exec {
                    parseOpt(classParser<CacheEntity>())
                }
    }
    // No cached row: nothing is delivered.
    val cached = entity ?: return

    withContext(Dispatchers.Main) {
        val entityCache = cached.response
        var cacheEntity: BaseEntity? = null

        // Rewrites a "last_pg":0 field in the cached JSON to 1 before parsing.
        val response = entityCache.replace("\"last_pg\":0", "\"last_pg\":1")

        if (!c.isCanceled)
            cacheEntity = gsonInstance.fromJson(response,
                    SearchWordEntity::class.java).isCache(true)
        success?.invoke(cacheEntity ?: return@withContext)
    }
}
