package com.draralio.ace.main.mine

import com.draralio.net.entity.VideoListEntity

internal object VideoListFilter : (VideoListEntity.Item) -> Boolean {

    /**
     * Keeps an item only when it is neither a draft nor an audit item.
     */
    override fun invoke(p1: VideoListEntity.Item): Boolean = !p1.isDraft && !p1.isAudit

}
