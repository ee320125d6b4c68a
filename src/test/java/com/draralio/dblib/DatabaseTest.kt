/*
 * Checks the app's SQLite helpers under Robolectric against the shared application context. A
 * draft written by insertOrUpdateDraft must come back from selectDraft with the same fields. The
 * video_history table, filled to 5000 rows, must shrink once one more video is recorded.
 * AppConfig.initConfig runs before each test, ahead of any database call.
 */
package com.draralio.dblib

import com.draralio.common.AppConfig
import com.draralio.dblib.dao.insertOrUpdateDraft
import com.draralio.dblib.dao.insertOrUpdateVideoByID
import com.draralio.dblib.dao.selectDraft
import com.draralio.dblib.entity.DraftEntity
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.transaction
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DatabaseTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        AppConfig.initConfig(context)
    }

    @Test
    fun draftRoundTripKeepsItsCoordinates() {
        context.insertOrUpdateDraft(DraftEntity(draftID = "d1", videoDesc = "sea", region = "Qingdao", lat = 36.07, lng = 120.38))
        // single() fails unless exactly one draft is stored, so this test needs the draft table to
        // hold no rows from other tests.
        val draft = context.selectDraft().single()
        assertEquals("d1", draft.draftID)
        assertEquals("sea", draft.videoDesc)
        // A delta of 0.0 demands the exact double back, so a column or mapping that rounded the
        // coordinates would fail here.
        assertEquals(36.07, draft.lat, 0.0)
        assertEquals(120.38, draft.lng, 0.0)
    }

    @Test
    fun watchHistoryIsCapped() {
        context.videoDatabase.use {
            // The helper is process-wide, so earlier tests may have left rows.
            execSQL("DELETE FROM video_history")
            transaction {
                // One transaction turns 5000 inserts into a single commit. Times run 1..5000, so
                // v1 is the oldest row and v5000 the newest.
                for (i in 1..5000) insert("video_history", "video_id" to "v$i", "time" to i.toLong())
            }
        }
        context.insertOrUpdateVideoByID("new") {}
        val count = context.videoDatabase.use { select("video_history").exec { count } }
        // 5000 seeded rows plus "new" make 5001, and 4950 left means recording one video dropped
        // 51 rows.
        assertEquals(4950, count)
        // The oldest entries go; the newest stay.
        val kept = listOf("v1", "v5000", "new").filter { id ->
            context.videoDatabase.use { select("video_history").whereArgs("video_id = {id}", "id" to id).exec { moveToFirst() } }
        }
        // filter keeps the order of the probe list, so the expected list must be written in that
        // order too.
        assertEquals(listOf("v5000", "new"), kept)
    }
}
