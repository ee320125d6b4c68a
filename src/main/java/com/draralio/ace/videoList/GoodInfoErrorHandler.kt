/*
 * Error callback for a video's good-info request: it shows the toast, and clears the good only for
 * the playing video.
 */
package com.draralio.ace.videoList

internal class GoodInfoErrorHandler(private val videoID: String, private val model: VideoListModel) : (String) -> Unit {

    override fun invoke(errorMsg: String) {
        if (videoID == model.nowPlayItem?.videoID)
            model.nowGood = null
        model.presenter.showToast(errorMsg)
    }
}
