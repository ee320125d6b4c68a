/*
 * Dismisses the holder, sets the global play flag and only then starts playback.
 */
package com.draralio.ace.main.home.video

import com.draralio.common.AppConfig

fun dismissAndPlay(holder: AceVideoHolder) {
    holder.dismiss()
    AppConfig.canPlay = true
    holder.play()
}
