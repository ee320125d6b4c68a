/*
 * Opens the "Ace" SQLite database at schema version 6 and keeps one shared helper per process for
 * the draft table. A new database gets the full draft table from onCreate. An existing one is
 * moved forward by onUpgrade, which steps one version at a time and looks up each step's ALTER
 * TABLE statement in map by an "old|new" key. Column names come from TableConfig and the table
 * name from DBConfig, so onCreate and map must stay in step whenever a column is added.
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
import org.jetbrains.anko.db.REAL
import org.jetbrains.anko.db.TEXT
import org.jetbrains.anko.db.createTable

class AceDatabaseOpenHelper(context: Context) : ManagedSQLiteOpenHelper(context, "Ace", null, 6) {

    companion object {
        private var instance: AceDatabaseOpenHelper? = null

        /**
         * Synchronized so that concurrent first calls build only one helper. It keeps the
         * application context rather than the one passed in, so a short-lived Context is not held.
         */
        @Synchronized
        fun getInstance(ctx: Context): AceDatabaseOpenHelper {
            if (instance == null) {
                instance = AceDatabaseOpenHelper(ctx.applicationContext)
            }
            return instance!!
        }
    }

    /**
     * Built when the helper is constructed, so the USER_ID default is the user ID at that moment,
     * quoted as an SQL string literal. Rows that existed before the column was added get that
     * value.
     */
    var map : HashMap<String,String> = hashMapOf(
            "1|2" to "ALTER TABLE "+DBConfig.TABLE_DRAFT.tableName+ " ADD "+TableConfig.USER_ID.value+" TEXT DEFAULT " + DatabaseUtils.sqlEscapeString(AppConfig.userEntity.userID.toString()),
            "2|3" to "ALTER TABLE "+DBConfig.TABLE_DRAFT.tableName+ " ADD "+TableConfig.COVER_TIME.value+" INTEGER DEFAULT 0",
            "3|4" to "ALTER TABLE "+DBConfig.TABLE_DRAFT.tableName+ " ADD "+TableConfig.AUDIO_INFO.value+" TEXT DEFAULT NULL",
            "4|5" to "ALTER TABLE "+DBConfig.TABLE_DRAFT.tableName+ " ADD "+TableConfig.AUDIO_VOLUME.value+" REAL DEFAULT 2",
            "5|6" to "ALTER TABLE "+DBConfig.TABLE_DRAFT.tableName+ " ADD "+TableConfig.CHALLENGE_INFO.value+" TEXT DEFAULT '{}'"
    )

    override fun onCreate(db: SQLiteDatabase) {
        // Lists every column, including the ones the migrations add, so a new database starts at
        // version 6 and runs no upgrade steps.
        db.createTable(DBConfig.TABLE_DRAFT.tableName, true,
                TableConfig.DRAFT_ID.value to TEXT + PRIMARY_KEY,
                TableConfig.CAN_CHANGE_VOLUME.value to INTEGER,
                TableConfig.IS_LOCAL.value to INTEGER,
                TableConfig.VIDEO_INFO_LIST.value to TEXT,
                TableConfig.MUSIC_INFO.value to TEXT,
                TableConfig.MAGIC_TIME.value to TEXT,
                TableConfig.COVER_PATH.value to TEXT,
                TableConfig.DYNAMIC_COVER.value to TEXT,
                TableConfig.VIDEO_DESC.value to TEXT,
                TableConfig.CREATE_TIME.value to INTEGER,
                TableConfig.ORIGINAL_VOLUME.value to REAL,
                TableConfig.MUSIC_VOLUME.value to REAL,
                TableConfig.CATEGORY_ID.value to TEXT,
                TableConfig.TAG_IDS.value to TEXT,
                TableConfig.REGION.value to TEXT,
                TableConfig.LAT.value to REAL,
                TableConfig.LNG.value to REAL,
                TableConfig.USER_ID.value to TEXT,
                TableConfig.COVER_TIME.value to INTEGER,
                TableConfig.AUDIO_INFO.value to TEXT,
                TableConfig.AUDIO_VOLUME.value to REAL,
                TableConfig.CHALLENGE_INFO.value to TEXT)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        var initVersion = oldVersion
        while (initVersion != newVersion)
        {
            // Arguments are evaluated left to right, so the old version is read before the
            // increment. Going from 3 to 6 runs 3|4, then 4|5, then 5|6, and a step with no map
            // entry runs nothing.
            upgrade(db,initVersion,++initVersion)
        }
    }


    private fun upgrade(db: SQLiteDatabase, oldVersion: Int,newVersion: Int){
        val sql = map.get("$oldVersion|$newVersion")

        if (sql != null)
        {
            e("AceDatabaseOpenHelper","db update $oldVersion|$newVersion")
            db.execSQL(sql)
        }
    }
}
