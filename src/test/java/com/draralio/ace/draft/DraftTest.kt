/*
 * Tests the draft box: drafts are saved from the publish screen, listed in DraftActivity, then
 * reopened, shot again, deleted one by one and cleared. Saving and deleting are checked against
 * the draft table read with selectDraft and against the cover files on disk. Navigation is checked
 * through the intents Robolectric records as started, read in order.
 */
package com.draralio.ace.draft

import android.content.DialogInterface
import android.content.Intent
import android.support.v7.app.AlertDialog
import android.view.View
import com.draralio.ace.AppRule
import com.draralio.ace.activity
import com.draralio.ace.R
import com.draralio.ace.await
import com.draralio.ace.buildVideo.DraftInfo
import com.draralio.ace.buildVideo.MusicInfo
import com.draralio.ace.buildVideo.VideoDevice
import com.draralio.ace.buildVideo.editedDraft
import com.draralio.ace.buildVideo.record.RecordActivity
import com.draralio.ace.buildVideo.release.ReleaseVideoActivity
import com.draralio.ace.click
import com.draralio.ace.findText
import com.draralio.ace.pass
import com.draralio.ace.buildVideo.releaseScreen
import com.draralio.ace.utils.ArgumentKey
import com.draralio.ace.utils.ArgumentValue
import com.draralio.dblib.dao.selectDraft
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.ArrayList

@RunWith(RobolectricTestRunner::class)
class DraftTest {
    @get:Rule val app = AppRule()

    /**
     * Pops the next recorded started intent, or returns null when none is left.
     */
    private fun started() = shadowOf(app.app).nextStartedActivity

    private fun save(caption: String, draft: DraftInfo) {
        // Appends the caption to the publish screen's text box; the captions later tell the saved
        // drafts apart.
        app.releaseScreen(draft).editText.append(caption)
        click("存草稿")
        // Waits until the draft table holds a row with this draft's ID.
        await { app.app.selectDraft().any { it.draftID == draft.draftID } }
        // Discards the intent that saving starts, so later started() calls see only the box's own
        // navigation.
        started()
    }

    /** Confirms the alert shown with an OK button: the home feed's mobile-data prompt and the youth-mode dialog, which background answers may show after it, have none. */
    private fun confirm() {
        // single fails when no shown alert, or more than one, has a visible positive button.
        ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().single { it.isShowing && it.getButton(DialogInterface.BUTTON_POSITIVE)?.isShown == true }
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        pass(100)
    }

    /** Two saved drafts listed (grouped by music) as the profile opens the box; one opens in publish, one shoots again with its music; delete one, then clear all. */
    @Test
    fun draftBoxOpensShootsAgainDeletesAndClears() {
        VideoDevice.setUp()
        app.consent()
        app.launch()
        app.login()
        save("海边日落", editedDraft("beach"))
        // The second draft carries music a1 titled 夏天; the list must show that title, and shooting
        // again must keep the music ID.
        save("街头", editedDraft("street").apply { musicInfo = MusicInfo("夏天", "a1", musicRemotePath = "a1.mp3", musicDuration = 15000) })

        // The drafts are read from the table at this moment and passed as an ArrayList extra, so
        // the box is given exactly these two.
        val box = app.open(Intent(app.app, DraftActivity::class.java).putExtra(ArgumentKey.DRAFTS.value, ArrayList(app.app.selectDraft()))).get() as DraftActivity
        // Comparing each text's activity with box ensures the texts are in the box and not left on
        // an earlier screen.
        await { findText("街头")?.activity == box && findText("海边日落")?.activity == box && findText("夏天") != null }

        click("海边日落")
        val release = started()
        assertEquals(ReleaseVideoActivity::class.java.name, release.component!!.className)
        assertEquals(ArgumentValue.DRAFT.name, release.getStringExtra(ArgumentKey.ACTIVITY_RELEASE_FROM.value))
        // A draft opened for publishing is marked with isDraft "1".
        assertEquals("1", (release.getSerializableExtra(ArgumentKey.DRAFT.value) as DraftInfo).isDraft)

        // Finds the whole list row that holds a given text, so the buttons inside it can be
        // clicked.
        val row = { text: String -> box.recycleView.findContainingViewHolder(findText(text)!!)!!.itemView }
        row("街头").findViewById<View>(R.id.draft_item_anotherText)!!.performClick()
        pass(50)
        val record = started()
        assertEquals(RecordActivity::class.java.name, record.component!!.className)
        // Shooting again hands the recorder the draft with its music ID unchanged.
        assertEquals("a1", (record.getSerializableExtra(ArgumentKey.DRAFT.value) as DraftInfo).musicInfo.musicID)

        // Read before the delete so its cover path can still be checked afterwards.
        val street = app.app.selectDraft().single { it.videoDesc.contains("街头") }
        row("街头").findViewById<View>(R.id.draft_item_delete)!!.performClick()
        confirm()
        // A delete removes the table row and the list row together.
        await { app.app.selectDraft().size == 1 && findText("街头")?.activity != box }
        assertFalse(File(street.coverPath).exists())

        val beach = app.app.selectDraft().single()
        click("清空")
        confirm()
        await { box.isFinishing }
        assertTrue(app.app.selectDraft().isEmpty())
        // Clearing also finishes the box and removes both the cover and the dynamic cover files.
        assertFalse(File(beach.coverPath).exists() || File(beach.dynamicCover).exists())
    }
}
