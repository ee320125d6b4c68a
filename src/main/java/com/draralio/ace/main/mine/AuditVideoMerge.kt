/*
 * Strips audit-flagged items from the model's video list in place, then inserts the given items at
 * the head, or just after a leading draft. It asks the presenter to redraw the draft area only
 * when something was inserted.
 */
package com.draralio.ace.main.mine

import com.draralio.common.utils.e
import com.draralio.net.entity.VideoListEntity
import java.util.LinkedList

/**
 * 功能：移除列表中的审核视频，把 list 加到列表头部（草稿之后），并刷新草稿布局
 */
suspend fun auditVideoMerge(model: MineModel, list: List<VideoListEntity.Item>): LinkedList<VideoListEntity.Item> {
    val items = model.videoList.data.items
    model.videoList.data.items.removeAll(AuditVideoItemFilter)
    if (list.isNotEmpty()) {
        // For example, with [draft, x], two new items land at indices 1 and 2, so the draft stays
        // first.
        if (items.isNotEmpty() && items.first().isDraft)
            items.addAll(1, list)
        else items.addAll(0, list)
        e("AuditVideo ", "刷新布局")
        model.presenter.showDraft()
    }
    return items
}
