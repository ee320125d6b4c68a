/*
 * Discards all recorded clips in the current draft, then reports the action and navigates back.
 * For each clip it may delete the file, takes its length off the model's running total and removes
 * one progress bar node. The clip list is cleared only after the loop, and the report still
 * carries the draft flag, draft id and music id.
 */
package com.draralio.ace.buildVideo.record

import android.content.DialogInterface
import com.draralio.common.utils.videoRecordPath
import com.draralio.net.report.EventPage
import com.draralio.net.report.EventURL
import com.draralio.net.rest.ReportRest
import java.io.File

internal class OutShotDiscardListener(private val presenter: RecordPresenter) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        val videoInfoList = presenter.recordModel.draftInfo.videoInfoList
        for (videoInfo in videoInfoList) {
            // Only files whose path contains videoRecordPath are deleted; clips at other paths
            // keep their files.
            if (videoInfo.videoPath.contains(videoRecordPath)) {
                val file = File(videoInfo.videoPath)
                if (null != file && file.exists()) {
                    file.delete()
                }
            }
            // Clamps the total at zero, e.g. a total of 3000 minus a 5000 clip gives 0 rather than
            // -2000.
            if (presenter.recordModel.videoTotalTime - videoInfo.videoTime.toInt() < 0) {
                presenter.recordModel.videoTotalTime = 0
            } else {
                presenter.recordModel.videoTotalTime -= videoInfo.videoTime.toInt()
            }
            // With no activity or progress bar, only node removal is skipped; the file deletion
            // and time change above have already run.
            if (null == presenter.activity || null == presenter.activity?.progressbar) {
                continue
            }
            presenter.activity?.progressbar?.removeLastNode()
        }
        videoInfoList.clear()
        ReportRest.instance.report(EventURL.UGC_PATH, "action" to "outshot", "referpage" to EventPage.RECORD_PAGE.value,
                "draft" to presenter.recordModel.draftInfo.isDraft, "taskid" to presenter.recordModel.draftInfo.draftID,
                "audioid" to presenter.recordModel.draftInfo.musicInfo.musicID)
        presenter.activity?.onBackPressed()
    }
}
