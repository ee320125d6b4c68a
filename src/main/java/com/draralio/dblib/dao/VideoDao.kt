/*
 * Keeps a video history table in the app database, capped at maxNum rows. insertOrUpdateVideoByID
 * counts the table into the shared videoHistoryNum, then refreshes the time of an existing ID or
 * inserts a new row, and calls organizeData to trim the oldest rows once the count passes maxNum.
 */
package com.draralio.dblib.dao

import android.content.Context
import com.draralio.dblib.DBConfig
import com.draralio.dblib.TableConfig
import com.draralio.dblib.entity.VideoHistoryEntity
import com.draralio.dblib.videoDatabase
import org.jetbrains.anko.db.SqlOrderDirection
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.parseSingle
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.transaction
import org.jetbrains.anko.db.update

const val maxNum = 5000
/**
 * Starts at -1 and is only meaningful after insertOrUpdateVideoByID has counted the table;
 * organizeData lowers it as it deletes.
 */
var videoHistoryNum = -1

/**
 * parseSingle expects exactly one row matching the ID.
 */
fun Context.getVideoByID(videoID: String): VideoHistoryEntity {
    var video = VideoHistoryEntity()
    videoDatabase.use {
        val parser = classParser<VideoHistoryEntity>()
        transaction {
            video = select(DBConfig.TABLE_VIDEO_HISTORY.tableName).whereArgs("${TableConfig.VIDEO_ID.value}={id}", "id" to videoID).parseSingle(parser)
        }
    }
    return video
}

fun Context.insertOrUpdateVideoByID(videoID: String, callBack: (String) -> Unit) {
    if (videoID.isEmpty()) return
    videoDatabase.use {
        transaction {
            // Recounting on every call resyncs the counter with the table before this call adjusts
            // it.
            select(DBConfig.TABLE_VIDEO_HISTORY.tableName).exec {
                videoHistoryNum = this.count
                close()
            }
            select(DBConfig.TABLE_VIDEO_HISTORY.tableName).whereArgs("${TableConfig.VIDEO_ID.value}={id}", "id" to videoID).exec {
                if (count > 0) {
                    this@use.update(DBConfig.TABLE_VIDEO_HISTORY.tableName,
                            TableConfig.VIDEO_ID.value to videoID,
                            TableConfig.TIME.value to System.currentTimeMillis()
                    ).whereArgs("${TableConfig.VIDEO_ID.value}={id}", "id" to videoID).exec()
                    // Only the update path reports back; a new insert does not call callBack.
                    callBack(videoID)
                } else {
                    videoHistoryNum++
                    insert(DBConfig.TABLE_VIDEO_HISTORY.tableName,
                            TableConfig.VIDEO_ID.value to videoID,
                            TableConfig.TIME.value to System.currentTimeMillis())
                }
                // Example: with 5000 rows, a new ID makes the count 5001, so organizeData(5001)
                // deletes the 51 oldest rows.
                if (videoHistoryNum > maxNum) organizeData(videoHistoryNum)
                close()
            }
        }
    }
}

fun Context.organizeData(count: Int) {
    videoDatabase.use {
        transaction {
            if (count > maxNum) {
                val parser = classParser<VideoHistoryEntity>()
                // Remove enough rows to bring the history back down to 4950 entries
                val list = select(DBConfig.TABLE_VIDEO_HISTORY.tableName).orderBy(TableConfig.TIME.value, SqlOrderDirection.ASC).limit(count - 4950).parseList(parser)
                for (video in list) {
                    // One decrement per deleted row keeps the counter equal to the remaining row
                    // count.
                    videoHistoryNum--
                    delete(DBConfig.TABLE_VIDEO_HISTORY.tableName, "${TableConfig.VIDEO_ID.value}={id}", "id" to video.videoID)
                }
            }
        }
    }
}
