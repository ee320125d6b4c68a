/*
 * Sets up the application process: after the stored privacy consent is read, it starts crash
 * reporting, sharing, analytics, push and feedback services, and it follows activity lifecycle
 * events to report foreground and background time and heartbeats. The lifecycle callback
 * registered in initApp drives startTask and stopTask, which share the fields countBeat, beatTime
 * and job. resumeTime and pauseTime carry timestamps between START and STOP events so that each
 * report can give the elapsed seconds.
 */
package com.draralio.ace

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.support.multidex.MultiDex

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI
import com.alibaba.sdk.android.push.CommonCallback
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import com.alibaba.sdk.android.push.register.HuaWeiRegister
import com.alibaba.sdk.android.push.register.MiPushRegister
import com.lib.sharelib.ShareUtil
import com.tencent.bugly.Bugly
import com.tencent.bugly.crashreport.CrashReport
import com.draralio.ace.umeng.UmengProxy
import com.draralio.common.AppConfig
import com.draralio.common.BaseApp
import com.draralio.common.PreferenceKey
import com.draralio.common.get
import com.draralio.common.callBack.AceActivityCallBack
import com.draralio.common.udid.FSDevice
import com.draralio.common.udid.FSString
import com.draralio.common.udid.FSUdid
import com.draralio.common.utils.CrashHandler
import com.draralio.common.utils.e
import com.draralio.net.entity.VideoListEntity
import com.draralio.net.report.EventURL
import com.draralio.net.rest.ReportRest

