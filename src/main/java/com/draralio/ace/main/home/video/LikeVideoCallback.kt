/*
 * Handles a successful like: it posts a LIKE_VIDEO EventMessage with the video and the presenter's
 * TAG on the default EventBus. Only when type is 1 does it also report a LIKE badge action for the
 * video.
 */
package com.draralio.ace.main.home.video

import com.draralio.ace.main.mine.BadgeAction
import com.draralio.common.entity.BaseEntity
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.EventType
import com.draralio.net.entity.VideoListEntity
import org.greenrobot.eventbus.EventBus

internal class LikeVideoCallback(private val video: VideoListEntity.Item, private val model: AceVideoModel, private val type: Int) : (BaseEntity) -> Unit {

    override fun invoke(entity: BaseEntity) {
        EventBus.getDefault().post(EventMessage(EventType.LIKE_VIDEO, video, model.presenter.TAG))
        if (type == 1) model.reportBadge(BadgeAction.LIKE.id, video.videoID)
    }
}
