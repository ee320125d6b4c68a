/*
 * Reads the cached row for one URL from the net_cache table into a shared reference, which the
 * caller reads after this runs.
 */
package com.draralio.ace.videoList

import android.database.sqlite.SQLiteDatabase
import com.draralio.net.cache.CacheEntity
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseSingle
import org.jetbrains.anko.db.select

internal class ThinkEntityCacheQuery(private val entity: Ref.ObjectRef<CacheEntity>, private val url: String) : (SQLiteDatabase) -> Unit {

    override fun invoke(db: SQLiteDatabase) {
        val parser = classParser<CacheEntity>()
        entity.element = db.select("net_cache").whereArgs("url={URL}", "URL" to url).exec { parseSingle(parser) }
    }
}
