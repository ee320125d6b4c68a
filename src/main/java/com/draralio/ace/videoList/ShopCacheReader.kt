/*
 * Looks up the net_cache row whose url column matches the given URL and stores the parsed
 * CacheEntity in the shared ref, so the caller can read it after the database block returns.
 */
package com.draralio.ace.videoList

import android.database.sqlite.SQLiteDatabase
import com.draralio.net.cache.CacheEntity
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseSingle
import org.jetbrains.anko.db.select

class ShopCacheReader(private val entity: Ref.ObjectRef<CacheEntity>,
                      private val url: String): ((SQLiteDatabase) -> Unit) {

    override fun invoke(database: SQLiteDatabase) {
        val parser = classParser<CacheEntity>()
        entity.element = database.select("net_cache").whereArgs("url={URL}", "URL" to url).parseSingle(parser)
    }
}
