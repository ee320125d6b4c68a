/*
 * Clears the model's current good when a good-info request fails, but only if that request's video
 * is still playing.
 */
package com.draralio.ace.main.home.video

internal class GoodInfoErrorHandler(private val videoID: String, private val model: AceVideoModel) : (String) -> Unit {
    override fun invoke(error: String) {
        if (videoID == model.nowPlayItem?.videoID) {
            model.nowGood = null
        }
    }
}
