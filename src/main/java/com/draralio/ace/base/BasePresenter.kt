/*
 * Base presenter holding its context through Weak, with toast and EventBus helpers and empty pause
 * and resume hooks.
 */
package com.draralio.ace.base

import android.content.Context
import android.widget.Toast

import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.Weak

import org.greenrobot.eventbus.EventBus

open class BasePresenter(context: Context?) {

	var context: Context? by Weak()
	var toast: Toast? = null

	init {
		this.context = context
	}

	val TAG: String
		get() = this::class.simpleName ?: "BasePresenter"

	fun showToast(message: String) {
		if (toast == null) {
			context?.let {
				toast = Toast.makeText(it, message, Toast.LENGTH_SHORT)
				toast?.show()
			}
		} else {
			// An existing toast is cancelled and cleared, then the method recurses once to build a
			// new one, so only the latest message shows.
			toast?.cancel()
			toast = null
			showToast(message)
		}
	}

	fun sendEvent(eventMessage: EventMessage) {
		EventBus.getDefault().post(eventMessage)
	}


	/**
	 * 重写页面销毁相关方法请务必先调用super方法
	 */
	open fun  onPause() {

	}

	open fun onResume() {

	}
}
