/*
 * Shows the web page named by the intent's URL in a WebView under a title bar, and offers page
 * scripts a "jsbridge" object whose methods act only while the current page's host equals the host
 * the activity started with. initData reads the extras, records that host in both startHost and
 * pageHost, installs the clients and bridge through initSetting, and only then loads the URL.
 * FSWebViewClient updates pageHost at each page start and hides the loading view when a page
 * finishes. NWebChromeClient turns geolocation prompts and script alerts into dialogs. Back steps
 * through WebView history before leaving, and the lifecycle calls are forwarded to the WebView
 * until it is destroyed.
 */
package com.draralio.ace.common

import android.app.ActivityManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.text.TextUtils
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout
import android.widget.Toast
import com.lib.sharelib.ShareUtil
import com.draralio.ace.R
import com.draralio.ace.base.BaseActivity
import com.draralio.ace.entity.JsEntity
import com.draralio.ace.entity.ShareShowEntity
import com.draralio.ace.main.MainActivity
import com.draralio.ace.main.home.video.ShareDialog
import com.draralio.ace.utils.ArgumentKey
import com.draralio.ace.videoList.VideoListActivity
import com.draralio.ace.widget.TitleView
import com.draralio.common.gsonInstance
import com.draralio.common.udid.FSUdid
import org.jetbrains.anko.alert
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.setBackgroundColorResource
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.webView
import org.jetbrains.anko.wrapContent

class WebActivity : BaseActivity() {

    private lateinit var titleView: TitleView

    private lateinit var webView: WebView

    /**
     * Built on first use, which happens inside wxshareshow's runOnUiThread block, so the dialog is
     * always created on the main thread.
     */
    val shareDialog: ShareDialog by lazy { ShareDialog(this) }

    /** The host of the page the activity was opened with; only pages on it may use the jsbridge. */
    private var startHost: String? = null

    /** The host of the page now showing, set on the UI thread and read on the JavaBridge thread. */
    @Volatile private var pageHost: String? = null

    private val fromStartHost get() = pageHost == startHost

    override fun createView() {
        verticalLayout {
            // The title bar reacts only to its left image, and it goes through onBackPressed so
            // web history is walked first.
            titleView = ankoView({ TitleView(it) }, 0) {
                this.setBackgroundColorResource(R.color.colorAccent)
                this.click = {
                    if (it.id == R.id.title_view_leftImage) {
                        this@WebActivity.onBackPressed()
                    }
                }
                this.topPadding =  context.dip(resources.getDimension(R.dimen.titleViewTopMargin)) + context.dip(12)
            }.lparams(matchParent, wrapContent)
            webView = webView().lparams(matchParent, matchParent)
        }
    }

