/*
 * Tests the in-app web screen: how it is started, which URL it loads, the JavaScript interface it
 * registers as jsbridge, and the WebViewClient and WebChromeClient it installs. The WebView is
 * found by walking the decor view. Robolectric's shadow exposes the last loaded URL, the
 * registered interface and both clients, so the tests call them directly instead of running page
 * scripts. Bridge calls are made on a separate thread and joined.
 */
package com.draralio.ace.common

import android.content.Intent
import android.net.Uri
import android.webkit.JsResult
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.draralio.ace.AppRule
import com.draralio.ace.all
import com.draralio.ace.click
import com.draralio.ace.findText
import com.draralio.ace.pass
import com.draralio.common.udid.FSUdid
import com.draralio.stubserver.StubServer
import kotlin.concurrent.thread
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
class WebActivityTest {
    @get:Rule val app = AppRule()

    /** Opened by its implicit action (as a push link opens it): loads the URL under its title, and the jsbridge answers
     *  calls made on another thread (as the WebView makes them): UDID, open a video, share, clear cache, close. */
    @Test
    fun pageAndBridge() {
        val url = StubServer.baseUrl + "share/video/v1"
        // The URL and TITLE extras are what the screen loads and shows; the action string is the
        // only way the component is named.
        val intent = Intent("com.draralio.ace.common.WebActivity").putExtra("URL", url).putExtra("TITLE", "活动")
        // resolveActivity asks the package manager which activity declares this action, and that
        // component is then set on the intent.
        val web = app.open(intent.setComponent(intent.resolveActivity(app.app.packageManager))).get() as WebActivity
        // single fails unless the layout holds exactly one WebView.
        val view = web.window.decorView.all().filterIsInstance<WebView>().single()
        assertEquals(url, shadowOf(view).lastLoadedUrl)
        assertNotNull(findText("活动"))
        val bridge = shadowOf(view).getJavascriptInterface("jsbridge") as WebActivity.JsBridge
        // Runs a bridge call on a fresh thread and joins it, then passes 100 ms so anything it
        // posted to the main looper has run before the checks.
        fun js(call: () -> Unit) = thread { call() }.join().also { pass(100) }

        var udid = ""
        js { udid = bridge.getUDID() }
        // The bridge returns the same device ID the FSUdid singleton holds.
        assertEquals(FSUdid.getInstance().get(), udid)
        js { bridge.invoke("""{"type":"video","id":"v1"}""") }
        // Opening a video starts an activity whose VIDEO_ID extra is the ID from the JSON.
        assertEquals("v1", shadowOf(app.app).nextStartedActivity.getStringExtra("VIDEO_ID"))
        js { bridge.wxshareshow("""{"title":"活动","descrip":"d","link":"$url","img_url":""}""") }
        assertTrue(web.shareDialog.isShowing)
        js { bridge.clearCache() }
        // After the cache is cleared, JavaScript is disabled in the WebView's settings.
        assertFalse(view.settings.javaScriptEnabled)
        js { bridge.closePage() }
        assertTrue(web.isFinishing)
    }

    /** Phone links open the dialer; an alert answers its page once dismissed; location waits for the user; pages off the start host get no bridge. */
    @Test
    fun linksAlertsLocationAndOtherSites() {
        val intent = Intent(app.app, WebActivity::class.java).putExtra("URL", StubServer.baseUrl + "share/video/v1")
        val web = app.open(intent).get() as WebActivity
        val view = web.window.decorView.all().filterIsInstance<WebView>().single()
        val client = shadowOf(view).webViewClient
        // A hand-built main-frame request with a user gesture, pointing at a tel: URI.
        val tel = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("tel:10086")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // A true result means the client handles the link and the WebView does not load it; the
        // started intent carries the same URI as its data.
        assertTrue(client.shouldOverrideUrlLoading(view, tel))
        assertEquals(Uri.parse("tel:10086"), shadowOf(app.app).nextStartedActivity.data)

        var answered = false
        // The receiver runs when the alert is answered and records whether it was confirmed.
        val alert = JsResult { answered = it.result }
        shadowOf(view).webChromeClient!!.onJsAlert(view, "", "hi", alert)
        click("OK")
        assertTrue(answered)

        var granted: Boolean? = null
        // The callback is not called until the prompt is answered, so granted stays null before
        // the click.
        shadowOf(view).webChromeClient!!.onGeolocationPermissionsShowPrompt("https://other.example") { _, allow, _ -> granted = allow }
        assertNull(granted)
        click("允许")
        assertEquals(true, granted)

        // A page starting on another host switches the bridge off: the UDID comes back empty and
        // an open-video call starts nothing.
        client.onPageStarted(view, "https://other.example/page", null)
        val bridge = shadowOf(view).getJavascriptInterface("jsbridge") as WebActivity.JsBridge
        var udid: String? = null
        thread { udid = bridge.getUDID() }.join()
        assertEquals("", udid)
        thread { bridge.invoke("""{"type":"video","id":"v1"}""") }.join()
        pass(100)
        // nextStartedActivity is null when no activity has been started since the last read.
        assertNull(shadowOf(app.app).nextStartedActivity)
    }
}
