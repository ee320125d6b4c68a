/*
 * RecyclerView view holder base that records the bound item, its list and its position, and tracks
 * whether the item view is attached to the window. onClickListener reads the item view's click
 * listener by reflection on first access only, so a listener set on itemView after that first
 * access is not picked up.
 */
package com.draralio.ace.base

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View

import java.lang.reflect.InvocationTargetException

import org.jetbrains.anko.frameLayout

 abstract class BaseViewHolder: RecyclerView.ViewHolder {

	var isViewAttached = false
         private set

	val onClickListener: View.OnClickListener by lazy {
		getClick()
	}

	var dataList: Any? = null

	//	绑定的数据
	var data: Any? = null

	var viewHolderPosition = -1

	open fun bindViewHolder(position: Int, data: Any, dataList: Any) {
		this.data = data
		this.dataList = dataList
		this.viewHolderPosition = position
	}

	open fun proxyClick() {

	}

	open fun onViewAttachedToWindow() {
		isViewAttached = true
	}

	open fun onViewDetachedFromWindow() {
		isViewAttached = false
	}

	/**
	 * Uses an empty FrameLayout built with Anko as the item view.
	 */
	constructor(context: Context) : super(context.frameLayout { })

	constructor(itemView: View) : super(itemView)

	constructor(createViewHolder: () -> View) : super(createViewHolder())


	//返回itemView中的OnClickListener
	internal fun getClick(): View.OnClickListener{
		// Falls back to this empty listener when the item view has no click listener or any
		// reflection step throws.
		var listener: View.OnClickListener = View.OnClickListener { }
		try {
			try {
				//获取View中的getListenerInfo方法
				val method = View::class.java.getDeclaredMethod("getListenerInfo")
				//私有方法需要主动设置可访问
				method.isAccessible = true
				// The returned object is the view's ListenerInfo holder, from which
				// mOnClickListener is read.
				val mOnClickListener = method.invoke(itemView)
				//获得ListenerInfo中的mOnClickListener成员变量
				val field = mOnClickListener.javaClass.getDeclaredField("mOnClickListener")
				field.isAccessible = true
				//反射获得Listener
				if (field.get(mOnClickListener) != null) {
					listener= field.get(mOnClickListener) as View.OnClickListener
				}
			} catch (e: NoSuchMethodException) {
				e.printStackTrace()
				return listener
			} catch (e: IllegalAccessException) {
				e.printStackTrace()
				return listener
			} catch (e: InvocationTargetException) {
				e.printStackTrace()
				return listener
			} catch (e: NoSuchFieldException) {
				e.printStackTrace()
				return listener
			}

		} catch (e: Throwable) {
			return listener
		}

		return listener
	}

}
