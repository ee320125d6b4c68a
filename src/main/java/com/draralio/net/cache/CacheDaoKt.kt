/*
 * Keeps a SQLite table, net_cache, that maps a request url to its response text. insertOrUpdate
 * writes an entry, getCache reads one back through a callback, and clearNetCache empties the
 * table. Each function launches a coroutine on the IO dispatcher and returns at once, and does
 * nothing when AppConfig.appContext or its cacheDatabase is null. Because the calls run
 * asynchronously, a getCache made right after insertOrUpdate is not guaranteed to see the new
 * write.
 */
package com.draralio.net.cache

import com.draralio.common.AppConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.exec
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.parseOpt
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.transaction
import org.jetbrains.anko.db.update

// 插入或者更新一个网络数据
fun insertOrUpdate(url: String, json: String) {
    // A call with an empty url returns before any database work, so nothing is stored for it.
    if (url.isEmpty()) return
    GlobalScope.async(Dispatchers.IO) {
        val cacheEntity = CacheEntity(url, json)
        AppConfig.appContext?.let {
            it.cacheDatabase?.use {
                // The lookup and the write run inside one database transaction.
                transaction {
                    select("net_cache").whereArgs("url={URL}",
                            "URL" to cacheEntity.url)
                            .exec {
                                    // With no matching row a new one is inserted; otherwise every
                                    // row with this url has its response replaced.
                                    if (this.count <= 0) {
                                        insert("net_cache",
                                                "url" to cacheEntity.url,
                                                "response" to cacheEntity.response
                                        )
                                    } else {
                                        update("net_cache",
                                                "url" to cacheEntity.url,
                                                "response" to cacheEntity.response
                                        ).whereArgs("url={URL}", "URL" to cacheEntity.url)
                                                .exec()
                                    }
                                close()
                            }
                }
            }

        }
    }

}

fun getCache(url: String, cacheBack: (String) -> Unit) {
    GlobalScope.async(Dispatchers.IO) {
        // When no row matches or the database is unavailable, the callback receives the response
        // of this default-constructed CacheEntity.
        var cacheEntity = CacheEntity()
        AppConfig.appContext?.let {
            it.cacheDatabase?.use {
                // classParser builds a CacheEntity from the row's columns, and parseOpt yields
                // null when no row matches.
                cacheEntity = this.select("net_cache").whereArgs("url={URL}",
                        "URL" to url).parseOpt(classParser<CacheEntity>()) ?: cacheEntity
            }
        }
        withContext(Dispatchers.Main) {
            // The callback runs on the main thread once the lookup completes, including when
            // nothing was cached.
            cacheBack(cacheEntity.response)
        }
    }
}

/**
 * Deletes every cached response but keeps the table.
 */
fun clearNetCache() {
    GlobalScope.async(Dispatchers.IO) {
        AppConfig.appContext?.let {
            it.cacheDatabase?.use {
                execSQL("DELETE FROM net_cache")
            }
        }
    }
}
