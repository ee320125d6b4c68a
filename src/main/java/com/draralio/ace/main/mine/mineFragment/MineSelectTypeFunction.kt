package com.draralio.ace.main.mine.mineFragment

import com.draralio.ace.entity.BadgeListEntity
import com.draralio.net.entity.VideoListEntity

object MineSelectTypeFunction : Function1<Any,Int>{
    override fun invoke(p1: Any): Int = when{
        p1 is VideoListEntity.Item -> 0
        // Empty-id badges fall to 2; unknown objects map to 0, the video layout.
        p1 is BadgeListEntity.BadgeEntity
                && p1.id.isNotEmpty() -> 1
        p1 is BadgeListEntity.BadgeEntity -> 2
        else -> 0
    }
}
