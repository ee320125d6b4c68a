package com.draralio.ace.videoList

import com.draralio.common.entity.UserEntity
import com.draralio.common.utils.EventMessage
import com.draralio.net.entity.VideoListEntity
import org.jetbrains.anko.AnkoAsyncContext
import java.util.LinkedList

/**
 * Off the main thread: every item of the list by the user in the message takes the new follow
 * state, so rows bound later show it.
 */
fun updateFollowTask(items: LinkedList<VideoListEntity.Item>, eventMessage: EventMessage): AnkoAsyncContext<LinkedList<VideoListEntity.Item>>.() -> Unit = {
    val user = eventMessage.message as UserEntity
    items.forEach { item ->
        if (item.user?.userID == user.userID) item.user?.isFollow = user.isFollow
    }
}