import java.text.SimpleDateFormat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class Ace : BaseApp() {

    companion object {
        /**
         * Assigned in onCreate; reading it before then throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: Ace
            private set
    }

    /**
     * Number of heartbeats sent so far, used as the next beatid; reset to 0 when the DESTROY
     * branch runs.
     */
    internal var countBeat: Int = 0
    /**
     * Heartbeat period in seconds, 10 until the fourth beat and 30 after that.
     */
    internal var beatTime = 10
    private var job: Job? = null
    private var calculateTimeJob: Job? = null
    private var pauseTime: Long = 0L
    private var resumeTime: Long = 0L
    var videoList: VideoListEntity? = null
    private var totalTime: Long = 0L
    private var format = SimpleDateFormat("HH")
    var lifeCircleCallback: LifeCircleCallback? = null

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        // Runs before onCreate so that classes in secondary dex files can be loaded by the init
        // code.
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        initApp()
    }

    private fun initApp() {
        // Every third-party SDK below is started only when this stored consent flag is true;
        // without consent only the lifecycle reporting callback is registered.
        FSDevice.hasChecked = this.get(PreferenceKey.USER_PRIVACY, false)
        AppConfig.initConfig(this)
        if (FSDevice.hasChecked) {
            FSUdid.getInstance().init(applicationContext)
            // Builds whose versionCode is 200 skip Bugly and use the local CrashHandler in debug
            // builds only.
            if (AppConfig.versionCode != 200) {
                val processName = FSString.getProcessName()
                // 设置是否为上报进程
                val strategy = CrashReport.UserStrategy(this)
                // Crash reports are uploaded from the main process, or from any process whose name
                // cannot be read.
                strategy.isUploadProcess = processName == null || processName == packageName
                Bugly.init(applicationContext, "YOUR_BUGLY_APP_ID", AppConfig.DEBUG, strategy)
            } else if (AppConfig.DEBUG) {
                CrashHandler.getInstance().init(this)
            }

            AppConfig.appContext?.let {
                ShareUtil.init(it)
            }
            UmengProxy.initUmengSid(applicationContext, "YOUR_UMENG_APP_KEY", AppConfig.channel)
            initPush()
            FeedbackAPI.init(this, "YOUR_ALIYUN_APP_KEY", "YOUR_ALIYUN_APP_SECRET") // 阿里反馈
            FeedbackAPI.setTranslucent(false)
            // The null check stops the same LifeCircleCallback from being registered twice if
            // initApp runs again.
            if (lifeCircleCallback == null) {
                val callback = LifeCircleCallback(this)
                lifeCircleCallback = callback
                registerActivityLifecycleCallbacks(callback)
            }
        }
        registerActivityLifecycleCallbacks(AceActivityCallBack { activity, activityState ->
            when (activityState) {
                AceActivityCallBack.ActivityState.START -> {
                    // Acts only when activeNum, read from BaseApp, is 1. On the first start
                    // pauseTime is 0, so it is set to resumeTime and the report gives 0 seconds;
                    // after a pause at 100000 ms and a resume at 145000 ms it gives 45.
                    if (activeNum == 1) {
                        startTask()
                        resumeTime = System.currentTimeMillis()
                        if (pauseTime == 0L) {
                            pauseTime = resumeTime
                        }
                        ReportRest.instance.report(EventURL.SYSTEM_ACTIVE,
                                "action" to 1.toString(),
                                "seconds" to ((resumeTime - pauseTime) / 1000).toString())
                    }
                }
                AceActivityCallBack.ActivityState.STOP -> {
                    // If fewer than two beats went out before leaving, one extra beat with a fixed
                    // 10 second interval is sent; then the foreground seconds since resumeTime are
                    // reported.
                    if (activeNum == 0) {
                        if (countBeat < 2) {
                            countBeat++
                            ReportRest.instance.report(EventURL.EVENT_HEART_BEAT,
                                    "beatid" to countBeat.toString(),
                                    "interval" to 10.toString())
                        }
                        stopTask()
                        pauseTime = System.currentTimeMillis()
                        val time = (pauseTime - resumeTime) / 1000
                        ReportRest.instance.report(EventURL.SYSTEM_ACTIVE,
                                "action" to 0.toString(),
                                "seconds" to time.toString())
                    }
                }
                AceActivityCallBack.ActivityState.DESTROY -> {
                    // Full reset of timing and beat state, so the next START counts as a first
                    // start.
                    if (activityNum == 0) {
                        resumeTime = 0L
                        pauseTime = 0L
                        countBeat = 0
                        beatTime = 10
                        stopTask()
                    }
                }
                else -> {
                }
            }
        })
    }

    private fun startTask() {
        // Cancels any pending beat so that only one delayed beat is scheduled at a time.
        if (job != null && job!!.isActive) {
            job?.cancel()
        }
        val delayTime = beatTime * 1000L
        // Each run waits beatTime seconds, sends beat countBeat+1, then reschedules itself.
        // Starting from 0, beats 1 to 4 come every 10 s; reaching 4 switches beatTime to 30, so
        // beat 5 and later come every 30 s.
        job = GlobalScope.launch(Dispatchers.Main) {
            delay(delayTime)
            // Skips the report if stopTask cancelled the job during the delay.
            if (isActive) {
                ReportRest.instance.report(EventURL.EVENT_HEART_BEAT,
                        "beatid" to (countBeat + 1).toString(),
                        "interval" to beatTime.toString())
                countBeat++
                if (countBeat == 4) beatTime = 30
                startTask()
            }
        }
    }

    private fun stopTask() {
        job?.cancel()
        job = null
    }

    // 百川推送
    private fun initPush() {
        // Notification channels exist only from Android O; the channel must be created before
        // notifications are posted to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channel = NotificationChannel("gaoshou", "gaoshou channel", NotificationManager.IMPORTANCE_HIGH)
            channel.description = "gaoshou notification description"
            channel.enableLights(true)
            channel.lightColor = Color.RED
            channel.enableVibration(true)
            channel.vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
            manager.createNotificationChannel(channel)
        }
        //SDK初始化
        PushServiceFactory.init(this)
        //获取消息推送服务
        val mCloudPushService = PushServiceFactory.getCloudPushService()
        mCloudPushService.register(this, "YOUR_ALIYUN_APP_KEY", "YOUR_ALIYUN_APP_SECRET", object : CommonCallback {
            override fun onSuccess(response: String?) {
                // The push device id is stored in AppConfig.tcid only after registration succeeds;
                // until then tcid is not set here.
                AppConfig.tcid = mCloudPushService.deviceId
                e("cloudPushService", "onSuccess  " + mCloudPushService.utDeviceId + "   " + mCloudPushService.deviceId)
            }

            override fun onFailed(errorCode: String?, errorMessage: String?) {
                // A failed registration is only logged and is not retried here.
                e("cloudPushService", "onFailed:$errorCode,$errorMessage")
            }
        })
        //注册小米消息通道
        MiPushRegister.register(this, "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY")
        //注册华为消息通道
        HuaWeiRegister.register(this)
    }
}
