package com.draralio.ace.umeng

import android.content.Context
import com.draralio.common.utils.d

/**
 * Stands in for the analytics SDK front: the service is not rebuilt, every page and event call
 * is written to the app's own log.
 */
object UmengProxy {

    private const val TAG = "UmengProxy"

    fun initUmengSid(context: Context, appKey: String, channel: String) {
        d(TAG, "init channel=$channel")
    }

    fun onResume(context: Context?) {
        d(TAG, "resume ${context?.javaClass?.simpleName}")
    }

    fun onPause(context: Context?) {
        d(TAG, "pause ${context?.javaClass?.simpleName}")
    }

    fun onEvent(context: Context?, eventId: String) {
        d(TAG, "event $eventId")
    }

    fun onEvent(context: Context?, eventId: String, label: String) {
        d(TAG, "event $eventId label=$label")
    }

    fun onEventValue(context: Context?, eventId: String, map: Map<String, String>, value: Int) {
        d(TAG, "event $eventId $map value=$value")
    }
}
