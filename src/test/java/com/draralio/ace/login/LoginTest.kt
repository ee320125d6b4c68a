/*
 * Tests logging in: the third-party path opened from the main screen's Mine tab, and the
 * phone-number form placed into the login screen by hand. The third-party sign-in takes its
 * identity from the system properties ace.signin.userid and ace.signin.token. The test sets them
 * only for the step that must succeed, and the @After method clears them so later tests do not
 * start signed in. Success is checked on the stub server through the user it stores, the token
 * mapped to that user, and the login event it records.
 */
package com.draralio.ace.login

import android.content.Intent
import android.view.View
import android.widget.ToggleButton
import com.draralio.ace.AppRule
import com.draralio.ace.R
import com.draralio.ace.all
import com.draralio.ace.await
import com.draralio.ace.click
import com.draralio.ace.findText
import com.draralio.ace.login.inputPhone.InputPhoneFragment
import com.draralio.ace.main.MainActivity
import com.draralio.ace.main.MainFragment
import com.draralio.ace.pass
import com.draralio.common.AppConfig
import com.draralio.stubserver.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule val app = AppRule()

    @After
    fun noSignIn() = listOf("ace.signin.userid", "ace.signin.token").forEach { System.clearProperty(it) }

    /**
     * The Mine tab's gate opens the login screen: refused until the agreement is ticked, an error while the sign-in
     * has no identity, then the third-party login stores the server's user and the main screen goes on logged in.
     */
    @Test
    fun wechatLoginFromTheMineTab() {
        val main = app.launch() as MainActivity
        click("同意")
        val mine = main.supportFragmentManager.fragments.filterIsInstance<MainFragment>().single().mineContainer.parent as View
        mine.performClick()
        pass(100)
        val login = app.follow() as LoginActivity
        val wechat = login.findViewById<View>(R.id.layout_login)!!
        wechat.performClick()
        pass(100)
        // Until the agreement is ticked, the login is refused with this toast.
        assertEquals("请先阅读并同意高手用户协议及高手隐私政策", ShadowToast.getTextOfLatestToast())

        // The agreement tick is the only ToggleButton on the screen; single fails otherwise.
        login.window.decorView.all().filterIsInstance<ToggleButton>().single().performClick()
        wechat.performClick()
        pass(100)
        // With the agreement ticked but neither property set, the sign-in fails with this message.
        assertEquals("No sign-in identity is set for this run", ShadowToast.getTextOfLatestToast())

        System.setProperty("ace.signin.userid", "wx-7")
        System.setProperty("ace.signin.token", "wx-token")
        // The main pager cannot scroll left before the login and can after it.
        assertFalse(main.viewPager.canScrollLeft)
        wechat.performClick()
        await { login.isFinishing }
        // The stored user is found by the prefixed identity in its third field, and the token the
        // app saved must map to that user's ID.
        val user = StubServer.state.users.single { "weixin:wx-7" in it.third }
        assertEquals(user.id, StubServer.state.tokens[AppConfig.userEntity.yltoken])
        await { StubServer.events.any { it.first == "event/ugcevent" && it.second["event"] == "login" } }
        assertTrue(main.viewPager.canScrollLeft)
        mine.performClick()
        await { findText(user.nickname) != null }
    }

    /** The phone form (built; the app shows it nowhere, so here in the login screen): number and code rules, then login. */
    @Test
    fun phoneLogin() {
        app.consent()
        val login = app.open(Intent(app.app, LoginActivity::class.java)).get() as LoginActivity
        val form = InputPhoneFragment()
        login.supportFragmentManager.beginTransaction().replace(R.id.container, form).commitNow()
        // The agreement is ticked directly, so only the number and code rules are under test.
        form.toggleButton.isChecked = true
        form.editPhone.setText("1380000000")
        pass(100)
        // Ten digits leave the code button disabled; the eleven-digit number below enables it.
        assertFalse(form.obtainCode.isEnabled)
        form.editPhone.setText("13800000003")
        pass(100)
        form.obtainCode.performClick()
        // A countdown label ending in s shows that the code was requested.
        await { form.obtainCode.text.endsWith("s") }
        assertFalse(form.nextImage.isEnabled)
        // The code comes from what the stub server stored for this number, so no fixed code is
        // assumed.
        form.editCode.setText(StubServer.state.codes["13800000003"])
        pass(100)
        assertTrue(form.nextImage.isEnabled)
        form.nextImage.performClick()
        await { login.isFinishing }
        // This number belongs to user u3 on the stub server.
        assertEquals("u3", AppConfig.userEntity.userID)
    }
}
