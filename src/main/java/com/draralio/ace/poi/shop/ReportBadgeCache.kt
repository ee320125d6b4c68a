/*
 * Reads the cached response for a URL from the local cache database. Then, on the main thread, it
 * parses the response as BaseEntity, flags it as cached and passes it to the success callback
 * unless the call was canceled.
 */
package com.draralio.ace.poi.shop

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

/**
 * 读取该 url 的缓存响应，并在主线程以缓存数据回调
 */
suspend fun reportBadgeCache(url: String, call: Call<*>, success: ((BaseEntity)->Unit)?) {
    // If no app context is available, no query runs and this default entity is parsed instead.
    var entity = CacheEntity()
    val database = AppConfig.appContext?.cacheDatabase
    database?.use {
        entity = select("net_cache").whereArgs("url={URL}", "URL" to url).parseSingle(classParser())
    }

    withContext(Dispatchers.Main) {
        val response = entity.response.replace("\"last_pg\":0", "\"last_pg\":1")
        if (!call.isCanceled) {
            success?.invoke(gsonInstance.fromJson(response, BaseEntity::class.java).isCache(true))
        }
    }
}
