/*
 * Predicate that keeps only video items that are neither drafts nor in audit.
 */
package com.draralio.ace.main.mine

import com.draralio.net.entity.VideoListEntity

internal object VideoListFilter : (VideoListEntity.Item) -> Boolean {

    override fun invoke(item: VideoListEntity.Item): Boolean = !item.isDraft && !item.isAudit

}
