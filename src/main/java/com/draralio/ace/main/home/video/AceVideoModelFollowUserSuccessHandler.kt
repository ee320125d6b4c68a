/*
 * On a successful response, stores type as the user's follow state. When type is 1 it also reports
 * a follow badge. It then posts a FOLLOW_STATE_CHANGE event that carries the user and the
 * presenter's TAG.
 */
package com.draralio.ace.main.home.video

import com.draralio.ace.main.mine.BadgeAction
import com.draralio.common.entity.BaseEntity
import com.draralio.common.entity.UserEntity
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.EventType
import org.greenrobot.eventbus.EventBus

internal class AceVideoModelFollowUserSuccessHandler(
    private val user: UserEntity,
    private val type: Int,
    private val model: AceVideoModel
) : (BaseEntity) -> Unit {
    override fun invoke(entity: BaseEntity) {
        user.isFollow = type
        // A type of 1 also resets isBlack to 0; any other type leaves it unchanged.
        user.isBlack = if (type == 1) 0 else user.isBlack
        if (type == 1) {
            model.reportBadge(BadgeAction.FOLLOW.id, user.userID)
        }
        EventBus.getDefault().post(
            EventMessage(
                EventType.FOLLOW_STATE_CHANGE,
                user,
                model.presenter.TAG
            )
        )
    }
}
