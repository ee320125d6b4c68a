/*
 * Drives the network layer against the local StubServer under Robolectric. One test covers request
 * signing and the logout that a rejected token triggers. Another covers the net_cache table behind
 * cacheable GETs, and a third covers event reports held back while FSDevice.hasChecked is false.
 * setUp starts the server and checks that Config.baseUrl points at it before AppConfig is
 * initialised. tearDown resets the logged-in user and the consent flag, which are static, so a
 * token or flag set by one test cannot leak into the next.
 */
package com.draralio.net

import android.os.Looper
import com.draralio.common.AppConfig
import com.draralio.common.entity.UserEntity
import com.draralio.common.gsonInstance
import com.draralio.common.udid.FSDevice
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.EventType
import com.draralio.net.cache.cacheDatabase
import com.draralio.net.entity.SearchWordEntity
import com.draralio.net.report.EventURL
import com.draralio.net.rest.CommonRest
import com.draralio.net.rest.ReportRest
import com.draralio.net.rest.UserRest
import com.draralio.stubserver.Fail
import com.draralio.stubserver.StubServer
import com.draralio.stubserver.on
import java.math.BigInteger
import java.security.MessageDigest
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.db.select
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RestTest {

    /**
     * Records what the default EventBus delivers to it while registered; the test registers it
     * only around the getCode call.
     */
    class LogoutListener {
        val events = mutableListOf<EventMessage>()

        @Subscribe
        fun onEvent(message: EventMessage) {
            if (message.messageType == EventType.EXIT_LOGIN) events.add(message)
        }
    }

    @Before
    fun setUp() {
        StubServer.start()
        // Fails at once if the build targets another host, before any request could leave the
        // machine.
        assertEquals(StubServer.baseUrl, Config.baseUrl)
        AppConfig.initConfig(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() {
        AppConfig.userEntity = UserEntity()
        FSDevice.hasChecked = false
    }

    /** Runs the main looper until condition holds (the requests answer on it). */
    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            // check throws IllegalStateException("timed out") after 10 seconds of polling.
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            // The sleep gives the network thread time to finish; idle then runs everything queued
            // on the main looper before the condition is tested again.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun paramsAreSignedAndAStaleTokenForcesLogout() {
        val params = UserRest.instance.createSignParams(mutableMapOf("phone" to "13800000000"))
        // All ten keys must be present: the caller's "phone" plus the nine common fields
        // createSignParams adds.
        assertTrue(params.keys.containsAll(listOf("phone", "yltoken", "timestamp", "udid", "model", "brand", "app", "sid", "ver", "tcid")))
        // Rebuilds the signature input: every param except "sign", sorted by key, joined as
        // key=value with "&", then SignUtil.SALT appended. For example {phone=1, app=x} gives
        // "app=x&phone=1" followed by the salt.
        val signed = params.filterKeys { it != "sign" }.toSortedMap().entries.joinToString("&") { "${it.key}=${it.value}" } + SignUtil.SALT
        // BigInteger(1, …) reads the digest as positive, and toString(16) drops leading zeros, so
        // padStart restores the 32 hex digits a leading-zero hash would lose.
        val md5 = BigInteger(1, MessageDigest.getInstance("MD5").digest(signed.toByteArray())).toString(16).padStart(32, '0')
        assertEquals(md5, params["sign"])

        // With a stale yltoken the server rejects the request, and the app answers by posting
        // EXIT_LOGIN, which the listener waits for.
        AppConfig.userEntity = UserEntity().apply { yltoken = "expired" }
        val listener = LogoutListener()
        EventBus.getDefault().register(listener)
        UserRest.instance.getCode(mutableMapOf("phone" to "13800000000"))
        await { listener.events.isNotEmpty() }
        EventBus.getDefault().unregister(listener)
        // The phone's code is still recorded, so the request reached the server even though the
        // token was stale.
        assertNotNull(StubServer.state.codes["13800000000"])
    }

    @Test
    fun cacheStoresOkBodyAndServesItBack() {
        val database = RuntimeEnvironment.getApplication().cacheDatabase
        // The cache database is shared across tests, so earlier rows are cleared before the first
        // request.
        database.use { execSQL("DELETE FROM net_cache") }
        // Reads column 1 of the row keyed by path plus query ("search/hotest/words?pg=1"), or null
        // when there is no row.
        val stored = { database.use {
            select("net_cache").whereArgs("url={u}", "u" to "search/hotest/words?pg=1").exec { if (moveToFirst()) getString(1) else null }
        } }
        val results = mutableListOf<SearchWordEntity>()
        CommonRest.instance.getData<SearchWordEntity>("search/hotest/words", mapOf("pg" to "1"), { results.add(it) }, cacheAble = true)
        // Waits for both the fresh answer and the stored row, since the row may be written after
        // the callback runs.
        await { results.any { !it.isCache } && stored() != null }
        val words = results.first { !it.isCache }.data.items
        assertEquals(listOf("舞蹈", "小龙虾", "猫"), words)
        assertEquals(words, gsonInstance.fromJson(stored(), SearchWordEntity::class.java).data.items)

        results.clear()
        // The server now refuses, so the cached copy is not overtaken by a fresh answer.
        on("search/hotest/words") { throw Fail("busy") }
        CommonRest.instance.getData<SearchWordEntity>("search/hotest/words", mapOf("pg" to "1"), { results.add(it) }, cacheAble = true)
        // With the server failing, only an entry marked isCache can arrive, and it must carry the
        // words stored by the first call.
        await { results.any { it.isCache } }
        assertEquals(words, results.first { it.isCache }.data.items)
    }

    @Test
    fun eventReportWaitsForPrivacyConsent() {
        FSDevice.hasChecked = false
        ReportRest.instance.report(EventURL.EVENT_SHARE, "videoid" to "v1")
        // Nothing is expected here, so there is nothing to await. The fixed 300 ms wait means a
        // report sent later than that would go unnoticed.
        Thread.sleep(300)
        assertTrue(StubServer.events.none { it.first == EventURL.EVENT_SHARE.value })

        FSDevice.hasChecked = true
        var sent: Boolean? = null
        ReportRest.instance.report(EventURL.EVENT_SHARE, "videoid" to "v1") { sent = it }
        await { sent != null }
        val query = StubServer.events.single { it.first == EventURL.EVENT_SHARE.value }.second
        assertEquals("v1", query["videoid"])
        // Only the length of "m" is checked, not its content.
        assertEquals(32, query["m"]!!.length)
    }
}
