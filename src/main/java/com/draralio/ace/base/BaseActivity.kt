package com.draralio.ace.base

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager

import com.bumptech.glide.manager.SupportRequestManagerFragment
import com.draralio.ace.dialog.LoadingDialog
import com.draralio.ace.main.mine.mineActivity.MineActivity
import com.draralio.ace.umeng.UmengProxy
import com.draralio.ace.utils.ArgumentKey
import com.draralio.ace.videoList.VideoListActivity
import com.draralio.common.AppConfig
import com.draralio.common.udid.FSDevice
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.UMengEventID
import com.draralio.net.report.EventPage
import com.draralio.net.report.EventURL
import com.draralio.net.rest.ReportRest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity

abstract class BaseActivity : FragmentActivity() {

    var isResume: Boolean = false

    private val loading by lazy { LoadingDialog(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= 19) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        beforeCreateView()
        createView()
        EventBus.getDefault().register(this)
        initData()

        reportBootstrap()
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        hideSoftInput()
        return super.onTouchEvent(event)
    }

    private fun reportBootstrap() {
        if (!AppConfig.reportOK) {
            AppConfig.reportOK = true
            ReportRest.instance.report(EventURL.BOOTSTRAP,
                    "btype" to "1",
                    "imei" to (FSDevice.Dev.getDeviceID(this) ?: ""),
                    "idfa" to "",
                    "brand" to FSDevice.OS.getBrand(),
                    "os" to FSDevice.OS.getVersion()) {
                AppConfig.reportOK = it
            }
        }
    }

    override fun onPause() {
        super.onPause()
        isResume = false
        UmengProxy.onPause(this)
    }

    override fun onResume() {
        super.onResume()
        isResume = true
        UmengProxy.onResume(this)
    }

    /**
     * Reads a share code of the form `$...&X==id$` from the clipboard, clears it,
     * and opens the matching user or video page.
     */
    open fun getClipBoard(){
        val clipBoard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val primaryClip = clipBoard.primaryClip
        if (primaryClip != null){
            try {
                if (clipBoard.primaryClip?.itemCount!! > 0){
                    val clipText = primaryClip.getItemAt(0).text?.trim() ?: return
                    if (clipBoard.primaryClipDescription?.label?.toString() == "Ace") return
                    if (clipText.startsWith("\$") && clipText.endsWith("\$")) {
                        when {
                            clipText.contains("&U==") -> {
                                val userId = clipText.split("&U==").last().replace("\$","")
                                ClipData.newPlainText("Ace","").apply { clipBoard.setPrimaryClip(this) }
                                GlobalScope.launch(Dispatchers.Main) {
                                    delay(1000)
                                    if (isActive) startActivity<MineActivity>(ArgumentKey.USER_ID.value to userId)
                                }
                            }
                            clipText.contains("&V==") -> {
                                val vID = clipText.split("&V==").last().replace("\$","")
                                ClipData.newPlainText("Ace","").apply { clipBoard.setPrimaryClip(this) }
                                GlobalScope.launch(Dispatchers.Main) {
                                    delay(1000)
                                    if (isActive)  startActivity<VideoListActivity>(ArgumentKey.VIDEO_ID.value to vID, ArgumentKey.REPORT_PAGE.value to EventPage.SHARE_PAGE.value)
                                }
                            }
                            clipText.contains("&M==") -> {
                                val wID = clipText.split("&M==").last().replace("\$","")
                                ClipData.newPlainText("Ace","").apply { clipBoard.setPrimaryClip(this) }
                                GlobalScope.launch(Dispatchers.Main) {
                                    delay(1000)
                                    if (isActive) {
                                        UmengProxy.onEvent(this@BaseActivity,UMengEventID.MASK_SHOW_COPY.value)
                                        startActivity<VideoListActivity>(ArgumentKey.VIDEO_ID.value to wID, ArgumentKey.REPORT_PAGE.value to EventPage.SHARE_PAGE.value)
                                    }
                                }
                            }
                        }
                    }


                }
            }catch (e : Exception){
            }
        }

    }

    fun showLoading(text: String = "加载中") {
        loading.setText(text).show()
    }

    fun dismissLoading() {
        loading.dismiss()
    }

    fun hideBottomUIMenu() {
        if (Build.VERSION.SDK_INT in 12..18) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        } else if (Build.VERSION.SDK_INT >= 19) {
            val decorView = window.decorView
            val uiOptions = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
            decorView.systemUiVisibility = uiOptions
        }
    }

    fun hideSoftInput() {
        (getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(window.decorView.windowToken, 0)
    }

    fun showSoftKeyBoard(view: View) {
        (getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.let {
            view.requestFocus()
            it.showSoftInput(view, 0)
        }
    }

    abstract fun createView()

    open fun beforeCreateView() {}

    open fun initData() {}

    fun sendEvent(eventMessage: EventMessage) {
        EventBus.getDefault().post(eventMessage)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    open fun message(eventMessage: EventMessage) {
    }

    override fun onDestroy() {
        super.onDestroy()
        (supportFragmentManager.findFragmentByTag("com.bumptech.glide.manager") as? SupportRequestManagerFragment)?.requestManager?.pauseRequests()
        EventBus.getDefault().unregister(this)
    }

    inline fun <reified T : BasePresenter> createPresenter(): T = T::class.java.newInstance()
}
