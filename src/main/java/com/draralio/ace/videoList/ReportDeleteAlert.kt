package com.draralio.ace.videoList

import android.content.DialogInterface

/**
 * The confirm button of the delete-my-video alert: deletes the playing video.
 */
fun clickReportDelete(presenter: VideoListPresenter): (DialogInterface) -> Unit = {
    presenter.model.videoList.data.items.getOrNull(presenter.model.nowPlayPosition)?.let { presenter.model.deleteVideo(it.videoID) }
}

/**
 * The cancel button of the delete-my-video alert: only closes it.
 */
fun clickReportCancel(): (DialogInterface) -> Unit = { dialog -> dialog.dismiss() }
