/*
 * Loads pages of messages, follows or unfollows users and marks messages read through REST calls.
 * getMessageList sends the last loaded item's notifyID as a cursor, appends the returned items to
 * messageListEntity and tells the presenter which range was inserted. The isLoading flag stops
 * requests from overlapping. path picks both the endpoint and which extra parameter is sent.
 */
package com.draralio.ace.main.message.messageList

import com.draralio.ace.base.BaseModel
import com.draralio.ace.main.mine.BadgeAction
import com.draralio.ace.utils.ArgumentValue
import com.draralio.common.AppConfig
import com.draralio.common.entity.UserEntity
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.EventType
import com.draralio.net.PathNet
import com.draralio.net.entity.MessageCategoryEntity
import com.draralio.net.entity.MessageListEntity
import com.draralio.net.report.EventPage
import com.draralio.net.rest.MessageRest
import com.draralio.net.rest.UserRest
import org.greenrobot.eventbus.EventBus

class MessageListModel(val presenter: MessageListPresenter) : BaseModel() {

    private var isLoading = false
    var messageCategory: MessageCategoryEntity.Data? = null
    var pageType = ArgumentValue.MESSAGE_PAGE_FANS
    var reportPage: String = EventPage.MESSAGE_COMMENT.value

    var messageListEntity = MessageListEntity()

    var path: PathNet = PathNet.MESSAGE_FOLLOW

    fun getMessageList() {
        // Skips the call while a request is in flight, or once a response has set lastPg to 1.
        if (isLoading || messageListEntity.data.lastPg == 1) return
        isLoading = true
        val list = messageListEntity.data.items
        // The first request sends "0"; each later one sends the notifyID of the last item already
        // held.
        val lastID = if (list.isNullOrEmpty()) "0" else list.last().notifyID

        list.isNullOrEmpty()

        val paramsMap = mutableMapOf("last_message_id" to lastID)
        if (path == PathNet.MESSAGE_SYSTEM) { // 系统消息，需要object id
            messageCategory?.sender?.apply {
                paramsMap["object_id"] = userID
            }
        } else {
            // Paths other than MESSAGE_SYSTEM send the current user's token instead of an object
            // ID.
            paramsMap["yltoken"] = AppConfig.userEntity.yltoken
        }
        MessageRest.instance.getMessageList(path.value, paramsMap, success = { resultEntity ->

            val items = resultEntity.data.items
            if (!items.isNullOrEmpty()) {

                // lastPg changes only when the page has items, so an empty page leaves paging
                // open.
                messageListEntity.data.lastPg = resultEntity.data.lastPg
                // The size is taken before addAll so it marks where the new items start: with 20
                // held and 10 returned, the call is updateList(20, 10).
                val lastCount = messageListEntity.data.items.size
                messageListEntity.data.items.addAll(items)
                presenter.updateList(lastCount, items.size)

            }
            items.isNullOrEmpty()

            isLoading = false
        }, error = {
            isLoading = false
        })
    }

    fun followUser(user: UserEntity, type: Int) {
        val params = mutableMapOf("object_id" to user.userID, "type" to type.toString())
        UserRest.instance.followUser(params, {
            // isFollow is set only after the request succeeds, and only type 1 reports a follow
            // badge.
            user.isFollow = type
            if (type == 1) {
                reportBadge(BadgeAction.FOLLOW.id, user.userID)
            }
            EventBus.getDefault().post(EventMessage(EventType.FOLLOW_STATE_CHANGE,user, presenter.TAG))
        })
    }

    fun messageRead(messageID: String) {
        // Sends just one ID and passes no callback.
        MessageRest.instance.messageRead(mutableMapOf("message_ids" to messageID))
    }
}
