/*
 * Hosts the app's main screen: a swipeable pager of main pages, a full-size fragment container
 * above it and a hidden bottom-sheet-style strip, with most page and event logic handed to
 * MainPresenter. On creation it checks a stored privacy flag; without it a consent dialog is
 * shown, and accepting stores the flag and starts the sharing, device-id and MobSDK libraries.
 * With the flag already set, an adolescent-mode check runs one second later and may show a lock
 * dialog by night hour or by today's stored usage time. Intents, messages, activity results, back
 * presses and destruction go to the presenter first. Back exits only on a second press within two
 * seconds, after the player and event pools are released and an exit report is sent.
 */
package com.draralio.ace.main

import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.androidadvance.topsnackbar.TSnackbar
import com.lib.sharelib.ShareUtil
import com.mob.MobSDK
import com.draralio.ace.R
import com.draralio.ace.adolescent.AdolescentAlertDialog
import com.draralio.ace.base.BaseActivity
import com.draralio.ace.common.WebActivity
import com.draralio.ace.dialog.CommonDialog
import com.draralio.ace.utils.ArgumentKey
import com.draralio.ace.widget.UpdateToShareView
import com.draralio.common.AppConfig
import com.draralio.common.PreferenceConfig
import com.draralio.common.PreferenceKey
import com.draralio.common.get
import com.draralio.common.udid.FSDevice
import com.draralio.common.udid.FSUdid
import com.draralio.common.utils.EventMessage
import com.draralio.net.report.EventPool
import com.draralio.net.report.EventURL
import com.draralio.net.rest.ReportRest
import com.draralio.player.media.MediaPool
import com.draralio.widget.AceViewPager
import com.draralio.widget.LineView

import java.text.SimpleDateFormat
import java.util.Date

import org.jetbrains.anko.UI
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.support.v4.onPageChangeListener

class MainActivity : BaseActivity() {


    /**
     * Lazy, so it is first built inside createView, where it is bound to the pager with the
     * activity's support fragment manager.
     */
    private val pagerAdapter by lazy { MainPagerAdapter(supportFragmentManager) }
    /**
     * Read straight from the presenter; createView sets it to 1, and each later page selection
     * updates it through setCurrentPagePosition.
     */
    val currentPage: Int
        get() = presenter.currentPage

    internal val presenter: MainPresenter by lazy { MainPresenter(this) }
    /**
     * Assigned in createView; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var viewPager: AceViewPager
    /**
     * Set to the root layout at the end of createView; its postDelayed schedules the adolescent
     * check.
     */
    var rootView: RelativeLayout? = null
    /**
     * Built with indefinite duration by describePhoneStatePermission, so it stays on screen until
     * dismissed; onResume dismisses it if set.
     */
    var phoneStateSnackbar: TSnackbar? = null
    lateinit var uploadToShare: UpdateToShareView
    override fun initData() {
        super.initData()
        presenter.initData(intent)

    }

