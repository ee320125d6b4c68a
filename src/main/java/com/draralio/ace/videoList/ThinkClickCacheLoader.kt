/*
 * Reads the response cached under a key from the local cache database and, on the main thread,
 * hands it to the success callback as a cache-marked entity unless the request was canceled.
 */
package com.draralio.ace.videoList

import com.draralio.common.AppConfig
import com.draralio.common.entity.BaseEntity
import com.draralio.common.gsonInstance
import com.draralio.net.cache.CacheEntity
import com.draralio.net.cache.cacheDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseSingle
import org.jetbrains.anko.db.select
import retrofit2.Call

suspend fun thinkClickCacheLoader(thinkKey: String, c: Call<*>, success: ((Any) -> Unit)?) {
    var cacheEntity = CacheEntity()
    // When no context or database is available, the default CacheEntity created above is used
    // unchanged.
    AppConfig.appContext?.cacheDatabase?.use {
        cacheEntity = select("net_cache").whereArgs("url={URL}", "URL" to thinkKey).parseSingle(classParser())
    }
    withContext(Dispatchers.Main) {
        var json: String = cacheEntity.response
        // A cached response is always treated as the last page
        json = json.replace("\"last_pg\":0", "\"last_pg\":1")
        if (!c.isCanceled)
            success?.invoke(gsonInstance.fromJson(json, BaseEntity::class.java).isCache(true))
    }
}
