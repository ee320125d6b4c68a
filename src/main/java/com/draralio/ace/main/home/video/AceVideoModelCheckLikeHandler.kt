/*
 * Applies a like-check result only while its videoID still matches the model's now-playing item,
 * then updates both that item and the presenter.
 */
package com.draralio.ace.main.home.video

import com.draralio.net.entity.CheckLikeEntity

internal class AceVideoModelCheckLikeHandler(
    private val videoID: String,
    private val model: AceVideoModel
) : (CheckLikeEntity) -> Unit {
    override fun invoke(entity: CheckLikeEntity) {
        if (videoID == model.nowPlayItem?.videoID) {
            model.nowPlayItem?.isLike = entity.data.isLike
            model.presenter.setLike(videoID, entity.data.isLike)
        }
    }
}
