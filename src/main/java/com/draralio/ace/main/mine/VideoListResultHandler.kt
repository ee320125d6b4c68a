/*
 * Merges one loaded video page into MineModel's shared list, notifies the presenter of a refresh
 * or of the appended range, then clears the loading flag.
 */
package com.draralio.ace.main.mine

import com.draralio.net.entity.VideoListEntity

class VideoListResultHandler(private val isRefresh: Boolean, private val mineModel: MineModel) :
    (VideoListEntity) -> Unit {
    override fun invoke(entity: VideoListEntity) {
        //刷新时先按条件移除旧条目
        if (isRefresh) {
            mineModel.videoList.data.items.removeAll(VideoListFilter)
        }
        // A null or empty page leaves the items and lastPage unchanged.
        entity.data.items?.run {
            if (isNotEmpty()) {
                mineModel.videoList.data.lastPage = entity.data.lastPage
                if (isRefresh) {
                    mineModel.videoList.data.items.addAll(this)
                } else {
                    // With 20 items and 10 new ones, updateVideoList receives 20 and 30.
                    val startPos = mineModel.videoList.data.items.size
                    mineModel.videoList.data.items.addAll(this)
                    mineModel.presenter.updateVideoList(
                        startPos,
                        mineModel.videoList.data.items.size
                    )
                }
            }
        }
        // Runs even for an empty page, so the earlier removal is still shown.
        if (isRefresh)
            mineModel.presenter.notifyMyVideo()
        mineModel.isVideoLoading = false
    }

}
