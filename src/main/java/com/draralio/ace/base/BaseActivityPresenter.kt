/*
 * Presenter base that holds its Context weakly through Weak, shows one toast at a time and posts
 * EventBus messages; onResume and onPause are empty hooks.
 */
package com.draralio.ace.base

import android.content.Context
import android.widget.Toast

import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.Weak

import org.greenrobot.eventbus.EventBus

open class BaseActivityPresenter<out T : Context>(context: T) {

    var activity: @UnsafeVariance T? by Weak<T>()

    init {
        activity = context
    }

    val TAG: String
        get() = this::class.simpleName ?: "BasePresenter"

    var toast: Toast? = null

    fun showToast(message: String) {
        if (toast == null) {
            toast = activity?.let { Toast.makeText(it, message, Toast.LENGTH_SHORT).apply { show() } }
        } else {
            // The existing toast is cancelled, then the recursive call takes the null branch; if
            // activity is gone, toast stays null.
            toast?.cancel()
            toast = null
            showToast(message)
        }
    }

    fun sendEvent(eventMessage: EventMessage) {
        EventBus.getDefault().post(eventMessage)
    }

    open fun onResume() {}

    open fun onPause() {}
}
