/*
 * Decides which presenter call follows a download URL reply: downloadUrl() when a usable URL
 * exists, hasNoUrl() when none does.
 */
package com.draralio.ace.main.home.video

import com.draralio.net.entity.DownloadEntity

internal class AceVideoModelDownloadUrlHandler(private val videoID: String, private val model: AceVideoModel) : (DownloadEntity) -> Unit{
    override fun invoke(entity: DownloadEntity) {
        val download = entity.data.url
        // A non-empty URL is stored only for the video still playing. Failing that, an earlier
        // stored URL still allows downloadUrl().
        if (download.isNotEmpty() && videoID == model.nowPlayItem?.videoID) {
            model.nowPlayItem?.downloadUrl = download
            model.presenter.downloadUrl()
        } else if (model.nowPlayItem?.downloadUrl?.isNotEmpty() == true) {
            model.presenter.downloadUrl()
        } else model.presenter.hasNoUrl()
    }
}
