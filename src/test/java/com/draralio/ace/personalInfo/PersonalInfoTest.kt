/*
 * Tests the profile editing screen against user u2 in StubServer's state, reading each saved field
 * back from that state. editProfileWithPresetAvatar chains the avatar picker's screens and hands
 * the resulting intent back to the still-open profile. It then fills every field and listens on
 * EventBus only around the save. The second test empties the stored birthday before login and
 * checks it stays empty after an unrelated save. The third expects one toast per bad field and no
 * change on the server. pickBirthday and the updated flag are the helpers these tests share.
 */
package com.draralio.ace.personalInfo

import android.app.DatePickerDialog
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.pm.ActivityInfo
import android.support.v7.widget.RecyclerView
import android.view.View
import com.draralio.ace.AppRule
import com.draralio.ace.R
import com.draralio.ace.all
import com.draralio.ace.await
import com.draralio.ace.click
import com.draralio.ace.pass
import com.draralio.common.AppConfig
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.EventType
import com.draralio.stubserver.StubServer
import java.io.File
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PersonalInfoTest {
    @get:Rule val app = AppRule()
    /**
     * Set by on() only while this test object is registered on EventBus.
     */
    private var updated = false

    /**
     * The || keeps an earlier true: UPDATE_USER followed by any other message type still leaves
     * updated true.
     */
    @Subscribe fun on(e: EventMessage) { updated = updated || e.messageType == EventType.UPDATE_USER }

    /**
     * Opens the date dialog through the birthday row's parent, pauses so it can show, then sets
     * the date and presses the positive button. month is zero-based, as
     * DatePickerDialog.updateDate takes it, so (2001, 2, 4) is stored as 2001.3.4.
     */
    private fun pickBirthday(screen: PersonalInfoActivity, year: Int, month: Int, day: Int) {
        (screen.birthday.parent as View).performClick()
        pass(100)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(year, month, day) }.getButton(BUTTON_POSITIVE).performClick()
    }

    /** Every field and a preset avatar (category, head, colour, confirm): the saved picture comes back to the open
     *  profile screen, and saving sends user/info/change, reloads the user and posts UPDATE_USER. */
    @Test
    fun editProfileWithPresetAvatar() {
        app.login()
        val profile = app.open(Intent(app.app, PersonalInfoActivity::class.java))
        val screen = profile.get() as PersonalInfoActivity
        screen.headImage.performClick()
        pass(100)
        click("选择系统头像")
        // follow() gives the activity just started. Its only RecyclerView is the category list,
        // and position 1 is tapped.
        app.follow().window.decorView.all().filterIsInstance<RecyclerView>().single()
                .findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        app.follow().findViewById<View>(R.id.avatar_holder_head3)!!.performClick()
        pass(100)
        val customize = app.follow()
        click("确定")
        await { customize.isFinishing }
        // The avatar screen's finish starts an intent carrying AVATAR_PATH. Its singleTask launch
        // mode is what lets it reach the open profile, and newIntent delivers it the same way.
        val back = shadowOf(app.app).nextStartedActivity
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, app.app.packageManager.resolveActivity(back, 0)!!.activityInfo.launchMode)
        profile.newIntent(back)

        screen.nickname.setText("小林2")
        screen.account.setText("xiaolin2024")
        screen.signature.setText("新签名")
        (screen.gender.parent as View).performClick()
        pass(100)
        click("女")
        pickBirthday(screen, 2001, 2, 4)
        // Registered only around the save, so only messages posted while saving can set updated,
        // and unregistered before the asserts.
        EventBus.getDefault().register(this)
        click("保存")
        await { screen.isFinishing }
        EventBus.getDefault().unregister(this)
        val user = StubServer.state.user("u2")!!
        // The 2 in third place is the value stored for the gender option clicked above, and the
        // birthday text comes from the month shift in pickBirthday.
        assertEquals(listOf("小林2", "xiaolin2024", 2, "2001.3.4", "新签名"),
                listOf(user.nickname, user.alias, user.gender, user.birthday, user.signature))
        // The server copy of the avatar must match, byte for byte, the file the avatar screen
        // passed back.
        assertArrayEquals(File(back.getStringExtra("AVATAR_PATH")!!).readBytes(), File(StubServer.state.dir, user.avatar).readBytes())
        assertEquals("小林2", AppConfig.userEntity.nickName)
        assertTrue(updated)
    }

    /** A profile without a birthday shows 未知 and keeps the birthday empty when another field is saved. */
    @Test
    fun unsetBirthdayStaysUnset() {
        // Changed before login and before the screen opens, so the screen loads a profile with no
        // birthday.
        StubServer.state.user("u2")!!.birthday = ""
        app.login()
        val screen = app.open(Intent(app.app, PersonalInfoActivity::class.java)).get() as PersonalInfoActivity
        assertEquals("未知", screen.birthday.text.toString())
        screen.signature.setText("新签名")
        click("保存")
        await { screen.isFinishing }
        assertEquals(listOf("新签名", ""), StubServer.state.user("u2")!!.let { listOf(it.signature, it.birthday) })
    }

    /** Saving refuses an empty nickname, a malformed new alias and a birthday after today, and sends nothing. */
    @Test
    fun saveRefusesBadFields() {
        app.login()
        val screen = app.open(Intent(app.app, PersonalInfoActivity::class.java)).get() as PersonalInfoActivity
        // Each save is refused with its own toast, read right after the click.
        fun refused(toast: String) = click("保存").also { assertEquals(toast, ShadowToast.getTextOfLatestToast()) }
        screen.nickname.setText(" ")
        refused("昵称不能为空")
        screen.nickname.setText("小林")
        screen.account.setText("short")
        refused("高手号不能小于8位且必须含有字母")
        screen.account.setText("xiaolin01")
        // Month 0 is the first month; year 2999 lies after any date the test runs on.
        pickBirthday(screen, 2999, 0, 1)
        refused("生日不能大于当前时间")
        assertFalse(screen.isFinishing)
        // The server still holds the earlier birthday, so none of the three refused saves reached
        // it.
        assertEquals("1998.5.2", StubServer.state.user("u2")!!.birthday)
    }
}
