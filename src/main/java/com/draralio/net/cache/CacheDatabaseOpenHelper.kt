/*
 * Keeps one shared SQLite helper for the "cache" database at version 1, whose single table maps a
 * URL text primary key to a response text. getInstance builds the helper once under a lock, and
 * each later call gets that same object. On upgrade, onUpgrade steps one version at a time, and
 * upgrade runs the SQL stored in map for that step, skipping steps with no entry.
 */
package com.draralio.net.cache

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.draralio.common.utils.e
import org.jetbrains.anko.db.ManagedSQLiteOpenHelper
import org.jetbrains.anko.db.PRIMARY_KEY
import org.jetbrains.anko.db.TEXT
import org.jetbrains.anko.db.createTable

class CacheDatabaseOpenHelper(context: Context) : ManagedSQLiteOpenHelper(context, "cache", null, 1) {

    companion object {
        @Synchronized
        fun getInstance(ctx: Context): CacheDatabaseOpenHelper {
            if (null == instance) {
                // The application context is used, so the long-lived singleton keeps no reference
                // to a shorter-lived context.
                instance = CacheDatabaseOpenHelper(ctx.applicationContext)
            }
            return instance!!
        }

        private var instance: CacheDatabaseOpenHelper? = null
    }

    override fun onCreate(db: SQLiteDatabase) {
        //创建缓存数据表
        db.createTable(TABLE_NAME, true,
                URL to TEXT + PRIMARY_KEY,
                RESPONSE to TEXT)
    }

    /**
     * Keys are "from|to" version pairs, so upgrading from 1 to 2 looks up "1|2".
     */
    var map = hashMapOf<String, String>("1|2" to "")

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Apply each single-step migration in turn
        var version = oldVersion
        // For example, old 1 and new 3 run upgrade(1, 2) and then upgrade(2, 3).
        while (version != newVersion) {
            val next = version + 1
            upgrade(db, version, next)
            version = next
        }
    }

    private fun upgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        val sql: String? = map["$oldVersion|$newVersion"]
        if (null != sql) {
            e("VideoDatabaseOpenHelper", "db update $oldVersion|$newVersion")
            db.execSQL(sql)
        }
    }
}
