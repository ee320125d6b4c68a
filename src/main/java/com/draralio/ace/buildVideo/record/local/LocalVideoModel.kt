package com.draralio.ace.buildVideo.record.local

import com.draralio.ace.base.BaseModel
import com.draralio.ace.buildVideo.DraftInfo
import com.draralio.ace.buildVideo.VideoInfo
import com.draralio.ace.buildVideo.record.RecordModel
import com.draralio.ace.utils.getLocalVideo
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class LocalVideoModel(private val presenter: LocalVideoPresenter) : BaseModel() {
    val localVideoList: MutableList<VideoInfo> = mutableListOf()
    var draftInfo: DraftInfo = DraftInfo()

    fun requestLocalVideo() {
        doAsync {
            val videoList = presenter.fragment.activity?.getLocalVideo()
            // Without an activity the list stays as it was and no UI update is posted.
            if (videoList != null) {
                // Only videos at least RecordModel.videoCanPushTime long are kept; shorter ones
                // never reach the list.
                val filterList = videoList.filter { it.videoTime >= RecordModel.videoCanPushTime }
                // The list is the grid adapter's data: it changes on the main thread, just before the notify.
                uiThread {
                    localVideoList.clear()
                    localVideoList.addAll(filterList)
                    presenter.updateLocalVideo()
                }
            }
        }
    }
}