    override fun initData() {
        // Absent extras become "" so the single isNotEmpty check below covers both missing and
        // empty values.
        val url = intent.getStringExtra(ArgumentKey.URL.value) ?: ""
        val title = intent.getStringExtra(ArgumentKey.TITLE.value) ?: ""
        titleView.titleText.text = title
        val view = titleView.imageLeft
        // Resizes the back image to a 35dp square with 8dp padding and a 15dp left margin;
        // reassigning layoutParams makes the view apply the changes.
        view.setPadding(view.context.dip(8), view.context.dip(8), view.context.dip(8), view.context.dip(8))
        val lp = view.layoutParams as RelativeLayout.LayoutParams
        lp.leftMargin = view.context.dip(15)
        lp.width = view.context.dip(35)
        lp.height = view.context.dip(35)

        view.layoutParams = lp
        if (url.isNotEmpty()) {
            startHost = Uri.parse(url).host
            // Seeded here so bridge calls made before the first onPageStarted already pass the
            // host check.
            pageHost = startHost
            // Clients and the bridge must be installed before loadUrl, or the first page would
            // load without them.
            initSetting()
            this.webView.loadUrl(url)
            // Hidden again by onPageFinished in FSWebViewClient.
            showLoading()
        } else {
            // Nothing is loaded; the activity stays open with an empty WebView.
            Toast.makeText(this, "无效链接", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 支持跳转App，支持拨打电话，支持与JS交互
     */
    private fun initSetting() {
        webView.webChromeClient = NWebChromeClient()
        webView.webViewClient = FSWebViewClient()
        webView.setDownloadListener { url, _, _, _, _ ->
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
        // Every bridge method checks fromStartHost itself, so pages reached from other hosts can
        // still see the object but get no effect.
        webView.addJavascriptInterface(JsBridge(), "jsbridge")

        val webSettings: WebSettings = webView.settings
        webSettings.setSupportZoom(true)
        webSettings.javaScriptEnabled = true
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.setGeolocationEnabled(true)
        webSettings.setSupportZoom(true)
        webSettings.useWideViewPort = true
        webSettings.allowFileAccess = true
        webSettings.blockNetworkImage = false
        webSettings.domStorageEnabled = true
        webSettings.loadWithOverviewMode = true
        webSettings.defaultTextEncodingName = "utf-8"
    }

    inner class FSWebViewClient : WebViewClient() {

        /**
         * tel: and sms: links go to whatever app handles ACTION_VIEW; returning true keeps the
         * WebView from loading them, false lets it load everything else itself.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            if (url.startsWith("tel:") || url.startsWith("sms:")) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                return true
            }
            return false
        }

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            // On API 21 and later, any scheme starting with "dianping" is swallowed: no app is
            // opened and nothing is loaded.
            if (Build.VERSION.SDK_INT >= 21) {
                val scheme = request?.url?.scheme
                if (scheme != null) {
                    if (scheme.startsWith("dianping")) {
                        return true
                    }
                }
            }
            // The framework's version hands the URL to the overload above (tel: and sms:).
            return super.shouldOverrideUrlLoading(view, request)
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            // Runs for every navigation; a null url parses as "" and gives a null host.
            pageHost = Uri.parse(url ?: "").host
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            // Any certificate error aborts that load instead of proceeding.
            handler.cancel()
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            dismissLoading()
        }
    }

    inner class NWebChromeClient : WebChromeClient() {

        override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
            // The user decides for each request; nothing is remembered.
            alert {
                title = "温馨提示"
                message = "$origin 请求获取您的位置"
                positiveButton("允许") { callback.invoke(origin, true, false) }
                negativeButton(android.R.string.cancel) { callback.invoke(origin, false, false) }
            }.show().setOnCancelListener { callback.invoke(origin, false, false) }
        }

        /**
         * Returning true tells the WebView the app shows the alert; the page's script waits until
         * onJsAlert confirms or cancels the result.
         */
        override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
            this@WebActivity.onJsAlert(message, result)
            return true
        }

        override fun onReceivedTitle(view: WebView, title: String) {
            super.onReceivedTitle(view, title)

            // A page whose title contains "404 Not Found" is stopped and blanked; empty titles
            // skip the check.
            if (!TextUtils.isEmpty(title)) {
                if (title.indexOf("404 Not Found") != -1) {
                    view.stopLoading()
                    view.clearView()
                }
            }
        }
    }

    inner class JsBridge {
        @JavascriptInterface
        fun invoke(json: String) {
            if (!fromStartHost) return
            // Only type "video" with a non-empty id opens VideoListActivity with that id; any
            // other type is ignored.
            val entity = gsonInstance.fromJson(json, JsEntity::class.java)
            when {
                entity.type == "video" -> {
                    if (entity.id.isNotEmpty()) {
                        startActivity<VideoListActivity>(ArgumentKey.VIDEO_ID.value to entity.id)
                    }
                }
            }
        }

        @JavascriptInterface
        fun wxshareshow(json: String) {
            if (!fromStartHost) return
            // Copies descrip, title, link and imgUrl into the share library's entity before the
            // dialog is shown with it.
            val entity = gsonInstance.fromJson(json, ShareShowEntity::class.java)
            val shareEntity = ShareUtil.ShareEntity()
            shareEntity.desc = entity.descrip
            shareEntity.title = entity.title
            shareEntity.shareUrl = entity.link
            shareEntity.shareImg = entity.imgUrl
            // Bridge calls come on the WebView's JavaBridge thread; the dialog needs the main one.
            runOnUiThread {
                shareDialog.show()
                shareDialog.setShareData(shareEntity)
                shareDialog.hideLink(true)
                shareDialog.isShare(true)
            }
        }

        @JavascriptInterface
        fun getUDID(): String {
            if (!fromStartHost) return ""
            return FSUdid.getInstance().get()
        }

        @JavascriptInterface
        fun getUDID(p: String): String {
            if (!fromStartHost) return ""
            return FSUdid.getInstance().get()
        }

        @JavascriptInterface
        fun clearCache() = runOnUiThread {
            if (!fromStartHost) return@runOnUiThread
            webView.setWebChromeClient(null)
            webView.settings.javaScriptEnabled = false
            webView.clearCache(true)
        }

        @JavascriptInterface
        fun closePage() {
            if (!fromStartHost) return
            finish()
        }
    }

    /**
     * Either path settles the JsResult: OK confirms it, and dismissing by back or outside tap
     * cancels it, so the page script never stays blocked.
     */
    private fun onJsAlert(msg: String, result: JsResult) {
        alert {
            title = "温馨提示"
            message = msg
            positiveButton("OK", {
                it.dismiss()
                result.confirm()
            })
        }.show().setOnCancelListener { result.cancel() }
    }

    override fun onBackPressed() {
        // Walks back through web history first; the activity is left only when no history remains.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
            //从其他应用跳转进来，并且作为子页面
            val am: ActivityManager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
            // Checks the most recent task after finishing; when its base is not MainActivity and
            // it reports fewer than one activity, MainActivity is started so the user lands in the
            // app.
            val tasks = am.getRunningTasks(1)
            if (tasks[0].baseActivity?.className != MainActivity::class.java.name
                    && tasks[0].numActivities < 1) {
                startActivity<MainActivity>()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Lets the WebView pause its own processing while the activity is in the background;
        // onResume restarts it.
        webView.onPause()
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()

        // false clears only the in-memory cache, then destroy releases the WebView, which must not
        // be used afterwards.
        webView.clearCache(false)
        webView.destroy()
    }
}
