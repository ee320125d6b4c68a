/*
 * Tracks every activity's lifecycle for the application and hands each event to the supplied
 * lambda. Each callback records the activity's latest state in a map keyed by its simple class
 * name, adjusts one of two counters where needed, and then calls the lambda with this tracker as
 * receiver. Because the lambda runs after the update, it can read the map and counters as they
 * stand after the event. Save-instance-state events change nothing.
 */
package com.draralio.common.callBack

import android.app.Activity
import android.app.Application
import android.os.Bundle

class AceActivityCallBack(private val callBack: AceActivityCallBack.(act: Activity, state: ActivityState) -> Unit):Application.ActivityLifecycleCallbacks {

    enum class ActivityState {
        PAUSE, RESUME, START, DESTROY, STOP, CREATE
    }

    /**
     * Keyed by simple class name, so two open instances of one activity class share a single
     * entry, and the most recent event wins.
     */
    var activitys: MutableMap<String, ActivityState> = mutableMapOf()

    var activityNum = 0
    var activeNum = 0

    override fun onActivityPaused(activity: Activity) {
        activity.javaClass.simpleName?.let {
            activitys[it] = ActivityState.PAUSE
        }
        callBack.invoke(this, activity, ActivityState.PAUSE)

    }

    override fun onActivityResumed(activity: Activity) {
        activity.javaClass.simpleName?.let {
            activitys[it] = ActivityState.RESUME
        }
        callBack.invoke(this, activity, ActivityState.RESUME)
    }

    override fun onActivityStarted(activity: Activity) {
        activity.javaClass.simpleName?.let {
            activitys[it] = ActivityState.START
        }
        // Paired with the decrement in onActivityStopped: after A starts, B starts and A stops,
        // activeNum is 1.
        activeNum++
        callBack.invoke(this, activity, ActivityState.START)
    }

    override fun onActivityDestroyed(activity: Activity) {
        activity.javaClass.simpleName?.let {
            activitys[it] = ActivityState.DESTROY
        }
        // Paired with the increment in onActivityCreated, so the value falls back as activities
        // are destroyed.
        activityNum--
        callBack.invoke(this, activity, ActivityState.DESTROY)
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityStopped(activity: Activity) {
        activity.javaClass.simpleName?.let {
            activitys[it] = ActivityState.STOP
        }
        activeNum--
        callBack.invoke(this, activity, ActivityState.STOP)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        activity.javaClass.simpleName?.let {
            activitys[it] = ActivityState.CREATE
        }
        // activityNum counts live activities (created, not yet destroyed); activeNum counts
        // started ones.
        activityNum++
        callBack.invoke(this, activity, ActivityState.CREATE)
    }
}
