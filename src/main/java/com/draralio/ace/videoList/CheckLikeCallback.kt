/*
 * Applies a like-status response to the model's current item and the presenter, but only while
 * that item's video ID still equals the ID that was requested.
 */
package com.draralio.ace.videoList

import com.draralio.net.entity.CheckLikeEntity

/**
 * 判断 ID 是否一致
 */
internal class CheckLikeCallback(private val videoID: String,
                                 private val model: VideoListModel) : (CheckLikeEntity) -> Unit {
    override fun invoke(entity: CheckLikeEntity) {
        if (videoID == model.nowPlayItem?.videoID) {
            model.nowPlayItem?.isLike = entity.data.isLike
            model.presenter.setLike(videoID, entity.data.isLike)
        }
    }
}
