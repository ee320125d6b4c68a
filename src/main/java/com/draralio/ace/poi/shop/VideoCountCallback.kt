package com.draralio.ace.poi.shop

import com.draralio.net.entity.VideoCountEntity
import com.draralio.net.entity.VideoListEntity
import kotlin.jvm.functions.Function1

internal class VideoCountCallback(private val videoId: String, private val holder: VideoItemHolder) : Function1<VideoCountEntity, Unit> {
    override fun invoke(entity: VideoCountEntity) {
        // Drops stale counts if the holder now shows another video. Otherwise both the item and
        // the view are updated.
        if (videoId == (holder.data as VideoListEntity.Item).videoID) {
            (holder.data as VideoListEntity.Item).countInfo = entity.data
            holder.setCount(entity.data)
        }
    }
}