    /**
     * Sends an intent delivered to an already running instance through the same presenter path as
     * the first one.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        presenter.initData(intent)
    }

    override fun beforeCreateView() {

    }

    override fun createView() {

        // Keeps the display awake while this window is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        relativeLayout {

            // Opens on item 1 so page 0 lies to the left; swiping left is allowed only if the user
            // is logged in, and that flag is read once here.
            viewPager = ankoView({ AceViewPager(it) }, theme = 0) {
                id = R.id.main_viewpager
                adapter = pagerAdapter
                currentItem = 1
                canScrollLeft = AppConfig.isLogin
            }
            // Set by hand because currentItem is assigned before the listener below is attached,
            // so onPageSelected never reports this first page.
            presenter.currentPage = 1
            viewPager.apply {
                // Keeps two pages on each side alive; from page 1 that is pages 0 to 3.
                offscreenPageLimit = 2
                onPageChangeListener {
                    onPageSelected {
                        presenter.setCurrentPagePosition(it)
                    }
                }
            }
            // Declared after the pager in the RelativeLayout, so it is drawn above it at full
            // size.
            frameLayout {
                id = R.id.main_fragment_container
            }.lparams {
                width = MATCH_PARENT
                height = MATCH_PARENT
            }
            // Hidden, 86dp high, with no alignment rule, so it sits at the parent's top edge; the
            // click listener makes it clickable, so taps on it do not reach the pager below.
            uploadToShare = ankoView({ UpdateToShareView(it) }, theme = 0) {
                visibility = View.GONE
                onClick { }
            }.lparams {
                width = MATCH_PARENT
                height = dip(86)
            }
        }.apply { this@MainActivity.rootView = this }

        // Runs after the views exist, so the presenter can use viewPager and rootView.
        presenter.onCreate()

        // When the flag is missing only the consent dialog is shown and no adolescent check is
        // scheduled by this call.
        if (!(this.get(PreferenceKey.USER_PRIVACY, false))) {
            userDialog.show()
        } else {
            rootView?.postDelayed({
                checkAdolescent()
            }, 1000)
        }
    }

    override fun onResume() {
        super.onResume()
        phoneStateSnackbar?.dismiss()

    }

    internal fun closeDialog() {
        userDialog.dismiss()
    }

    /**
     * Built on first access; the builder assigns the lateinit dialogTitle, dialogContent,
     * dialogPostive and dialogNagetive, so those are usable only after this property has been
     * read.
     */
    val userDialog by lazy {
        CommonDialog(UI {
            verticalLayout {
                gravity = Gravity.CENTER_HORIZONTAL
                dialogTitle = textView {
                    topPadding = dip(6)
                    bottomPadding = dip(6)
                    paint.isFakeBoldText = true
                    textColor = Color.BLACK
                    text = "服务协议及隐私权限政策"
                    gravity = Gravity.CENTER_HORIZONTAL
                }.lparams {
                    width = MATCH_PARENT
                    height = WRAP_CONTENT
                }

                dialogContent = textView("亲爱的用户，为了向您推荐个性化的信息或服务，" +
                        "在您同意并授权的基础上，我们可能会收集您的关注、点赞、评论以及读取存储设备相关数据文件、写入存储设备唯一标识以及三方SDK会获取网络标识等权限信息，请您在使用前务必仔细阅读") {
                    id = R.id.title_text
                    leftPadding = dip(15)
                    rightPadding = dip(15)
                    textSize = 14f
                    textColor = Color.BLACK
                }.lparams {
                    width = MATCH_PARENT
                    height = WRAP_CONTENT
                    topMargin = dip(16)
                }
                // Opens WebActivity with the privacy page URL and a title passed as extras.
                textView("高手隐私协议 - 点击查看") {
                    leftPadding = dip(15)
                    rightPadding = dip(15)
                    textSize = 15f
                    textColorResource = R.color.colorAccent
                    onClick {
                        context.startActivity<WebActivity>(ArgumentKey.URL.value to "https://static.example/privacy/privacygs.html", ArgumentKey.TITLE.value to "高手隐私协议")
                    }
                }.lparams {
                    width = WRAP_CONTENT
                    height = WRAP_CONTENT
                    topMargin = dip(16)
                    bottomMargin = dip(8)
                }
                // Horizontal divider 1 raw pixel high, not 1dp.
                ankoView({ LineView(it) }, theme = 0) {
                    alpha = 0.3f
                    backgroundResource = R.color.black
                }.lparams {
                    width = MATCH_PARENT
                    height = 1
                    topMargin = dip(10)
                }
                // Two buttons of equal weight, split by a 1-pixel vertical line.
                linearLayout {
                    dialogPostive = textView {
                        gravity = Gravity.CENTER
                        textColor = Color.BLACK
                        paint.isFakeBoldText = true
                        text = "同意"
                        textSize = 14f
                        onClick { onUserAgree() }

                    }.lparams {
                        width = 0
                        height = MATCH_PARENT
                        weight = 1f
                    }
                    ankoView({ LineView(it) }, theme = 0) {
                        alpha = 0.3f
                        backgroundResource = R.color.black
                    }.lparams {
                        width = 1
                        height = MATCH_PARENT
                        topMargin = dip(10)
                    }
                    dialogNagetive = textView {
                        gravity = Gravity.CENTER
                        textColor = Color.BLACK
                        paint.isFakeBoldText = true
                        text = "不同意"
                        textSize = 14f
                        // Only closes the dialog; the flag stays unset, so the dialog comes back
                        // on the next createView.
                        onClick { closeDialog() }
                    }.lparams {
                        width = 0
                        height = MATCH_PARENT
                        weight = 1f
                    }
                }.lparams {
                    width = MATCH_PARENT
                    height = dip(45)
                }

            }
        }.view)
    }

