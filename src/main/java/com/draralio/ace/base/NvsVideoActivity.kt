/*
 * Activity base that initialises NvsStreamingContext before the normal onCreate runs. It keeps the
 * window full screen by applying the system UI flags again whenever the system bars become
 * visible.
 */
package com.draralio.ace.base

import android.os.Build
import android.os.Bundle
import android.view.View

import com.meicam.sdk.NvsStreamingContext
import com.draralio.ace.buildVideo.NvsConfig

abstract class NvsVideoActivity : BaseActivity() {

	override fun onCreate(savedInstanceState: Bundle?) {
		//SDK初始化
		NvsStreamingContext.init(this, NvsConfig.SDKConfig.SDK_PATH.value)
		//全屏显示
		window.decorView.setOnSystemUiVisibilityChangeListener {
			if (it == View.SYSTEM_UI_FLAG_VISIBLE) {
				// API 19 and up uses sticky immersive mode, where a swipe shows the bars only
				// briefly; older versions fall back to low profile with hidden bars.
				val uiOptions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or // hide nav bar
							View.SYSTEM_UI_FLAG_FULLSCREEN or // hide status bar
							View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
				} else {
					View.SYSTEM_UI_FLAG_LOW_PROFILE or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
							View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				}
				window.decorView.systemUiVisibility = uiOptions
			}
		}
		super.onCreate(savedInstanceState)
	}

}
