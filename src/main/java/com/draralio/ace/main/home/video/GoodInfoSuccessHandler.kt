/*
 * Applies a good-info result only while its video is still the playing one, storing it on both the
 * model and the playing item.
 */
package com.draralio.ace.main.home.video

import com.draralio.net.entity.GoodInfoEntity

internal class GoodInfoSuccessHandler(private val videoID: String, private val model: AceVideoModel) : (GoodInfoEntity) -> Unit {
    override fun invoke(goodInfoEntity: GoodInfoEntity) {
        if (videoID == model.nowPlayItem?.videoID) {
            model.nowGood = goodInfoEntity
            model.nowPlayItem?.goodInfoEntity = goodInfoEntity
            // The presenter updates only when disable is not 1 and goodID and itemID are
            // non-empty; null data fails the ID checks.
            if (goodInfoEntity.data?.disable != 1 && (goodInfoEntity.data?.goodID?.length ?: 0) > 0 && (goodInfoEntity.data?.itemID?.length
                            ?: 0) > 0)
                model.presenter.updateGoodInfo(goodInfoEntity)
        }
    }
}
