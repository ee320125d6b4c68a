/*
 * Extension functions on Context that create, read and delete rows of the draft table using Anko's
 * SQLite helpers, with each call running inside database.use. The current account's ID is read
 * from AppConfig.userEntity at call time: the save function writes it into USER_ID, and most reads
 * and the bulk delete filter on it. insertOrUpdateDraft first checks whether the draft ID already
 * exists, then inserts or updates inside one transaction. The select functions turn rows into
 * DraftEntity objects with classParser and return a list, which is empty when nothing matches.
 */
package com.draralio.dblib.dao

import android.content.Context
import com.draralio.common.AppConfig
import com.draralio.common.utils.e
import com.draralio.dblib.DBConfig
import com.draralio.dblib.TableConfig
import com.draralio.dblib.entity.DraftEntity
import com.draralio.dblib.database
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.transaction
import org.jetbrains.anko.db.update

/**
 * 草稿 增删改查
 */
fun Context.insertOrUpdateDraft(draftEntity: DraftEntity, callBack: (() -> Unit)? = null) {
    this.database.use {
        // The existence check and the write share one Anko transaction, so another save of the
        // same ID cannot slip in between them, and an exception rolls both back.
        this.transaction {
            // Anko's whereArgs fills the {draftID} placeholder with the escaped value before the
            // query runs.
            select(DBConfig.TABLE_DRAFT.tableName).whereArgs("${TableConfig.DRAFT_ID.value}={draftID}",
                    "draftID" to draftEntity.draftID).exec {
                // A zero count means the ID is new, so the row is inserted. For example, saving
                // draft "a1" once inserts it, and saving "a1" again finds one row and updates it
                // instead.
                if (this.count == 0) {
                    // Inside exec, this refers to the Cursor, so the database receiver has to be
                    // named as this@transaction. USER_ID comes from the signed-in account, not
                    // from draftEntity.
                    this@transaction.insert(DBConfig.TABLE_DRAFT.tableName,
                            TableConfig.DRAFT_ID.value to draftEntity.draftID,
                            TableConfig.CAN_CHANGE_VOLUME.value to draftEntity.canChangeVolume,
                            TableConfig.IS_LOCAL.value to draftEntity.isLocal,
                            TableConfig.VIDEO_INFO_LIST.value to draftEntity.videoInfoList,
                            TableConfig.MUSIC_INFO.value to draftEntity.musicInfo,
                            TableConfig.MAGIC_TIME.value to draftEntity.magicTime,
                            TableConfig.COVER_PATH.value to draftEntity.coverPath,
                            TableConfig.DYNAMIC_COVER.value to draftEntity.dynamicCover,
                            TableConfig.VIDEO_DESC.value to draftEntity.videoDesc,
                            TableConfig.CREATE_TIME.value to draftEntity.createTime,
                            TableConfig.ORIGINAL_VOLUME.value to draftEntity.originalVolume,
                            TableConfig.MUSIC_VOLUME.value to draftEntity.musicVolume,
                            TableConfig.CATEGORY_ID.value to draftEntity.categoryID,
                            TableConfig.TAG_IDS.value to draftEntity.tagIDs,
                            TableConfig.REGION.value to draftEntity.region,
                            TableConfig.LAT.value to draftEntity.lat,
                            TableConfig.LNG.value to draftEntity.lng,
                            TableConfig.USER_ID.value to AppConfig.userEntity.userID,
                            TableConfig.COVER_TIME.value to draftEntity.coverTime,
                            TableConfig.AUDIO_INFO.value to draftEntity.audioInfo,
                            TableConfig.AUDIO_VOLUME.value to draftEntity.audioVolume,
                            TableConfig.CHALLENGE_INFO.value to draftEntity.challengeInfo)
                } else {
                    e("dao", "更新表数据")
                    // Every column is rewritten, including DRAFT_ID with its unchanged value and
                    // USER_ID with the current account. The where clause matches on draft ID only.
                    this@transaction.update(DBConfig.TABLE_DRAFT.tableName,
                            TableConfig.DRAFT_ID.value to draftEntity.draftID,
                            TableConfig.CAN_CHANGE_VOLUME.value to draftEntity.canChangeVolume,
                            TableConfig.IS_LOCAL.value to draftEntity.isLocal,
                            TableConfig.VIDEO_INFO_LIST.value to draftEntity.videoInfoList,
                            TableConfig.MUSIC_INFO.value to draftEntity.musicInfo,
                            TableConfig.MAGIC_TIME.value to draftEntity.magicTime,
                            TableConfig.COVER_PATH.value to draftEntity.coverPath,
                            TableConfig.DYNAMIC_COVER.value to draftEntity.dynamicCover,
                            TableConfig.VIDEO_DESC.value to draftEntity.videoDesc,
                            TableConfig.CREATE_TIME.value to draftEntity.createTime,
                            TableConfig.ORIGINAL_VOLUME.value to draftEntity.originalVolume,
                            TableConfig.MUSIC_VOLUME.value to draftEntity.musicVolume,
                            TableConfig.CATEGORY_ID.value to draftEntity.categoryID,
                            TableConfig.TAG_IDS.value to draftEntity.tagIDs,
                            TableConfig.REGION.value to draftEntity.region,
                            TableConfig.LAT.value to draftEntity.lat,
                            TableConfig.LNG.value to draftEntity.lng,
                            TableConfig.USER_ID.value to AppConfig.userEntity.userID,
                            TableConfig.COVER_TIME.value to draftEntity.coverTime,
                            TableConfig.AUDIO_INFO.value to draftEntity.audioInfo,
                            TableConfig.AUDIO_VOLUME.value to draftEntity.audioVolume,
                            TableConfig.CHALLENGE_INFO.value to draftEntity.challengeInfo).whereArgs("${TableConfig.DRAFT_ID.value}={draftID}",
                            "draftID" to draftEntity.draftID).exec()
                }
                this.close()
            }
        }
        // The callback runs on the calling thread after the transaction returns. It is skipped if
        // callBack is null or if the transaction throws.
        callBack?.invoke()
    }
}

