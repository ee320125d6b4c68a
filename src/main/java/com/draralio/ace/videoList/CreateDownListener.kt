package com.draralio.ace.videoList

import android.media.MediaScannerConnection
import com.draralio.net.filedownload.DownListener
import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.SpeedCalculator
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo
import com.liulishuo.okdownload.core.cause.EndCause
import com.liulishuo.okdownload.core.listener.assist.Listener4SpeedAssistExtend

/**
 * Follows a video download into the album folder: the progress dialog shows the percent, and a
 * finished file is handed to the media scanner so the gallery lists it.
 */
fun createDownListener(presenter: VideoListPresenter) = object : DownListener() {

    // Starts at 1 so progress before infoReady does not divide by zero.
    var total: Long = 1

    override fun infoReady(task: DownloadTask, info: BreakpointInfo, fromBreakpoint: Boolean, model: Listener4SpeedAssistExtend.Listener4SpeedModel) {
        total = info.totalLength
    }

    override fun progress(task: DownloadTask, currentOffset: Long, taskSpeed: SpeedCalculator) {
        if (total > 0) presenter.activity.progressView?.percent = (currentOffset * 100 / total).toInt()
    }

    override fun taskEnd(task: DownloadTask, cause: EndCause, realCause: Exception?, taskSpeed: SpeedCalculator) {
        presenter.activity.progressDialog.dismiss()
        when (cause) {
            EndCause.COMPLETED -> {
                task.file?.let { MediaScannerConnection.scanFile(presenter.activity, arrayOf(it.absolutePath), null, null) }
                presenter.showToast("已保存到相册")
            }
            // A cancel comes from closing the progress dialog and needs no message.
            EndCause.CANCELED -> {}
            else -> presenter.showToast("下载失败")
        }
    }
}
