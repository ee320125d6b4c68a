/*
 * Stores the fetched share data on the item now playing and asks the presenter to share it with
 * the cover, but only if that item's videoID still equals videoId.
 */
package com.draralio.ace.challenge

import com.draralio.net.entity.VideoShareEntity

internal class ChallengeShareInfoHandler(private val videoId: String?,
                                    private val model: ChallengeModel,
                                    private val cover: String) : (VideoShareEntity) -> Unit {
    override fun invoke(entity: VideoShareEntity) {
        if (videoId == model.nowPlayItem?.videoID) {
            model.nowPlayItem?.shareInfo = entity.data
            model.presenter.shareTo(entity.data, cover)
        }
    }
}
