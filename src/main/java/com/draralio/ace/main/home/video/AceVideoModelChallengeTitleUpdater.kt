/*
 * Assigns the given challenge info to every item in the model's video list whose videoID matches;
 * if none match, nothing changes.
 */
package com.draralio.ace.main.home.video

import com.draralio.net.entity.ChallengeInfoEntity

internal class AceVideoModelChallengeTitleUpdater(
    private val model: AceVideoModel,
    private val videoID: String,
    private val challengeInfo: ChallengeInfoEntity
) {
    fun update() {
       for (item in model.videoList.data.items){
           if (item.videoID==videoID){
               item.challengeInfo=challengeInfo
           }
       }
    }
}
