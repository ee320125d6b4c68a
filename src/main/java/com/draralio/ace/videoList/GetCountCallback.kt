/*
 * Stores a count response on the model's current item and passes it to the presenter. The response
 * is ignored if the current item's video ID no longer matches the one requested.
 */
package com.draralio.ace.videoList

import com.draralio.net.entity.VideoCountEntity

/**
 * 判断 ID 是否一致
 */
internal class GetCountCallback(private val videoID: String,
                                private val model: VideoListModel): (VideoCountEntity) -> Unit {
    override fun invoke(entity: VideoCountEntity) {
        if (videoID == model.nowPlayItem?.videoID) {
            model.nowPlayItem?.countInfo = entity.data
            model.presenter.setCount(videoID, entity.data)
        }
    }
}