    /**
     * Calling show() first reads userDialog, which runs the builder and sets the lateinit text
     * views before their text is replaced.
     */
    fun showPrivacyAgain() {
        userDialog.show()
        dialogTitle.text = "温馨提示"
        dialogContent.text="亲爱的用户，您正在使用游客模式登录，只能使用受限的功能，为了向您推荐个性化的信息或服务，在您同意并授权的基础上，我们可能会收集您的关注、点赞、评论以及相关设备等信息。 请您在使用前务必仔细阅读"
    }
    var firstDisAgree = false
    lateinit var dialogTitle: TextView
    lateinit var dialogContent: TextView
    lateinit var dialogPostive: TextView
    lateinit var dialogNagetive: TextView


    /**
     * Shows an indefinite snackbar on the window's decor view with 80px of top padding and returns
     * it, so the caller can keep it and dismiss it later.
     */
    private fun describePhoneStatePermission(): TSnackbar {
        val tSnackbar = TSnackbar.make(window.decorView,
                "电话权限说明: 收集您的设备IMEI、IMSI、MAC地址，以保证视频的个性化推荐效果",
                TSnackbar.LENGTH_INDEFINITE)
        tSnackbar.setActionTextColor(Color.WHITE)
        val snackbarView = tSnackbar.view
        snackbarView.setPadding(10, 80, 10, 2)
        snackbarView.setBackgroundColor(Color.GRAY)
        // The cast throws if the TSnackbar layout holds no view with the snackbar_text id.
        val textView = snackbarView.findViewById<View>(R.id.snackbar_text) as TextView
        textView.setTextColor(Color.WHITE)
        tSnackbar.show()
        return tSnackbar
    }

    /**
     * The flag is stored before the libraries start, so the next createView skips the dialog;
     * apply writes to disk asynchronously.
     */
    internal fun onUserAgree() {
        val editor = getSharedPreferences(PreferenceConfig.PREFERENCE_NAME.name, Context.MODE_PRIVATE).edit()
        editor.putBoolean(PreferenceKey.USER_PRIVACY.name, true)
        editor.apply()
        closeDialog()
        //在用户同意隐私协议之后再初始化ShareUtil
        ShareUtil.init(this)
        FSDevice.hasChecked = true
        // Reports to MobSDK that the privacy policy was granted.
        MobSDK.submitPolicyGrantResult(true, null);
        FSUdid.getInstance().init(applicationContext)
        closeDialog()
    }

    /**
     * Rewrites the open dialog's texts and button labels in place; needs userDialog to have been
     * built first.
     */
    private fun onFirstDisAgree() {
        firstDisAgree = true
        dialogTitle.text = "温馨提示"
        dialogContent.text = "需同意《高手隐私政策》后我们才能继续为你提供完整服务，否则您将只能使用受限的功能"

        dialogPostive.text = "同意并继续"
        dialogNagetive.text = "游客模式"
    }

    var adolescentAlertDialog: AdolescentAlertDialog? = null

