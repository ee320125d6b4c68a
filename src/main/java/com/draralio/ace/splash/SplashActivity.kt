/*
 * Shows a full-screen splash image with a hidden skip button, and after 1.5 seconds opens the main
 * screen. At the same time it fetches the start-up config on an IO coroutine. The callback for
 * that fetch saves the splash image and link to shared preferences and sets the recording time
 * limits. The fetch runs asynchronously, so the config read during view setup may still be the
 * earlier one, and the stored preferences act as the fallback. A delayed job does the navigation,
 * and onDestroy cancels it.
 */
package com.draralio.ace.splash

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import com.draralio.ace.R
import com.draralio.ace.base.BaseActivity
import com.draralio.ace.buildVideo.record.RecordModel
import com.draralio.ace.main.MainActivity
import com.draralio.common.AppConfig
import com.draralio.common.PreferenceConfig
import com.draralio.common.PreferenceKey
import com.draralio.common.get
import com.draralio.net.rest.InitRest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.button
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.startActivity

class SplashActivity : BaseActivity() {


    /**
     * Splash image address, taken from the in-memory config or else from the value saved by an
     * earlier fetch.
     */
    var url: String = ""
    private var button: Button? = null
    /**
     * Kept so onDestroy can cancel the delayed jump.
     */
    private var jumpJob: Job? = null


    override fun createView() {
        GlobalScope.launch(Dispatchers.IO) {
            InitRest.instance.initConfig({ initEntity ->
                AppConfig.initConfig = initEntity.data
                // Null and empty both store an empty string, so a value saved by an earlier run is
                // overwritten and cleared.
                if (initEntity.data.splashImg.isNullOrEmpty()) {
                    this@SplashActivity.getSharedPreferences(PreferenceConfig.PREFERENCE_NAME.name, Context.MODE_PRIVATE)
                        .edit()
                        .putString(PreferenceKey.SPLASH_IMG.name, "")
                        .apply()
                } else {
                    this@SplashActivity.getSharedPreferences(PreferenceConfig.PREFERENCE_NAME.name, Context.MODE_PRIVATE)
                        .edit()
                        .putString(PreferenceKey.SPLASH_IMG.name, initEntity.data.splashImg.orEmpty())
                        .apply()
                }
                if (initEntity.data.splashLink.isNullOrEmpty()) {
                    this@SplashActivity.getSharedPreferences(PreferenceConfig.PREFERENCE_NAME.name, Context.MODE_PRIVATE)
                        .edit()
                        .putString(PreferenceKey.SPLASH_LINK.name, "")
                        .apply()
                } else {
                    this@SplashActivity.getSharedPreferences(PreferenceConfig.PREFERENCE_NAME.name, Context.MODE_PRIVATE)
                        .edit()
                        .putString(PreferenceKey.SPLASH_LINK.name, initEntity.data.splashLink.orEmpty())
                        .apply()
                }

                // The config gives seconds and RecordModel expects milliseconds: 30 becomes 30000.
                // Zero or negative values keep the current RecordModel limits.
                if (initEntity.data.maxRecordSec > 0) {
                    RecordModel.videoMaxTime = initEntity.data.maxRecordSec * 1000
                }
                if (initEntity.data.minRecordSec > 0) {
                    RecordModel.videoCanPushTime = initEntity.data.minRecordSec * 1000
                }
            })
        }
        url = AppConfig.initConfig.splashImg.orEmpty()
        if (TextUtils.isEmpty(url)) {
            url = this.get(PreferenceKey.SPLASH_IMG, "")
        }
        if (TextUtils.isEmpty(AppConfig.initConfig.splashLink)) {
            this.get(PreferenceKey.SPLASH_LINK, "")
        }
        relativeLayout {
            imageView {
                imageResource = R.mipmap.background_splash
                scaleType = ImageView.ScaleType.CENTER_CROP
                layoutParams = RelativeLayout.LayoutParams(matchParent, matchParent)
            }
            // The button starts hidden, and a click goes through the same jumpToMain guard as the
            // timer.
            button = button {
                backgroundResource = R.mipmap.icon_jump
                visibility = View.GONE
                onClick {
                    jumpToMain()
                }
                layoutParams = RelativeLayout.LayoutParams(dip(60), dip(30)).apply {
                    addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                    topMargin = dip(22)
                    rightMargin = dip(8)
                }
            }
        }

        // Runs on the main thread because jumpToMain finishes this activity and starts another
        // one.
        jumpJob = GlobalScope.launch(Dispatchers.Main) {
            delay(1500)
            // Skips navigation if the job was cancelled during the delay.
            if (isActive) {
                jumpToMain()
            }
        }
    }


    private var isClick: Boolean = false
    /**
     * Returns early while isClick is set. Otherwise it finishes the splash first so it is not left
     * on the back stack behind MainActivity.
     */
    internal fun jumpToMain() {
        if (isClick) {
            return
        }
        finish()
        startActivity<MainActivity>()
    }

    override fun onResume() {
        super.onResume()
        // The flag is cleared before the retry, because jumpToMain does nothing while isClick is
        // true.
        if (isClick) {
            isClick = false
            jumpToMain()
        }
    }

    override fun onDestroy() {
        // Stops the pending jump so MainActivity is not started after the splash is gone.
        jumpJob?.cancel()
        super.onDestroy()
    }

    override fun getClipBoard(){

    }

    /**
     * The empty body swallows the back press, so the splash cannot be dismissed this way.
     */
    override fun onBackPressed() {
    }

}
