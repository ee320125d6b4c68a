/*
 * Anko DSL builders that let the player views be declared inside layout blocks; each one builds
 * the view with theme 0 and runs the caller's init block on it.
 */
package com.draralio.player

import android.view.ViewManager
import com.pili.pldroid.player.widget.PLVideoTextureView
import com.draralio.player.media.AceVideoView
import com.draralio.player.media.AceVideoViewSimple
import org.jetbrains.anko.custom.ankoView

/**
 * The init block is passed straight through here, while the two builders below wrap it in a
 * lambda.
 */
inline fun ViewManager.videoViewACE(init: PLVideoTextureView.()-> Unit) = ankoView(::PLVideoTextureView, theme = 0 , init = init)

inline fun ViewManager.aceVideoView(init: AceVideoView.() -> Unit): AceVideoView = ankoView(::AceVideoView, theme = 0) { init() }


/**
 * 纯ace播放视频
 * */
inline fun ViewManager.aceVideoViewSimple(init: AceVideoViewSimple.()->Unit): AceVideoViewSimple = ankoView(::AceVideoViewSimple,theme = 0){init()}