    // In adolescent mode, shows a lock dialog late at night or after 40 minutes of use on the same day
    private fun checkAdolescent() {

        val openAdolescent = this.get(PreferenceKey.ADOLESCENT_SWITCH, false)
        if (openAdolescent) {
            val d = Date()
            val sdf = SimpleDateFormat("HH")
            val hour = sdf.format(d.time)

            // "HH" yields 00–23, so the night lock covers hours 22, 23 and 0–5. At 21:30 the hour
            // is 21 and no dialog shows; at 22:05 it does.
            if (hour.toInt() >= 22 || hour.toInt() < 6) {
                // This return leaves the whole method, so the usage-time check below is skipped
                // too. At 23:00 with 50 minutes used, the night dialog shows, the second check
                // finds it showing and returns, and only one dialog appears.
                if (adolescentAlertDialog != null && adolescentAlertDialog!!.isShowing)
                    return
                adolescentAlertDialog = AdolescentAlertDialog(this)
                adolescentAlertDialog?.show()
            }

            val dayTime = getNowDayTime(application)
            // 40 * 60 * 1000 = 2,400,000 ms. A stored total of 2,400,001 ms shows the dialog;
            // exactly 2,400,000 does not.
            if (dayTime > 40 * 60 * 1000L) {
                if (adolescentAlertDialog != null && adolescentAlertDialog!!.isShowing)
                    return
                // Only the usage-time dialog gets setStyle(2); the night dialog keeps its default
                // style.
                adolescentAlertDialog = AdolescentAlertDialog(this).apply { setStyle(2) }
                adolescentAlertDialog?.show()
            }
        }

    }

    // Returns today's accumulated usage time; on a new day the stored date and total are reset
    private fun getNowDayTime(application: Application): Long {
        // Today is formatted as yyyy-MM-dd in the device's default time zone. A match returns the
        // stored total. Otherwise today and a total of 0 are written and 0 is returned, so the
        // first check after midnight never triggers the usage lock.
        val storedDay = this.get(PreferenceKey.ADOLESCENT_DATA, "")
        val d = Date()
        var sdf = SimpleDateFormat("yyyy-MM-dd")
        val today = sdf.format(d.time)

        if (today == storedDay) {
            return this.get(PreferenceKey.ADOLESCENT_TOTAL, 0L)
        } else {
            val dataEditor = getSharedPreferences(PreferenceConfig.PREFERENCE_NAME.name, Context.MODE_PRIVATE).edit()
            dataEditor.putString(PreferenceKey.ADOLESCENT_DATA.name, today)
            dataEditor.apply()
            val totalEditor = getSharedPreferences(PreferenceConfig.PREFERENCE_NAME.name, Context.MODE_PRIVATE).edit()
            totalEditor.putLong(PreferenceKey.ADOLESCENT_TOTAL.name, 0L)
            totalEditor.apply()
            return 0
        }
    }


    override fun message(eventMessage: EventMessage) {
        presenter.message(eventMessage)
    }

    /**
     * Starts at 0, so the first back press always sees a gap over 2000 ms and only shows the
     * toast.
     */
    private var lastClickTime: Long = 0
    override fun onBackPressed() {
        // The presenter gets the press first; true means it handled the press and nothing below
        // runs.
        if (!presenter.onBackPress()) {
            // A press at t=10,000 shows the toast and stores 10,000. A press at t=11,500 gives
            // 1,500 ≤ 2000 and exits. lastClickTime is updated after either branch.
            if (System.currentTimeMillis() - lastClickTime > 2000) {
                Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show()

            } else {
                val editor = getSharedPreferences(PreferenceConfig.PREFERENCE_NAME.name, Context.MODE_PRIVATE).edit()
                editor.putBoolean(PreferenceKey.IS_FIRST.name, false)
                editor.apply()
                // 去除所有 播放器
                MediaPool.releasePool()
                EventPool.releasePool()
                AppConfig.reportOK = false
                // Sends usetm as the milliseconds elapsed since AppConfig.startTime, after
                // reportOK has been cleared.
                ReportRest.instance.report(EventURL.SYSTEM_EXIT,
                        "usetm" to (System.currentTimeMillis() - AppConfig.startTime).toString())
                // Lets the base class finish the activity once the cleanup above is done.
                super.onBackPressed()
            }
            lastClickTime = System.currentTimeMillis()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.onDestroy()
    }


    /**
     * Forwards every result to the presenter after the base class has handled it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter.onActivityResult(requestCode, resultCode, data)

    }

}
