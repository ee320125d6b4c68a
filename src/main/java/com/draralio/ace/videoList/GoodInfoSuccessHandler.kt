/*
 * Success callback for a good-info request tied to one video, ignoring results for videos no
 * longer playing.
 */
package com.draralio.ace.videoList

import com.draralio.net.entity.GoodInfoEntity

internal class GoodInfoSuccessHandler(private val videoID: String, private val model: VideoListModel) : (GoodInfoEntity) -> Unit {

    override fun invoke(goodInfoEntity: GoodInfoEntity) {
        if (videoID == model.nowPlayItem?.videoID) {
            model.nowGood = goodInfoEntity
            val data = goodInfoEntity.data
            // The good is stored even when hidden; it is shown only when data exists, disable
            // isn't 1 and both IDs are non-empty.
            if (null != data && data.disable != 1 && data.goodID.isNotEmpty() && data.itemID.isNotEmpty())
                model.presenter.updateGoodInfo(goodInfoEntity)
        }
    }
}
