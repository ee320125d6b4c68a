/*
 * Predicate object that selects video items whose isAudit flag is true.
 */
package com.draralio.ace.main.mine

import com.draralio.net.entity.VideoListEntity

/**
 * 功能：判断是否为审核中的视频
 */
object AuditVideoItemFilter : (VideoListEntity.Item) -> Boolean {
    override fun invoke(it: VideoListEntity.Item) = it.isAudit
}