/**
 * Returns the current user's drafts as List<DraftEntity>, each row built by classParser through
 * the entity's constructor.
 */
fun Context.selectDraft() = this.database.use {
    val parser = classParser<DraftEntity>()

    // exec closes the cursor once the rows are parsed.
    return@use select(DBConfig.TABLE_DRAFT.tableName).whereArgs("${TableConfig.USER_ID.value}={userID}",
            "userID" to AppConfig.userEntity.userID).exec { parseList(parser) }

}

/**
 * Returns only the current user's rows whose IS_LOCAL column equals 2.
 */
fun Context.selectAuditVideo() = this.database.use {

    val parser = classParser<DraftEntity>()

    // The 2 is written into the SQL text; only the user ID is a bound argument.
    // exec closes the cursor once the rows are parsed.
    return@use select(DBConfig.TABLE_DRAFT.tableName).whereArgs("${TableConfig.USER_ID.value}={userID} AND " +
            "${TableConfig.IS_LOCAL.value}=2", "userID" to AppConfig.userEntity.userID).exec { parseList(parser) }
}

fun Context.selectAllDraft() = this.database.use {
    val parser = classParser<DraftEntity>()

    // No user filter here, so drafts from every account are returned.
    // exec closes the cursor once the rows are parsed.
    return@use select(DBConfig.TABLE_DRAFT.tableName).exec { parseList(parser) }
}

/**
 * Matches on draft ID alone, whatever the owning user. The result is the count of deleted rows, so
 * an unknown ID returns 0.
 */
fun Context.deleteDraftByID(draftID: String) = this.database.use {
    delete(DBConfig.TABLE_DRAFT.tableName, "${TableConfig.DRAFT_ID.value}={draftID}", "draftID" to draftID)
}

/**
 * Despite the name, this removes only the current user's drafts. The user ID is passed as a bound
 * ? argument, and the function returns Unit rather than a count.
 */
fun Context.deleteAll() = this.database.use {
    execSQL("DELETE FROM ${DBConfig.TABLE_DRAFT.tableName} WHERE ${TableConfig.USER_ID.value}=?",
            arrayOf<Any?>(AppConfig.userEntity.userID))
}

/**
 * Marks the draft as local again (IS_LOCAL 0), as when its upload failed.
 */
fun Context.updateIsLocal0(draftID: String) = this.database.use {
    // Changes only the IS_LOCAL column and leaves every other field as it was. The exec call
    // returns the number of rows updated.
    update(DBConfig.TABLE_DRAFT.tableName, TableConfig.IS_LOCAL.value to 0)
            .whereArgs("${TableConfig.DRAFT_ID.value}={draftID}", "draftID" to draftID).exec()
}
