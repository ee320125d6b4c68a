/*
 * Tracks the time the app is used while 青少年模式 is on. It counts activities between start and stop:
 * the first start launches a coroutine on the main thread that ticks once a minute, and the last
 * stop cancels it. On each tick, the time since the previous tick is added to the total stored for
 * today's date, and then at most one event is posted. startJob is public, but it launches nothing
 * unless an activity is started and ADOLESCENT_SWITCH is true.
 */
package com.draralio.ace

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.draralio.common.PreferenceKey
import com.draralio.common.get
import com.draralio.common.put
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.EventType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import java.text.SimpleDateFormat

/**
 * 青少年模式计时：while the mode is on and the app is in the foreground, adds the time used to
 * today's total (ADOLESCENT_TOTAL for the day in ADOLESCENT_DATA) once a minute, and posts
 * ADOLESCENT_ILLEGAL_TIME_PERIOD from 22:00 to 5:59 or ADOLESCENT_TIMEOUT past 40 minutes.
 */
class LifeCircleCallback(private val app: Ace) : Application.ActivityLifecycleCallbacks {

    /**
     * Number of activities that have started but not yet stopped; 0 means the app is in the
     * background.
     */
    private var activeNum = 0
    private var job: Job? = null

    fun startJob() {
        // The old loop is cancelled first, so a repeated call never leaves two loops adding to the
        // same total.
        job?.cancel()
        if (activeNum == 0 || !app.get(PreferenceKey.ADOLESCENT_SWITCH, false)) return
        job = GlobalScope.launch(Dispatchers.Main) {
            // Start of the interval not yet counted; each tick adds now - last, so any lateness of
            // delay is counted as well.
            var last = System.currentTimeMillis()
            while (isActive) {
                delay(60 * 1000L)
                val now = System.currentTimeMillis()
                val day = SimpleDateFormat("yyyy-MM-dd").format(now)
                // A new day starts again from 0.
                val before = if (app.get(PreferenceKey.ADOLESCENT_DATA, "") == day) app.get(PreferenceKey.ADOLESCENT_TOTAL, 0L) else 0L
                // Example: before = 2,340,000 ms (39 min) plus a 60,000 ms tick gives 2,400,000,
                // exactly 40 min; this is not > 40 min, so the timeout is posted on the next tick.
                val total = before + now - last
                last = now
                app.put(PreferenceKey.ADOLESCENT_DATA, day)
                app.put(PreferenceKey.ADOLESCENT_TOTAL, total)
                val hour = SimpleDateFormat("HH").format(now).toInt()
                // "HH" gives the local hour 0 to 23. The rest-period branch is checked first, so
                // from 22:00 to 5:59 only ILLEGAL_TIME_PERIOD is posted, even past 40 minutes, and
                // it is posted again every minute.
                if (hour >= 22 || hour < 6) {
                    EventBus.getDefault().post(EventMessage(EventType.ADOLESCENT_ILLEGAL_TIME_PERIOD))
                } else if (total > 40 * 60 * 1000L) {
                    EventBus.getDefault().post(EventMessage(EventType.ADOLESCENT_TIMEOUT))
                }
            }
        }
    }

    fun stopJob() {
        job?.cancel()
        job = null
    }

    /**
     * When one activity opens another, the new one starts before the old one stops, so the count
     * stays at 1 or more and the loop keeps running.
     */
    override fun onActivityStarted(activity: Activity) {
        activeNum++
        if (activeNum == 1) startJob()
    }

    override fun onActivityStopped(activity: Activity) {
        activeNum--
        if (activeNum == 0) stopJob()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
