/*
 * Feeds one okdownload task into the fragment's progress view and dialog. infoReady stores the
 * total length, progress turns the offset into a percent, and taskEnd closes the dialog. A
 * completed file is passed to the media scanner and the user is told it was saved. A cancelled
 * task changes nothing, and any other end shows "下载失败".
 */
package com.draralio.ace.main.home.video

import android.media.MediaScannerConnection
import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo
import com.liulishuo.okdownload.core.cause.EndCause
import com.liulishuo.okdownload.core.listener.assist.Listener4SpeedAssistExtend
import com.liulishuo.okdownload.SpeedCalculator

/**
 * Shows the download of the playing video in the fragment's progress dialog and adds the finished
 * file to the album.
 */
class DownListener(private val presenter: AceVideoPresenter) : com.draralio.net.filedownload.DownListener() {

    /**
     * Starts at 1 so progress before infoReady does not divide by zero.
     */
    private var total: Long = 1

    override fun infoReady(task: DownloadTask, info: BreakpointInfo, fromBreakpoint: Boolean, model: Listener4SpeedAssistExtend.Listener4SpeedModel) {
        // Example: a total of 5,000,000 and an offset of 1,250,000 give 125,000,000 / 5,000,000 =
        // 25 percent.
        total = info.totalLength
    }

    override fun progress(task: DownloadTask, currentOffset: Long, taskSpeed: SpeedCalculator) {
        // Nothing is shown while the length is not positive, or while progressView is null.
        if (total > 0) presenter.fragment.progressView?.percent = (currentOffset * 100 / total).toInt()
    }

    override fun taskEnd(task: DownloadTask, cause: EndCause, realCause: Exception?, taskSpeed: SpeedCalculator) {
        when (cause) {
            EndCause.COMPLETED -> {
                presenter.fragment.progressDialog.dismiss()
                // MediaScannerConnection adds the file to the media store so it appears in the
                // gallery. A null file skips the scan, but the toast still shows.
                task.file?.let { MediaScannerConnection.scanFile(presenter.fragment.activity, arrayOf(it.absolutePath), null, null) }
                presenter.showToast("已保存到相册")
            }
            // The dialog is left as it is and no toast is shown.
            EndCause.CANCELED -> {
            }
            else -> {
                presenter.fragment.progressDialog.dismiss()
                presenter.showToast("下载失败")
            }
        }
    }
}
