/*
 * Attaches share data to the playing item, ignoring responses that arrive after playback moved to
 * another video.
 */
package com.draralio.ace.videoList

import com.draralio.net.entity.VideoShareEntity

internal class ShareInfoHandler(private val videoID: String, private val model: VideoListModel) : (VideoShareEntity) -> Unit {

    override fun invoke(shareInfo: VideoShareEntity) {
        if (videoID == model.nowPlayItem?.videoID)
            model.nowPlayItem?.shareInfo = shareInfo.data
    }
}
