/*
 * Stores and shows a count reply only when its video ID matches the playing item, and silently
 * drops replies for any other video.
 */
package com.draralio.ace.main.home.video

import com.draralio.net.entity.VideoCountEntity

internal class AceVideoModelCountHandler(private val videoID: String, private val model: AceVideoModel) : (VideoCountEntity) -> Unit {
    override fun invoke(entity: VideoCountEntity) {
        if (videoID == model.nowPlayItem?.videoID) {
            model.nowPlayItem?.countInfo = entity.data
            model.presenter.setCount(videoID, entity.data)
        }
    }
}
