package com.draralio.ace

import android.os.Looper
import com.draralio.ace.buildVideo.record.RecordModel
import com.draralio.ace.main.MainActivity
import com.draralio.ace.main.MainFragment
import com.draralio.common.udid.FSDevice
import android.view.View
import com.draralio.common.PreferenceKey
import com.draralio.common.get
import com.draralio.stubserver.StubServer
import java.util.concurrent.TimeUnit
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

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val app = AppRule()

    private fun reports(path: String) = StubServer.events.filter { it.first == path }.map { it.second }

    /** First start, no consent yet: no SDK setup, no reports; the splash stores config/init and opens the main screen. */
    @Test
    fun firstStartStoresConfigAndOpensMain() {
        assertTrue(app.launch() is MainActivity)
        await { app.app.get(PreferenceKey.SPLASH_IMG, "") == StubServer.baseUrl + "files/splash.png" }
        assertEquals(30_000, RecordModel.videoMaxTime)
        assertEquals(6_000, RecordModel.videoCanPushTime)
        assertNull(app.app.lifeCircleCallback)
        pass(11_000)
        assertTrue(StubServer.events.isEmpty())
    }

    /** A start with consent stored: the SDKs are set up and the activity counters drive system/active and heartbeats. */
    @Test
    fun consentedStartReportsActiveTimeAndHeartbeats() {
        app.consent()
        app.restart()
        assertNotNull(app.app.lifeCircleCallback)
        app.launch()
        await { reports("system/active").isNotEmpty() }
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS)
        await { reports("event/heartbeat").isNotEmpty() }
        app.controllers.forEach { it.close() }
        await { reports("system/active").size == 2 }
        assertEquals(listOf("1", "0"), reports("system/active").map { it["action"] })
        assertEquals("0", reports("system/active")[0]["seconds"])
        assertEquals("1", reports("event/heartbeat").first()["beatid"])
    }

    /** The consent dialog on the main screen: declining keeps the app a guest without reports, and a guest's login
     *  attempt brings it back; accepting stores the flag, so reports (heartbeats) go out. */
    @Test
    fun privacyDialogDeclineThenAccept() {
        val main = app.launch() as MainActivity
        click("不同意")
        assertNull(findText("同意"))
        val tabs = main.supportFragmentManager.fragments.filterIsInstance<MainFragment>().single()
        (tabs.mineContainer.parent as View).performClick()
        pass(100)
        assertNotNull(findText("温馨提示"))
        assertNull(shadowOf(app.app).nextStartedActivity)
        pass(11_000)
        assertTrue(StubServer.events.isEmpty())
        assertFalse(app.app.get(PreferenceKey.USER_PRIVACY, false))

        click("同意")
        assertNull(findText("温馨提示"))
        assertTrue(app.app.get(PreferenceKey.USER_PRIVACY, false))
        assertTrue(FSDevice.hasChecked)
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS)
        await { reports("event/heartbeat").isNotEmpty() }
    }
}
