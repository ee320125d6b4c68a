/*
 * Applies a fetched download URL only if its video is still the model's current item, then tells
 * the presenter a URL is available or missing.
 */
package com.draralio.ace.videoList

import com.draralio.net.entity.DownloadEntity

class DownloadUrlCallback(private val videoID: String, private val model: VideoListModel) : (DownloadEntity) -> Unit {
    override fun invoke(entity: DownloadEntity) {
        if (videoID != model.nowPlayItem?.videoID) return
        if (entity.data.url.isNotEmpty() && videoID == model.nowPlayItem?.videoID) {
            model.nowPlayItem?.downloadUrl = entity.data.url
            model.presenter.downloadUrl()
        } else if (model.nowPlayItem?.downloadUrl?.isNotEmpty() == true) {
            model.presenter.downloadUrl()
        } else {
            model.presenter.hasNoUrl()
        }
    }
}
