/*
 * Fetches the first twelve videos of a challenge and passes the result, with its page counter
 * incremented, to the search presenter.
 */
package com.draralio.ace.search

import com.draralio.ace.base.BaseModel
import com.draralio.ace.utils.NetPath
import com.draralio.net.entity.VideoListEntity
import com.draralio.net.rest.CommonRest

class ItemVideoModel(private val presenter: SearchPresenter) : BaseModel() {
    var videoListEntity: VideoListEntity = VideoListEntity()
    /**
     * Holds the ID from the most recent call; it is set before the request finishes.
     */
    var challengeID = ""
    fun getChallengeVideo(challengeID: String){
        this.challengeID = challengeID
        // Only a success handler is passed, so a failed request leaves videoListEntity unchanged
        // and never calls the presenter.
        CommonRest.instance
            .getData<VideoListEntity>(NetPath.CHALLENGE_VIDEO_LIST.value, mutableMapOf("challenge_id" to challengeID, "order" to "2", "pg" to "1", "sz" to "12"), success = {
                videoListEntity = it
                videoListEntity.page++
                presenter.setItemVideoList(videoListEntity, challengeID)
            })
    }

}
