/*
 * Selects the net_cache row whose url equals the given key and passes it to onResult, or null when
 * no row matches; the database arrives as the function's argument.
 */
package com.draralio.ace.videoList

import android.database.sqlite.SQLiteDatabase
import com.draralio.net.cache.CacheEntity
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseOpt
import org.jetbrains.anko.db.select

class VideoListCacheQuery(
        private val url:String,
        private val onResult:(CacheEntity?)->Unit
):(SQLiteDatabase)->Unit{

    override fun invoke(db:SQLiteDatabase) {
        val cacheEntity: CacheEntity? = db.select("net_cache")
                .whereArgs("url={URL}", "URL" to url)
                .parseOpt(classParser())
        onResult(cacheEntity)
    }

}
