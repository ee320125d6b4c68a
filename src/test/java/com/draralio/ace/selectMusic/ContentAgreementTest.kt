package com.draralio.ace.selectMusic

import android.content.Intent
import com.draralio.ace.AppRule
import com.draralio.ace.R
import com.draralio.ace.await
import com.draralio.ace.findText
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContentAgreementTest {
    @get:Rule val app = AppRule()

    /** Only an unused action starts it, so it is started directly. */
    @Test
    fun showsTheAgreementAndTheTitleBackCloses() {
        val a = app.open(Intent(app.app, ContentAgreementActivity::class.java)).get()
        assertNotNull(findText(a.getString(R.string.content_agreement)))
        assertNotNull(findText(a.getString(R.string.content_agreement_content)))
        a.findViewById<android.view.View>(R.id.title_view_leftImage)!!.performClick()
        await { a.isFinishing }
    }
}
