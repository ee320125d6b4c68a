/*
 * Maps each table to the SQL name the database helpers use.
 */
package com.draralio.dblib

enum class DBConfig(val tableName : String) {

    TABLE_DRAFT("draft"),
    TABLE_VIDEO_HISTORY("video_history"),
}
