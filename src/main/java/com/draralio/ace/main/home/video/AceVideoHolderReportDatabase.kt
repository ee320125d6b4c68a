/*
 * Reads the net_cache row for a URL and stores the parsed CacheEntity in a shared ref, which
 * handleCachedResponse expects to hold a CacheEntity.
 */
package com.draralio.ace.main.home.video

import android.database.sqlite.SQLiteDatabase
import com.draralio.net.cache.CacheEntity
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseSingle
import org.jetbrains.anko.db.select

class AceVideoHolderReportDatabase(
    val entity: Ref.ObjectRef<Any?>,
    val url: String
) : (SQLiteDatabase) -> Unit {

    override fun invoke(db: SQLiteDatabase) {
        //获取CacheEntity
        val cacheParser = classParser<CacheEntity>()
        // The URL is bound as a named argument rather than pasted into the query, and parseSingle
        // expects exactly one matching row.
        entity.element = db.select("net_cache")
            .whereArgs("url={URL}", "URL" to url)
            .exec { parseSingle(cacheParser) }
    }

}
