/*
 * Exercises youth mode by writing its preferences directly (youthMode), moving the clock through
 * the default time zone (clockAt) and starting screens. It then checks the lock dialogs, toasts,
 * PIN screens and the stored switch and password. Each PIN screen is an AdolescentSetActivity
 * reached with follow(), and setting four digits acts without any button. The time zone is
 * process-wide, so restoreZone puts the original back after each test.
 */
package com.draralio.ace

import android.content.Intent
import android.os.Looper
import com.draralio.ace.adolescent.AdolescentIntroductionActivity
import com.draralio.ace.adolescent.AdolescentSetActivity
import com.draralio.ace.adolescent.AdolescentSettingActivity
import com.draralio.ace.main.MainActivity
import com.draralio.ace.setting.SettingActivity
import com.draralio.common.PreferenceKey
import com.draralio.common.get
import com.draralio.common.put
import java.text.SimpleDateFormat
import java.util.SimpleTimeZone
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class YouthModeTest {
    @get:Rule val app = AppRule()
    private val zone = TimeZone.getDefault()
    private val night = "每日22时至次日6时为休息时间，当前无法继续使用，需输入监护人密码才能继续使用"
    private val timeUp = "你今日的使用时长已超过40分钟，需输入监护人密码才能继续使用"

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    /** Moves the local clock (the time zone) to half past the hour; returns today's date as the app keys it. */
    private fun clockAt(hour: Int): String {
        val now = System.currentTimeMillis()
        // The offset moves the local time of day from now % 86_400_000 (UTC) to hour:30. For
        // example, at 10:00 UTC with hour 22: 81 000 000 − 36 000 000 = 45 000 000 ms, so local
        // time reads 22:30. The date is formatted after the zone is set, so it is today in the
        // shifted zone.
        TimeZone.setDefault(SimpleTimeZone(((hour * 3600 + 1800) * 1000L - now % 86_400_000).toInt(), "test"))
        return SimpleDateFormat("yyyy-MM-dd").format(now)
    }

    private fun youthMode(usedMs: Long, today: String) {
        app.consent()
        app.app.put(PreferenceKey.ADOLESCENT_SWITCH, true)
        app.app.put(PreferenceKey.ADOLESCENT_PASSWORD, "1234")
        // ADOLESCENT_DATA is the day ADOLESCENT_TOTAL belongs to; the lock test's third part gives
        // another date and expects the total reset to 0.
        app.app.put(PreferenceKey.ADOLESCENT_DATA, today)
        app.app.put(PreferenceKey.ADOLESCENT_TOTAL, usedMs)
    }

    /** The daily prompt leads to the introduction and the PIN screen: set, a mismatching confirmation, then the match. */
    @Test
    fun dailyPromptSetsPin() {
        app.consent()
        app.launch()
        pass(1_100)
        assertTrue(app.app.get(PreferenceKey.ADOLESCENT_TIME, 0L) > 0)
        click("开启青少年模式")
        assertTrue(app.follow() is AdolescentIntroductionActivity)
        click("开启青少年模式")
        val set = app.follow() as AdolescentSetActivity
        set.editText.setText("1234")
        // Setting four digits moves straight on to a second AdolescentSetActivity for the
        // confirmation.
        val confirm = app.follow() as AdolescentSetActivity
        assertEquals("请再次确认密码", confirm.titleText.text)
        confirm.editText.setText("4321")
        pass(400)
        assertEquals("密码不一致，请重新输入", ShadowToast.getTextOfLatestToast())
        confirm.editText.setText("1234")
        pass(100)
        assertEquals("设置成功", ShadowToast.getTextOfLatestToast())
        assertTrue(app.app.get(PreferenceKey.ADOLESCENT_SWITCH, false))
        assertEquals("1234", app.app.get(PreferenceKey.ADOLESCENT_PASSWORD, ""))
        assertTrue(confirm.isFinishing && set.isFinishing)
        // The introduction screen under both PIN screens finishes too, so success returns past all
        // three.
        assertTrue(app.controllers.map { it.get() }.filterIsInstance<AdolescentIntroductionActivity>().single().isFinishing)
    }

    /** With youth mode on, the main screen locks from 22:00 with the rest-time text (at start, and from the usage timer), and by day once today's 40 minutes are used. */
    @Test
    fun mainScreenLocksAtNightAndAfterFortyMinutes() {
        // 41 minutes used at 22:30: both limits are past, and the night text is the one expected.
        youthMode(41 * 60_000L, clockAt(22))
        app.launch()
        pass(1_100)
        assertNotNull(findText(night))
        click("我知道了")
        assertTrue(app.controllers.last().get().isFinishing)

        youthMode(41 * 60_000L, clockAt(12))
        app.open(Intent(app.app, MainActivity::class.java))
        pass(1_100)
        assertNotNull(findText(timeUp))
        click("我知道了")

        // A stale date: the stored 41 minutes belong to another day, so start resets the total to
        // 0 and no time-up lock appears. The night lock then comes from the usage timer once the
        // clock reads 22:30 and a minute passes.
        youthMode(41 * 60_000L, "2000-01-01")
        app.restart()
        app.open(Intent(app.app, MainActivity::class.java))
        pass(1_100)
        assertEquals(0L, app.app.get(PreferenceKey.ADOLESCENT_TOTAL, -1L))
        assertNull(findText(timeUp))
        clockAt(22)
        shadowOf(Looper.getMainLooper()).idleFor(60, TimeUnit.SECONDS)
        assertNotNull(findText(night))
    }

    /** The usage timer (LifeCircleCallback) adds the time used and locks past 40 minutes; the PIN screen switches the mode off. */
    @Test
    fun usageTimerLocksAndPinSwitchesOff() {
        // One millisecond under the 40-minute limit, so start shows no lock and a minute of the
        // timer is enough to pass it.
        youthMode(40 * 60_000L - 1, clockAt(12))
        app.restart()
        app.launch()
        pass(1_100)
        assertNull(findText(timeUp))
        shadowOf(Looper.getMainLooper()).idleFor(60, TimeUnit.SECONDS)
        assertTrue(app.app.get(PreferenceKey.ADOLESCENT_TOTAL, 0L) > 40 * 60_000L)
        assertNotNull(findText(timeUp))

        click("输入密码")
        val pin = app.follow() as AdolescentSetActivity
        pin.editText.setText("0000")
        pass(400)
        assertEquals("密码错误，请重新输入", ShadowToast.getTextOfLatestToast())
        pin.editText.setText("1234")
        pass(100)
        assertFalse(app.app.get(PreferenceKey.ADOLESCENT_SWITCH, true))
        assertNull(findText(timeUp))
    }

    /** Settings → 青少年模式 with the mode on → PIN → its settings: 修改密码 checks the old PIN and sets a new one; 关闭青少年模式 after the PIN turns the mode off. */
    @Test
    fun settingsChangePinThenTurnOff() {
        youthMode(0, clockAt(12))
        app.open(Intent(app.app, SettingActivity::class.java))
        // Each call takes the PIN screen just started, types into it and waits 400 ms.
        fun pin(typed: String) = (app.follow() as AdolescentSetActivity).also { it.editText.setText(typed); pass(400) }
        click("青少年模式")
        pin("1234")
        val setting = app.follow() as AdolescentSettingActivity
        click("修改密码")
        // The first screen of 修改密码 asks for the current PIN; the two 5678 entries then set and
        // confirm the new one.
        assertEquals("输入密码", pin("1234").titleText.text)
        pin("5678")
        pin("5678")
        assertEquals("5678", app.app.get(PreferenceKey.ADOLESCENT_PASSWORD, ""))
        assertTrue(setting.isFinishing && app.app.get(PreferenceKey.ADOLESCENT_SWITCH, false))

        click("青少年模式")
        pin("5678")
        app.follow()
        click("关闭青少年模式")
        // 1234 is now the old PIN, so the mode must stay on after it.
        val off = pin("1234")
        assertTrue(app.app.get(PreferenceKey.ADOLESCENT_SWITCH, false))
        off.editText.setText("5678")
        pass(400)
        assertFalse(app.app.get(PreferenceKey.ADOLESCENT_SWITCH, true))
    }
}
