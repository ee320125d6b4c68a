/*
 * Opens the "cache" database at version 1 and creates net_cache with url as its TEXT primary key.
 * onUpgrade walks the version pairs from old to new, and upgrade runs the SQL stored in map under
 * "old|new", skipping pairs that have no entry. getInstance shares one helper built from the
 * application context.
 */
package com.zentanex.net.cache

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.zentanex.common.utils.e
import org.jetbrains.anko.db.ManagedSQLiteOpenHelper
import org.jetbrains.anko.db.PRIMARY_KEY
import org.jetbrains.anko.db.TEXT
import org.jetbrains.anko.db.createTable

class CacheDatabaseOpenHelper(context: Context) : ManagedSQLiteOpenHelper(context, "cache", null, 1) {
    // Upgrade SQL keyed by "oldVersion|newVersion"
    var map: HashMap<String, String> = hashMapOf(
        "1|2" to ""
    )
    override fun onCreate(db: SQLiteDatabase) {
        // Passing true makes creation skip a table that already exists.
        db.createTable(
            "net_cache", true,
            CacheEntity::url.name to TEXT + PRIMARY_KEY,
            CacheEntity::response.name to TEXT
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // For example, going from 1 to 3 runs "1|2" and then "2|3", in that order.
        for (version in oldVersion until newVersion) {
            upgrade(db, version, version + 1)
        }
    }

    private fun upgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        val sql = map["$oldVersion|$newVersion"]
        sql?.let {
            e("VideoDatabaseOpenHelper", "db update $oldVersion|$newVersion")
            db.execSQL(it)
        }
    }


    companion object {
        private var instance: CacheDatabaseOpenHelper? = null

        /**
         * Synchronized so that concurrent first calls create only one helper.
         */
        @Synchronized
        fun getInstance(ctx: Context): CacheDatabaseOpenHelper {
            if (instance == null) {
                instance = CacheDatabaseOpenHelper(ctx.applicationContext)
            }
            return instance!!
        }
    }
}
