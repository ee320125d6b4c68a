package com.draralio.ace.videoList

import com.draralio.net.entity.ChallengeInfoEntity
import com.draralio.net.entity.SampleVideoEntity

/**
 * 判断 ID 是否一致
 */
internal class ChallengeTitleCallback(private val videoID: String,
                                      private val model: VideoListModel) : (SampleVideoEntity) -> Unit {
    override fun invoke(it: SampleVideoEntity) {
        // Only these six fields are copied from the sample video; the rest keep their defaults.
        val info = ChallengeInfoEntity()
        info.data.user = it.data.user
        info.data.desc = it.data.desc
        info.data.title = it.data.title
        info.data.type = it.data.type
        info.data.likeNum = it.data.likeNum
        info.data.userNum = it.data.userNum

        // A reply for a video that is no longer playing changes nothing.
        if (videoID == model.nowPlayItem?.videoID) {
            model.nowPlayItem?.challengeInfo = info
            model.presenter.setChallengeTitle(info)
        }
    }
}
