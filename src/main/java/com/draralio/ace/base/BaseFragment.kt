/*
 * Base fragment that registers itself on EventBus when its view is created and unregisters when
 * the view is destroyed, so subclasses override message to receive EventMessage posts on the main
 * thread. Subclasses supply the view through createView and load data in initData, which runs once
 * the host activity is created. It also keeps one lazily built loading dialog and helpers to hide
 * or show the soft keyboard.
 */
package com.draralio.ace.base

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

import com.draralio.ace.dialog.LoadingDialog
import com.draralio.common.utils.EventMessage

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

abstract class BaseFragment : Fragment() {

	private var loading: LoadingDialog? = null

	val fragmentTag: String? by lazy { this::class.simpleName }

	/**
	 * 创建View，无需缓存试图
	 */
	abstract fun createView(): View?

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		// This registration pairs with the unregister in onDestroyView, so each view creation
		// registers once.
		EventBus.getDefault().register(this)
		return createView()
	}

	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)
		initData()
	}

	fun showLoading() {
		// The dialog is built once and reused; with no activity attached, nothing is shown.
		if (loading == null) activity?.let { loading = LoadingDialog(it) }
		loading?.show()
	}

	fun dismissLoading() {
		if (loading?.isShowing == true) loading?.dismiss()
	}

	/**
	 * 初始化数据
	 */
	open fun initData() {}

	/**
	 * 监听返回键事件，默认交给Activity处理
	 * 如果需要自定义消费，返回true
	 * 不需要则返回false
	 */
	open fun onBackPress(): Boolean {
		return false
	}

	override fun onDestroyView() {
		super.onDestroyView()
		EventBus.getDefault().unregister(this)
	}


	/**
	 * 隐藏软件盘
	 */
	fun hideSoftInput() {
		val it = activity ?: return
		val imm = it.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
		imm?.hideSoftInputFromWindow(it.window.decorView.windowToken, 0)
	}

	/**
	 * 显示软件盘
	 */
	fun showSoftInput(editText: EditText) {
		val it = activity  ?: return
		val imm = it.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
		imm.showSoftInput(editText, 0)
	}

	/**
	 * 接收主线程消息
	 */

	@Subscribe(threadMode = ThreadMode.MAIN)
	open fun message(eventMessage: EventMessage) {}

}
