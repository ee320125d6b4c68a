/*
 * Runs inside insertOrUpdate's transaction. It selects the entity's url row and passes the cursor
 * on to choose between insert and update.
 */
package com.zentanex.net.cache

import android.database.sqlite.SQLiteDatabase
import org.jetbrains.anko.db.select

internal class InsertOrUpdateDatabaseLambda(private val entity: CacheEntity) : (SQLiteDatabase) -> Unit {
    override fun invoke(db: SQLiteDatabase) {
        db.select("net_cache")
            .whereArgs("url={URL}", "URL" to entity.url)
            .exec(InsertOrUpdateCursorLambda(entity, db))
    }
}
