/*
 * Loads the net_cache row whose url matches and stores it in the shared reference, running as a
 * block that receives an SQLiteDatabase.
 */
package com.draralio.ace.search

import android.database.sqlite.SQLiteDatabase
import com.draralio.net.cache.CacheEntity
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseSingle
import org.jetbrains.anko.db.select

class SearchHotListCacheReader(private val entity: Ref.ObjectRef<CacheEntity>,
                               private val url: String) : (SQLiteDatabase) -> Unit {
    override fun invoke(it: SQLiteDatabase) {
        // This overwrites any previous element.
        entity.element = it.select("net_cache")
                .whereArgs("url={URL}", "URL" to url)
                .parseSingle(classParser())
    }

}
