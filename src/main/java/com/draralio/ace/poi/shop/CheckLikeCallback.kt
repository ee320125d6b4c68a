package com.draralio.ace.poi.shop

import com.draralio.net.entity.CheckLikeEntity
import com.draralio.net.entity.VideoListEntity
import kotlin.jvm.functions.Function1

internal class CheckLikeCallback(private val videoId: String, private val holder: VideoItemHolder) : Function1<CheckLikeEntity, Unit> {
    override fun invoke(entity: CheckLikeEntity) {
        // Drops the result if the recycled holder is now bound to a different video.
        if (videoId == (holder.data as VideoListEntity.Item).videoID) {
            (holder.data as VideoListEntity.Item).isLike = entity.data.isLike
            holder.setLike(entity.data.isLike)
        }
    }
}
