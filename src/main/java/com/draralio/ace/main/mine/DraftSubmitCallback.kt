/*
 * Keeps one draft placeholder item at the head of the model's video list in step with the draft
 * list. When drafts exist, the placeholder copies the first draft's cover and dynamic cover and
 * carries the current user's ID. After updating the list, it always asks the model to request
 * audit videos and the presenter to show drafts.
 */
package com.draralio.ace.main.mine

import android.support.v4.app.FragmentActivity
import com.draralio.common.AppConfig
import com.draralio.net.entity.VideoListEntity

internal class DraftSubmitCallback(
        private val model: MineModel,
        private val activity: FragmentActivity
) : (FragmentActivity) -> Unit {

    override fun invoke(it: FragmentActivity) {
        val draftList = model.draftList
        if (null != draftList && draftList.isNotEmpty()) {
            val entity = VideoListEntity.Item().apply {
                cover = draftList.first().coverPath
                dynamicCover = draftList.first().dynamicCover
                isDraft = true
                cover = draftList.first().coverPath
                userID = AppConfig.userEntity.userID
            }

            val items = model.videoList.data.items
            // An existing draft head is replaced rather than stacked, so repeated calls leave a
            // single placeholder at the front.
            if (!items.isEmpty() && items.first.isDraft) {
                items.removeFirst()
            }
            items.addFirst(entity)
        }

        (draftList?.isNotEmpty() == true).apply {
            if (this == false) {
                val items = model.videoList.data.items
                if (!items.isEmpty() && items.first.isDraft) {
                    items.removeFirst()
                }
            }
        }

        model.apply {
            requestAuditVideo(activity)
            presenter.showDraft()
        }
    }
}
