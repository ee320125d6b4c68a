/*
 * Handles a resolved play entity: it tags the entity with the requested id and, when the URL is
 * non-empty, stores it on the current item and starts playback through the presenter.
 */
package com.draralio.ace.main.home.video

import com.draralio.net.entity.VideoPlayEntity

class VideoUrlCallback(private val id: String,
                       private val model: AceVideoModel,
                       private val position:Int,
                       private val isLooping:Boolean): (VideoPlayEntity) -> Unit {
    override fun invoke(entity: VideoPlayEntity) {
        entity.videoID = id
        // A result for an item that is no longer current is dropped, so a stale response never
        // starts playback.
        if (model.nowPlayItem?.videoID == id) {
            entity.getUrl().apply {
                if (isEmpty()) {
                    model.presenter.showToast("视频已删除")
                    return
                }
                model.nowPlayItem?.playUrl = this
                model.nowPlayItem?.downloadUrl = this
                model.presenter.playNowHolder(position, this, id,isLooping,model.nowPlayItem?.taskID?:"")
            }
        }
    }
}
