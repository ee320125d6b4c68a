/*
 * Receives a fetched play entity and starts the now-playing holder with its url, but only if the
 * requested item is still the one now playing.
 */
package com.draralio.ace.videoList

import com.draralio.net.entity.VideoPlayEntity

internal class VideoPlayUrlHandler(
        private val id: String, private val model: VideoListModel,
        private val position: Int, private val isLooping: Boolean) : (VideoPlayEntity) -> Unit {

    override fun invoke(entity: VideoPlayEntity) {
        entity.videoID = id
        if (model.nowPlayItem?.videoID == id) {
            val url = entity.getUrl()
            // An empty url shows a fixed toast and leaves playback untouched.
            if (url.isEmpty()) {
                model.presenter.showToast("视频已删除")
                return
            }
            model.nowPlayItem?.downloadUrl = url
            model.presenter.playNowHolder(position, url, id, isLooping, model.nowPlayItem?.taskID ?: "")
        }
    }

}
