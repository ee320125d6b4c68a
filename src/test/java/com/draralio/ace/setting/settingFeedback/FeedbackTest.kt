/*
 * A Robolectric test for the feedback form, opened directly: an empty submit is refused and leaves
 * the server inbox untouched, while a filled one sends a question entry and closes the form.
 */
package com.draralio.ace.setting.settingFeedback

import android.content.Intent
import com.draralio.ace.AppRule
import com.draralio.ace.await
import com.draralio.ace.click
import com.draralio.stubserver.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FeedbackTest {
    @get:Rule val app = AppRule()

    /** The form (the phone login's fallback, started directly): refused while empty, then feedback/question and closed. */
    @Test
    fun sendFeedback() {
        app.login()
        val form = app.open(Intent(app.app, FeedbackActivity::class.java)).get() as FeedbackActivity
        click("提交")
        assertEquals("您还没有写内容", ShadowToast.getTextOfLatestToast())
        // The refusal happens before anything reaches the server.
        assertTrue(StubServer.state.inbox.isEmpty())
        form.contentEdit.setText("视频加载慢")
        form.numberEdit.setText("13800000002")
        click("提交")
        await { form.isFinishing }
        // Map equality, so the entry must hold exactly these four keys, including the logged-in
        // user's id.
        assertEquals(mapOf("kind" to "question", "user_id" to "u2", "content" to "视频加载慢", "contact" to "13800000002"),
                StubServer.state.inbox.single())
    }
}
