/*
 * Stores a share-info result's data on the playing item, ignoring results whose video is no longer
 * the one playing.
 */
package com.draralio.ace.main.home.video

import com.draralio.net.entity.VideoShareEntity

internal class ShareInfoSuccessHandler(private val videoID: String, private val model: AceVideoModel) : (VideoShareEntity) -> Unit {
    override fun invoke(entity: VideoShareEntity) {
        if (videoID == model.nowPlayItem?.videoID) {
            model.nowPlayItem?.shareInfo = entity.data
        }
    }
}
