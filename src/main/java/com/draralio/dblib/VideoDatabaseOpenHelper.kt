/*
 * Opens the "Video" SQLite database at schema version 1 and keeps one shared helper per process
 * for the video history table. onCreate builds the table keyed by video ID with an integer time
 * column. onUpgrade steps through versions one at a time and runs the ALTER TABLE statement that
 * map holds for each "old|new" step, skipping any step with no entry.
 */
package com.draralio.dblib

import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase

import com.draralio.common.AppConfig
import com.draralio.common.utils.e

import org.jetbrains.anko.db.INTEGER
import org.jetbrains.anko.db.ManagedSQLiteOpenHelper
import org.jetbrains.anko.db.PRIMARY_KEY
import org.jetbrains.anko.db.TEXT
import org.jetbrains.anko.db.createTable

class VideoDatabaseOpenHelper(context: Context) : ManagedSQLiteOpenHelper(context, "Video", null, 1) {

    companion object {
        private var instance: VideoDatabaseOpenHelper? = null

        @Synchronized
        fun getInstance(ctx: Context): VideoDatabaseOpenHelper {
            if (instance == null) {
                instance = VideoDatabaseOpenHelper(ctx.applicationContext)
            }
            return instance!!
        }
    }

    /**
     * The 1|2 step runs only after the constructor's version is raised to 2. Its USER_ID default
     * is the user ID read when this helper is built, quoted as an SQL literal.
     */
    var map : HashMap<String,String> = hashMapOf(
            "1|2" to "ALTER TABLE "+DBConfig.TABLE_VIDEO_HISTORY.tableName+ " ADD "+TableConfig.USER_ID.value+" TEXT DEFAULT " + DatabaseUtils.sqlEscapeString(AppConfig.userEntity.userID.toString())
    )

    override fun onCreate(db: SQLiteDatabase) {
        db.createTable(DBConfig.TABLE_VIDEO_HISTORY.tableName, true,
                TableConfig.VIDEO_ID.value to TEXT + PRIMARY_KEY,
                TableConfig.TIME.value to INTEGER)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        var initVersion = oldVersion
        while (initVersion != newVersion)
        {
            upgrade(db,initVersion,++initVersion)
        }
    }


    private fun upgrade(db: SQLiteDatabase, oldVersion: Int,newVersion: Int){
        val sql = map.get("$oldVersion|$newVersion")

        if (sql != null)
        {
            e("VideoDatabaseOpenHelper","db update $oldVersion|$newVersion")
            db.execSQL(sql)
        }
    }
}
