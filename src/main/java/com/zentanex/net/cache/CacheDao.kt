/*
 * Runs cache reads, writes and clears on the net_cache table on a background coroutine, with each
 * table row keyed by url. Writes open a transaction and hand the entity to
 * InsertOrUpdateDatabaseLambda. Reads parse at most one row and pass its response to a callback on
 * the main dispatcher. If NetConfig.appContext is null, writes and clears are skipped, but
 * getCache still calls back.
 */
package com.zentanex.net.cache

import com.zentanex.net.NetConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseOpt
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.transaction

fun insertOrUpdate(url: String, json: String) {
    // An empty url returns before any coroutine is launched, so no row is ever stored under it.
    if (url.isEmpty()) return
    GlobalScope.launch(Dispatchers.Default) {
        val entity = CacheEntity(url, json)
        NetConfig.appContext?.getCacheDatabase()?.use {
            transaction(InsertOrUpdateDatabaseLambda(entity))
        }
    }
}

fun getCache(url: String, cacheBack: (String) -> Unit) {
    GlobalScope.launch(Dispatchers.Default) {
        var entity = CacheEntity()
        NetConfig.appContext?.getCacheDatabase()?.use {
            val cursor = select("net_cache").whereArgs("url={URL}", "URL" to url).doExec()
            cursor.use {
                // Keep the empty entity when the url has no cached row
                val cached = it.parseOpt(classParser<CacheEntity>())
                if (cached != null) entity = cached
            }
        }
        // This runs whether or not a row or a context was found, so the caller always receives a
        // response.
        withContext(Dispatchers.Main) {
            cacheBack.invoke(entity.response)
        }
    }
}

fun clearNetCache() {
    GlobalScope.launch(Dispatchers.Default) {
        NetConfig.appContext?.getCacheDatabase()?.use {
            execSQL("DELETE FROM net_cache")
        }
    }
}
