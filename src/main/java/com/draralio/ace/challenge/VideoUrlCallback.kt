/*
 * Tags the reply with its videoID. For the still-current item it stores the URL as both play and
 * download address, then starts playback with the item's taskID; an empty URL shows a toast
 * instead.
 */
package com.draralio.ace.challenge

import com.draralio.net.entity.VideoPlayEntity

class VideoUrlCallback( private val videoID : String,
                        private val model: ChallengeModel,
                        private val isLooping: Boolean ) : (VideoPlayEntity) -> Unit {

    override fun invoke(entity: VideoPlayEntity) {
        entity.videoID = videoID
        if (model.nowPlayItem?.videoID == videoID) { // only play if the video is still the current one
            val url = entity.getUrl()
            if (url.isEmpty()) { // 视频已删除的情况
                model.presenter.showToast("视频已删除")
                return
            }
            model.nowPlayItem?.playUrl = url
            model.nowPlayItem?.downloadUrl = url
            model.presenter.play(url, isLooping, model.nowPlayItem?.taskID)
        }
    }
}
