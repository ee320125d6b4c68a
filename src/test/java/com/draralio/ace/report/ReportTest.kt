/*
 * Tests the report screen for a video and for a user, reading what was sent from StubServer's
 * inbox. report() builds the launch intent with the report kind and the target id. tap() clicks a
 * view by id and then pauses 20 so its handler can run. The first test checks that an empty report
 * only shows a toast, and that ticked reasons arrive joined by commas. The second checks that the
 * free-text screen sends the reasons ticked on the first screen together with its text.
 */
package com.draralio.ace.report

import android.app.Activity
import android.view.View
import com.draralio.ace.AppRule
import com.draralio.ace.R
import com.draralio.ace.await
import com.draralio.ace.pass
import com.draralio.ace.report.other.OtherReportActivity
import com.draralio.ace.utils.ArgumentKey
import com.draralio.ace.utils.ArgumentValue
import com.draralio.stubserver.StubServer
import org.jetbrains.anko.internals.AnkoInternals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Job 4: reporting a video (as the player opens the screen) or a user (as a profile does). */
@RunWith(RobolectricTestRunner::class)
class ReportTest {
    @get:Rule val app = AppRule()

    private fun report(kind: ArgumentValue, id: String) = app.open(AnkoInternals.createIntent(app.app, ReportActivity::class.java,
            arrayOf(ArgumentKey.REPORT.value to kind, ArgumentKey.REPORT_ID.value to id))).get()
    private fun Activity.tap(id: Int) = findViewById<View>(id)!!.performClick().also { pass(20) }

    @Test
    fun tickedReasonsAreSentNothingTickedIsRefused() {
        app.consent()
        app.login()
        val screen = report(ArgumentValue.REPORT_VIDEO, "v2")
        screen.tap(R.id.report_complete)
        assertEquals("举报的内容不能为空", ShadowToast.getTextOfLatestToast())
        screen.tap(R.id.report_vulgar)
        screen.tap(R.id.report_copy)
        screen.tap(R.id.report_complete)
        await { screen.isFinishing }
        // tips joins the ticked reasons with commas in the order they were ticked. type is 1 here
        // for a video and 0 in the next test for a user.
        assertEquals(mapOf("kind" to "report", "user_id" to "u2", "object_id" to "v2", "tips" to "低俗,抄袭", "other" to "", "type" to "1"),
                StubServer.state.inbox.single())
    }

    /** "其他问题" goes on to the free-text screen, which sends the reasons ticked before it with the text. */
    @Test
    fun freeTextCarriesTheTickedReasons() {
        app.consent()
        app.login()
        val screen = report(ArgumentValue.REPORT_USER, "u3")
        screen.tap(R.id.report_vulgar)
        screen.tap(R.id.report_other)
        // Tapping the other-reason option finishes this screen at once and starts
        // OtherReportActivity, which follow() picks up.
        assertTrue(screen.isFinishing)
        val other = app.follow() as OtherReportActivity
        other.editText.setText("头像不雅")
        other.tap(R.id.report_other_complete)
        // Waits on the inbox rather than on finishing, because the send is asynchronous; single()
        // then requires exactly one report.
        await { StubServer.state.inbox.isNotEmpty() }
        assertEquals(mapOf("kind" to "report", "user_id" to "u2", "object_id" to "u3", "tips" to "低俗", "other" to "头像不雅", "type" to "0"),
                StubServer.state.inbox.single())
    }
}
