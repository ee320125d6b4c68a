/*
 * Builds challenge info for one video from a fetched sample video by copying its user, text, type
 * and counts into a new ChallengeInfoEntity. If that video is still playing, the info is shown at
 * once. Otherwise AceVideoModelChallengeTitleUpdater handles it on an IO coroutine.
 */
package com.draralio.ace.main.home.video

import com.draralio.net.entity.ChallengeInfoEntity
import com.draralio.net.entity.SampleVideoEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class AceVideoModelChallengeTitleHandler(private val videoID: String, private val model: AceVideoModel) : (SampleVideoEntity) -> Unit{
    override fun invoke(entity: SampleVideoEntity) {
        // A sample video with an empty challengeID has no challenge, so nothing is built or shown.
        if (entity.data.challengeID.isEmpty()) return
        val challengeInfo = ChallengeInfoEntity()
        challengeInfo.data.user = entity.data.user
        challengeInfo.data.desc = entity.data.desc
        challengeInfo.data.title = entity.data.title
        challengeInfo.data.type = entity.data.type
        challengeInfo.data.likeNum = entity.data.likeNum
        challengeInfo.data.userNum = entity.data.userNum
        // Only the item now playing gets the info stored and pushed to the presenter, so a reply
        // for another video never touches the visible title.
        if (videoID  == model.nowPlayItem?.videoID) {
            model.nowPlayItem?.challengeInfo = challengeInfo
            model.presenter.setChallengeTitle(challengeInfo)
        } else {
            GlobalScope.launch(Dispatchers.IO) {
                AceVideoModelChallengeTitleUpdater(model,videoID,challengeInfo).update()
            }
        }
    }
}
