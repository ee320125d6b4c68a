/*
 * Forwards seek bar changes to the presenter's beauty handler with the bar and progress; fromUser
 * is dropped, so programmatic changes are applied too.
 */
package com.draralio.ace.buildVideo.record

import android.widget.SeekBar

internal class BeautyChangeListener(private val presenter: RecordPresenter) : (SeekBar, Int, Boolean) -> Unit {
    override fun invoke(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        presenter.onBeautyChange(seekBar,progress)
    }
}
