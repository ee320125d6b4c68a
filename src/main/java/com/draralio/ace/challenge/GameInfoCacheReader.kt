/*
 * Looks up the net_cache row whose url column equals the given URL and stores it in the shared
 * ObjectRef. The ref is left null when no row matches, and GameInfoCacheDelivery reads it
 * afterwards.
 */
package com.draralio.ace.challenge

import android.database.sqlite.SQLiteDatabase
import com.draralio.net.cache.CacheEntity
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseOpt
import org.jetbrains.anko.db.select

class GameInfoCacheReader constructor(private val entity: Ref.ObjectRef<CacheEntity>, private val url: String) : (SQLiteDatabase) -> Unit {

    override fun invoke(database: SQLiteDatabase) {
        entity.element = database.select("net_cache")
                .whereArgs("url={URL}", "URL" to url)
                .parseOpt(classParser())
    }
}
