/*
 * Dialog callback that removes the last recorded clip from the draft and reports the deletion. It
 * deletes the clip's file when the path lies under the record path, subtracts the clip's duration
 * from the running total and drops the progress bar's last node.
 */
package com.draralio.ace.buildVideo.record

import android.content.DialogInterface
import com.draralio.common.utils.videoRecordPath
import com.draralio.net.report.EventPage
import com.draralio.net.report.EventURL
import com.draralio.net.rest.ReportRest
import java.io.File

internal class DeleteLastVideoListener(
        private val presenter: RecordPresenter
) : (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) {
        val videoInfoList = presenter.recordModel.draftInfo.videoInfoList
        // Returning early on an empty list keeps removeAt(lastIndex) from throwing.
        if (videoInfoList.isEmpty()) return

        val videoInfo = videoInfoList.removeAt(videoInfoList.lastIndex)
        // param1 is the number of clips left: with three clips, lastIndex is 1 after removal, so
        // it sends "2".
        ReportRest.instance.report(EventURL.UGC_PATH,
                "action" to "delete",
                "referpage" to EventPage.RECORD_PAGE.value,
                "draft" to presenter.recordModel.draftInfo.isDraft,
                "taskid" to presenter.recordModel.draftInfo.draftID,
                "audioid" to presenter.recordModel.draftInfo.musicInfo.musicID,
                "param1" to (videoInfoList.lastIndex + 1).toString())

        // Files outside videoRecordPath are left on disk.
        if (videoInfo.videoPath.contains(videoRecordPath)) {
            val file = File(videoInfo.videoPath)
            if (file.exists()) {
                file.delete()
            }
        }

        // Clamps at zero: a total of 500 minus a 700 clip gives -200, so the total becomes 0.
        if (presenter.recordModel.run { videoTotalTime - videoInfo.videoTime.toInt() } < 0) {
            presenter.recordModel.videoTotalTime = 0
        } else {
            presenter.recordModel.videoTotalTime -= videoInfo.videoTime.toInt()
        }

        presenter.activity?.progressbar?.removeLastNode()
    }
}
