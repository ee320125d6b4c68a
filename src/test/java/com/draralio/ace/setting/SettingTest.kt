/*
 * Robolectric tests for the rows of the settings screen: cache clearing, logout, web and list
 * pages, the login-gated personal-info lists and youth mode. The test class subscribes to the
 * default EventBus around each test and collects the message types it sees. Helpers open the
 * settings screen, click a row by its label and pop the next started intent.
 */
package com.draralio.ace.setting

import android.content.Intent
import android.view.View
import com.draralio.ace.AppRule
import com.draralio.ace.adolescent.AdolescentSetActivity
import com.draralio.ace.adolescent.AdolescentSettingActivity
import com.draralio.ace.await
import com.draralio.ace.buildVideo.AudioInfo
import com.draralio.ace.buildVideo.MusicInfo
import com.draralio.ace.click
import com.draralio.ace.findText
import com.draralio.ace.main.MainActivity
import com.draralio.ace.main.mine.follow.FollowListActivity
import com.draralio.ace.pass
import com.draralio.ace.setting.personalInfo.PersonalInfoDetailActivity
import com.draralio.ace.setting.personalInfo.PersonalInfoListActivity
import com.draralio.common.AppConfig
import com.draralio.common.PreferenceKey
import com.draralio.common.get
import com.draralio.common.gsonInstance
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.EventType
import com.draralio.common.utils.musicPath
import com.draralio.dblib.dao.insertOrUpdateDraft
import com.draralio.dblib.entity.DraftEntity
import com.draralio.net.PathNet
import com.draralio.net.cache.cacheDatabase
import com.draralio.net.cache.insertOrUpdate
import android.database.DatabaseUtils
import java.io.File
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingTest {
    @get:Rule val app = AppRule()
    /**
     * Filled by on() between listen() and stop(); tests assert that a type is present, not how
     * often it occurs or in what order.
     */
    private val events = mutableListOf<EventType>()

    @Subscribe fun on(e: EventMessage) { events += e.messageType }
    @Before fun listen() = EventBus.getDefault().register(this)
    @After fun stop() = EventBus.getDefault().unregister(this)

    private fun settings() = app.open(Intent(app.app, SettingActivity::class.java)).get() as SettingActivity
    /**
     * Clicks the label's parent view, the row container, then lets 100 pass before the caller
     * checks results.
     */
    private fun row(text: String) = (findText(text)!!.parent as View).performClick().also { pass(100) }
    /**
     * Returns null when nothing was started, as personalInfoListIsLoginGated relies on.
     */
    private fun started() = shadowOf(app.app).nextStartedActivity
    /**
     * Counts the net_cache rows; use closes the database afterwards.
     */
    private fun cacheRows() = app.app.cacheDatabase.use { DatabaseUtils.queryNumEntries(this, "net_cache") }

    /** The cache size counts only files no draft uses; clearing deletes those and empties the net_cache table. */
    @Test
    fun clearCacheKeepsWhatDraftsUse() {
        app.login()
        // 3 shl 20 is 3,145,728 bytes (3 MiB); this file is referenced by a draft, so it must
        // survive clearing.
        val kept = File(musicPath, "kept.mp3").apply { writeBytes(ByteArray(3 shl 20)) }
        // 3 shl 19 is 1,572,864 bytes (1.5 MiB); no draft uses it, so it is counted and deleted.
        val spare = File(musicPath, "spare.mp3").apply { writeBytes(ByteArray(3 shl 19)) }
        app.app.insertOrUpdateDraft(DraftEntity(musicInfo = gsonInstance.toJson(MusicInfo(musicPath = kept.path)),
                audioInfo = gsonInstance.toJson(AudioInfo())))
        // Adds a net cache row so that clearing has something to empty; the insert lands
        // asynchronously, hence the wait.
        insertOrUpdate("user/info/v1?user_id=u2", "{}")
        await { cacheRows() > 0 }
        val screen = settings()
        // With only the spare file counted, 1.5 MiB is shown as 1M.
        await { screen.cacheText.text == "1M" }
        row("清除缓存")
        // After clearing, both the table and the shown size must be zero.
        await { cacheRows() == 0L && screen.cacheText.text == "0M" }
        assertTrue(kept.exists())
        assertFalse(spare.exists())
    }

    /** Log out: the user is cleared (the stored one too), EXIT_LOGIN goes out and the main screen opens. */
    @Test
    fun logoutClearsTheUser() {
        app.login()
        settings()
        click("退出登录")
        assertFalse(AppConfig.isLogin)
        // Logout leaves an empty user id, not null.
        assertEquals("", AppConfig.userEntity.userID)
        assertTrue(EventType.EXIT_LOGIN in events)
        assertEquals(MainActivity::class.java.name, started().component!!.className)
    }

    /** Privacy and SDK list in the web page, the blacklist, and the user agreement read from the assets. */
    @Test
    fun rowsOpenTheirPages() {
        app.login()
        settings()
        row("隐私政策")
        // The privacy row starts a web screen with the page address in the URL extra; the SDK row
        // does the same with its own page.
        assertEquals("https://static.appsite.example/privacy/privacygs.html", started().getStringExtra("URL"))
        row("第三方SDK清单")
        assertEquals("https://static.appsite.example/privacy/privacygssdk.html", started().getStringExtra("URL"))
        row("黑名单")
        // The blacklist row reuses FollowListActivity, told which list to show by PATH_NET set to
        // BLACK_LIST.
        assertEquals(FollowListActivity::class.java.name, started().apply { assertEquals(PathNet.BLACK_LIST, getSerializableExtra("PATH_NET")) }.component!!.className)
        row("用户协议")
        app.follow()
        // The whole assets file must appear as one text on the agreement screen.
        val agreement = app.app.assets.open("disclaimer.txt").reader().readText()
        await { findText(agreement) != null }
    }

    /** The personal-info lists need a login (JUMP_LOGIN otherwise); logged in, the list opens a detail. */
    @Test
    fun personalInfoListIsLoginGated() {
        settings()
        row("个人信息收集清单")
        // Not logged in, the row only posts JUMP_LOGIN and starts nothing.
        assertTrue(EventType.JUMP_LOGIN in events)
        assertNull(started())
        app.login()
        row("个人信息收集清单")
        // Robolectric does not launch started activities, so the intent is opened by hand.
        assertTrue(app.open(started()).get() is PersonalInfoListActivity)
        (findText("设备属性信息")!!.parent as View).performClick()
        // The detail screen receives the tapped row's label as its info type.
        assertEquals("设备属性信息", started().getStringExtra(PersonalInfoDetailActivity.EXTRA_INFO_TYPE))
    }

    /** Youth mode: the row sets a PIN (typed twice) and turns the mode on; then it asks the PIN before its settings screen. */
    @Test
    fun youthModeRowSetsThenChecksThePin() {
        settings()
        // The PIN is entered on two successive AdolescentSetActivity screens; typing the second,
        // matching entry switches the mode on.
        row("青少年模式")
        (app.follow() as AdolescentSetActivity).editText.setText("2580")
        (app.follow() as AdolescentSetActivity).editText.setText("2580")
        assertTrue(app.app.get(PreferenceKey.ADOLESCENT_SWITCH, false))
        row("青少年模式")
        val check = app.follow() as AdolescentSetActivity
        // A wrong PIN shows the error toast after 400 passes.
        check.editText.setText("1111")
        pass(400)
        assertEquals("密码错误，清重新输入", ShadowToast.getTextOfLatestToast())
        check.editText.setText("2580")
        // The right PIN starts an implicit intent by action; resolving it shows that the manifest
        // maps the action to AdolescentSettingActivity.
        val action = started()
        assertEquals("com.draralio.ace.adolescent.adolescentSettingActivity.action", action.action)
        assertEquals(AdolescentSettingActivity::class.java.name, app.app.packageManager.resolveActivity(action, 0)!!.activityInfo.name)
    }
}
