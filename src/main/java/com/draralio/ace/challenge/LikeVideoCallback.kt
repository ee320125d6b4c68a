/*
 * Handles the reply to a like request by posting a LIKE_VIDEO event with the video and the
 * presenter's TAG on the default EventBus.
 */
package com.draralio.ace.challenge

import com.draralio.ace.main.mine.BadgeAction
import com.draralio.common.entity.BaseEntity
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.EventType
import com.draralio.net.entity.VideoListEntity
import org.greenrobot.eventbus.EventBus

class LikeVideoCallback(
        private val video : VideoListEntity.Item,
        private val model : ChallengeModel,
        private val type: Int) : (BaseEntity) -> Unit{

    override fun invoke(response: BaseEntity) {
        EventBus.getDefault().post(EventMessage(EventType.LIKE_VIDEO,video,model.presenter.TAG))
        // Only type 1 also reports a like badge for this video; the event is posted for every
        // type.
        if (type == 1)
            model.reportBadge(BadgeAction.LIKE.id, video.videoID)

    }
}
