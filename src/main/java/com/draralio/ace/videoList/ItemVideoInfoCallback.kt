/*
 * Applies fetched video details: tag and status info go onto the list's current item only if it is
 * still the requested video, and award info and signature are copied into the global user when the
 * video's user is the logged-in user.
 */
package com.draralio.ace.videoList

import com.draralio.common.AppConfig
import com.draralio.net.entity.VideoDataEntity

class ItemVideoInfoCallback(private val videoID: String, private val model: VideoListModel): ((VideoDataEntity) -> Unit) {

    override fun invoke(entity: VideoDataEntity) {
        if (entity.data != null) {
            // Skips stale responses when playback has moved on to another video.
            if (videoID == model.nowPlayItem?.videoID) {
                model.nowPlayItem?.tagInfos = entity.data!!.tagInfos
                model.nowPlayItem?.statusInfo = entity.data!!.statusInfo
            }
        }
        if (entity.data != null) {
            if (entity.data!!.user != null) {
                val user = entity.data!!.user
                if (user!!.userID == AppConfig.userEntity.userID) {
                    AppConfig.userEntity.awardInfo = user.awardInfo
                    AppConfig.userEntity.signature = user.signature
                    AppConfig.userEntity = AppConfig.userEntity
                }
            }
        }
        if (videoID == model.nowPlayItem?.videoID) {

        }

    }

}
