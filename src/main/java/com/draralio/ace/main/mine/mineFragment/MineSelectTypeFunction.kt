/*
 * Maps a list item to the view type code read by MineAdapterFactory. Video items and unknown items
 * give 0, badges give 1, and badges with an empty id give 2.
 */
package com.draralio.ace.main.mine.mineFragment

import com.draralio.ace.entity.BadgeListEntity
import com.draralio.net.entity.VideoListEntity

object MineSelectTypeFunction : Function1<Any,Int>{
    override fun invoke(item: Any): Int = when{
        item is VideoListEntity.Item -> 0
        item is BadgeListEntity.BadgeEntity
                && item.id.isNotEmpty() -> 1
        item is BadgeListEntity.BadgeEntity -> 2
        else -> 0
    }
}
