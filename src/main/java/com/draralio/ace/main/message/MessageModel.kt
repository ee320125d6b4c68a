/*
 * Loads the message screen's data and sends account actions to the server, reporting results back
 * to MessagePresenter. requestMessage fetches the category messages into the shared messageList,
 * then chains requestSimilar, which appends after them, so categories always come first. After
 * each step the presenter is told which range changed. The isLoading flag covers the whole chain.
 * Count, read-state and follow requests run on their own.
 */
package com.draralio.ace.main.message

import com.draralio.ace.base.BaseModel
import com.draralio.ace.main.mine.BadgeAction
import com.draralio.common.entity.SuperEntity
import com.draralio.common.entity.UserEntity
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.EventType
import com.draralio.net.PathNet
import com.draralio.net.rest.MessageRest
import com.draralio.net.rest.UserRest
import org.greenrobot.eventbus.EventBus
import java.util.LinkedList

class MessageModel(val presenter: MessagePresenter) : BaseModel() {
    /**
     * Read by the presenter by position, so its order must match the adapter's rows.
     */
    var messageList = LinkedList<SuperEntity>()
    private var isLoading = false

    fun requestMessage() {
        if (isLoading)return
        // Stays true until requestSimilar finishes or either request fails, so repeated calls
        // can't interleave two fills of the list.
        isLoading = true
        val map = mutableMapOf<String,String>()
        map["remind_type"] ="1"
        MessageRest.instance.requestCategoryMessage(map,{
            // The list is rebuilt on each load.
            messageList.clear()
            it.data?.let {
                if (it.isNotEmpty()) {
                    messageList.addAll(0,it)
                }
            }
            if (it.data?.isEmpty() == true) {//没有系统消息
            }
            // A start of 0 makes the presenter hand the whole list to the adapter.
            presenter.notifyList(0,0)
            requestSimilar()
        },{
            isLoading = false
        })
    }

    /**
     * 同感消息，排在消息分类之后
     */
    private fun requestSimilar() {
        MessageRest.instance.getMessageList(PathNet.MESSAGE_SIMILAR.value, mutableMapOf("last_message_id" to "0"), {
            // The insert position is the current size, e.g. 3 categories give start 3 for the new
            // items.
            val start = messageList.size
            messageList.addAll(it.data.items)
            presenter.notifyList(start, it.data.items.size)
            isLoading = false
        },{
            isLoading = false
        })
    }

    fun requestCount() {
        MessageRest.instance.getMessageCount({
            presenter.updateCount(it)
        },{
        })
    }

    fun clearMessageRead(type: Int) {
        val map = mutableMapOf<String,String>()
        map["type"] = type.toString()
        MessageRest.instance.clearMessage(map)
    }

    fun followUser(user: UserEntity, type: Int) {
        val map = mutableMapOf<String,String>()
        user.userID?.let { map["object_id"] = it }
        map["type"] = type.toString()
        UserRest.instance.followUser(map,{
            // isFollow changes only on success. A type of 1 means follow and 0 unfollow, so only a
            // new follow reports a badge.
            user.isFollow = type
            if(type == 1) reportBadge(BadgeAction.FOLLOW.id, user.userID)
            // Posts with the presenter's TAG as the source.
            EventBus.getDefault().post(EventMessage(EventType.FOLLOW_STATE_CHANGE, user,presenter.TAG))
        })
    }

    fun messageRead(messageID: String) {
        val map = mutableMapOf<String,String>()
        map["message_ids"] = messageID
        MessageRest.instance.messageRead(map)
    }
}
