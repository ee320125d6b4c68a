/*
 * Robolectric tests for account removal and password change. Each test logs in through AppRule,
 * drives the screens by clicks and then checks both the local AppConfig and the server's user
 * record in StubServer.state.
 */
package com.draralio.ace.setting

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.widget.EditText
import com.draralio.ace.AppRule
import com.draralio.ace.R
import com.draralio.ace.all
import com.draralio.ace.await
import com.draralio.ace.click
import com.draralio.ace.main.MainActivity
import com.draralio.ace.pass
import com.draralio.ace.setting.accountManager.AccountManagerActivity
import com.draralio.common.AppConfig
import com.draralio.stubserver.StubServer
import com.draralio.stubserver.encPasswd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @get:Rule val app = AppRule()

    /** Settings → remove account → confirm: user/del removes the account, the app forgets it and opens main. */
    @Test
    fun removeAccount() {
        val user = app.login()
        app.open(Intent(app.app, SettingActivity::class.java))
        click("注销帐号")
        // follow() gives the screen the last click started; its next button raises the
        // confirmation dialog, and the dialog's positive button is pressed next.
        app.follow().findViewById<android.view.View>(R.id.btn_next)!!.performClick()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Removal finishes asynchronously, so the test waits for the stored user id to be emptied
        // before checking the server and login state.
        await { AppConfig.userEntity.userID.isEmpty() }
        assertNull(StubServer.state.user(user.userID))
        assertFalse(AppConfig.isLogin)
        // After removal the app starts MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(app.app).nextStartedActivity.component!!.className)
    }

    /** Account manager (started directly: its settings row is hidden) → change password: 6-20 characters, the old one
     *  checked by the server, both sent AES-encrypted and base64-encoded. */
    @Test
    fun changePassword() {
        app.login()
        app.open(Intent(app.app, AccountManagerActivity::class.java)).get().findViewById<android.view.View>(R.id.account_change_password)!!.performClick()
        pass(100)
        val screen = app.follow()
        // Destructures the first two EditTexts in view-tree order as old and new; it throws if the
        // screen has fewer than two.
        val (old, new) = screen.window.decorView.all().filterIsInstance<EditText>().toList()
        val change = screen.findViewById<android.view.View>(R.id.title_view_rightText)!!
        // Five characters, below the 6-character minimum, so the length rule's toast is expected.
        old.setText("abc12")
        new.setText("newpass99")
        change.performClick()
        pass(100)
        assertEquals("原密码必须是6-20位的数字或字母", ShadowToast.getTextOfLatestToast())
        // Nine characters pass the length rule but do not match the server's password, so the
        // wrong-password toast follows.
        old.setText("abc123456")
        change.performClick()
        await { ShadowToast.getTextOfLatestToast() == "原密码错误" }
        // The user's current password, so the change succeeds and the screen finishes.
        old.setText("abc12345")
        change.performClick()
        await { screen.isFinishing }
        assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast())
        // The server's stored value must equal encPasswd of the new password.
        assertEquals(encPasswd("newpass99"), StubServer.state.user("u2")!!.passwd)
    }
}
