/*
 * Copies the user, description, title, type and like and user counts from a sample-video response
 * into a new challenge-info object, then stores it on the model's current item and shows it
 * through the presenter.
 */
package com.draralio.ace.videoList

import com.draralio.net.entity.ChallengeInfoEntity
import com.draralio.net.entity.SampleVideoEntity

/**
 * 判断 ID 是否一致
 */
internal class ChallengeTitleCallback(private val videoID: String,
                                      private val model: VideoListModel) : (SampleVideoEntity) -> Unit {
    override fun invoke(entity: SampleVideoEntity) {
        val info = ChallengeInfoEntity()
        info.data.user = entity.data.user
        info.data.desc = entity.data.desc
        info.data.title = entity.data.title
        info.data.type = entity.data.type
        info.data.likeNum = entity.data.likeNum
        info.data.userNum = entity.data.userNum

        // A response that arrives after the current item has changed to another video ID is
        // dropped, so it cannot overwrite the playing item.
        if (videoID == model.nowPlayItem?.videoID) {
            model.nowPlayItem?.challengeInfo = info
            model.presenter.setChallengeTitle(info)
        }
    }
}
