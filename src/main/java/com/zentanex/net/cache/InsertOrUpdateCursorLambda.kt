/*
 * Receives the cursor from the url lookup and writes the entity through the same database handle.
 * With no matching row it inserts the entity. Otherwise it updates both columns of the row that
 * has that url.
 */
package com.zentanex.net.cache

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.update

internal class InsertOrUpdateCursorLambda(
    private val entity: CacheEntity,
    private val transaction: SQLiteDatabase
) : (Cursor) -> Unit {
    override fun invoke(cursor: Cursor) {
        if (cursor.count <= 0) {
            transaction.insert(
                "net_cache",
                CacheEntity::url.name to entity.url,
                CacheEntity::response.name to entity.response
            )
        } else {
            transaction.update(
                "net_cache",
                CacheEntity::url.name to entity.url,
                CacheEntity::response.name to entity.response
            )
                .whereArgs("url={URL}", "URL" to entity.url)
                .exec()
        }
        // The cursor is closed here, after the write, because this lambda is given ownership of
        // it.
        cursor.close()
    }
}
