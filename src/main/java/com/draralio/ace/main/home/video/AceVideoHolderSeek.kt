/*
 * Seeks the holder's media to the seek bar's progress; a null bar or missing media does nothing.
 */
package com.draralio.ace.main.home.video

import android.widget.SeekBar

fun seekMedia(holder: AceVideoHolder, seekBar: SeekBar?) {
    seekBar ?: return
    holder.media?.seekTo(seekBar.progress.toLong())
}
