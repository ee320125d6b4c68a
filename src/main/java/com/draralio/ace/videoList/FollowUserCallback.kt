/*
 * After a follow request succeeds, stores the new follow type on the user and reports a follow
 * badge when the type is 1. It then posts a follow-state event that carries the user and the
 * presenter's tag.
 */
package com.draralio.ace.videoList

import com.draralio.ace.main.mine.BadgeAction
import com.draralio.common.entity.BaseEntity
import com.draralio.common.entity.UserEntity
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.EventType
import org.greenrobot.eventbus.EventBus

/**
 * 更新关注状态, 并通过 EventBus 通知关注状态变化
 */
internal class FollowUserCallback(private val user: UserEntity, private val type: Int,
                                  private val model: VideoListModel) : (BaseEntity) -> Unit {
    override fun invoke(response: BaseEntity) {
        user.isFollow = type
        // Type 1 resets isBlack to 0; any other type keeps the previous value.
        user.isBlack = if (type == 1) 0 else user.isBlack
        if (type == 1) {
            model.reportBadge(BadgeAction.FOLLOW.id, user.userID)
        }
        EventBus.getDefault().post(EventMessage(EventType.FOLLOW_STATE_CHANGE, user, model.presenter.TAG))
    }
}
