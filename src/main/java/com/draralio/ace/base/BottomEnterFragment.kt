/*
 * Fragment base that plays dialog_bottom_enter on entry and dialog_top_exit on exit, ignoring the
 * transit and nextAnim arguments.
 */
package com.draralio.ace.base

import android.view.animation.Animation
import android.view.animation.AnimationUtils

import com.draralio.ace.R

/**
 * 视图申明周期是从下到上入栈
 */
abstract class BottomEnterFragment : BaseFragment() {

	override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
		return if(enter) {
			AnimationUtils.loadAnimation(activity,R.anim.dialog_bottom_enter)
		}else{
			AnimationUtils.loadAnimation(activity,R.anim.dialog_top_exit)
		}
	}

}
