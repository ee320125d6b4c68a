/*
 * Handles a finished like request by broadcasting a LIKE_VIDEO event carrying the video, whatever
 * the response contains.
 */
package com.draralio.ace.videoList

import com.draralio.ace.main.mine.BadgeAction
import com.draralio.common.entity.BaseEntity
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.EventType
import com.draralio.net.entity.VideoListEntity
import org.greenrobot.eventbus.EventBus

class LikeVideoCallback(private val video: VideoListEntity.Item,
                        private val type: Int,
                        private val model: VideoListModel): ((BaseEntity) -> Unit) {

    override fun invoke(response: BaseEntity) {
        EventBus.getDefault().post(EventMessage(EventType.LIKE_VIDEO, video))
        // Only type 1 reports the like badge; other types just post the event.
        if (type == 1) {
            model.reportBadge(BadgeAction.LIKE.id, video.videoID)
        }
    }

}
