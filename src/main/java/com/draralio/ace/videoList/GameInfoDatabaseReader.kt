/*
 * Selects the net_cache row whose url matches the key and places it in the shared reference, which
 * the caller reads after the database call.
 */
package com.draralio.ace.videoList

import android.database.sqlite.SQLiteDatabase

import com.draralio.net.cache.CacheEntity

import kotlin.jvm.internal.Ref

import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseSingle
import org.jetbrains.anko.db.select

class GameInfoDatabaseReader(private val entity: Ref.ObjectRef<CacheEntity?>, private val url: String) : (SQLiteDatabase) -> Unit {
    override fun invoke(db: SQLiteDatabase) {
        entity.element = db.select("net_cache").whereArgs("url={URL}", "URL" to url).exec { parseSingle(classParser<CacheEntity>()) }
    }
}
