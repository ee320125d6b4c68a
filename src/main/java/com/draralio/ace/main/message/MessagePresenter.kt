/*
 * Connects MessageFragment with MessageModel: it starts the loads and turns the model's callbacks
 * into adapter and header updates. Clicks on the header tiles and list rows are sent by entity
 * type and view id to list, profile or video screens. All list access goes through the model's
 * messageList, which the fragment's adapter also shows. Nothing loads unless the user is logged
 * in.
 */
package com.draralio.ace.main.message

import android.graphics.Color
import android.view.View
import android.widget.Button
import com.draralio.ace.R
import com.draralio.ace.base.BasePresenter
import com.draralio.ace.main.message.messageList.MessageListActivity
import com.draralio.ace.main.mine.mineActivity.MineActivity
import com.draralio.ace.umeng.UmengProxy
import com.draralio.ace.utils.ArgumentKey
import com.draralio.ace.utils.ArgumentValue
import com.draralio.ace.videoList.VideoListActivity
import com.draralio.common.AppConfig
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.EventType
import com.draralio.common.utils.UMengEventID
import com.draralio.net.entity.MessageCategoryEntity
import com.draralio.net.entity.MessageCountEntity
import com.draralio.net.entity.MessageItem
import com.draralio.net.report.EventPage
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textColorResource

class MessagePresenter(private val fragment: MessageFragment) : BasePresenter(fragment.activity) {
    /**
     * Lazy, so the model and its list exist only once first used.
     */
    private val model: MessageModel by lazy { MessageModel(this) }

    fun initData() {
        // Logged-out users get no event and no requests.
        if (!AppConfig.isLogin) return
        sendEvent(EventMessage(EventType.MESSAGE_SHOW))
        model.requestMessage()
        model.requestCount()
    }

    fun clickHead(view: View) {
        when(view.id) {
            R.id.message_fragment_head_comment -> {
                // Each tile clears that type's unread state on the server (2, 1 or 3), resets its
                // header badge at once, and opens the list page for that type.
                model.clearMessageRead(2)
                fragment.headView?.clearComment()
                fragment.requireActivity().startActivity<MessageListActivity>(ArgumentKey.MESSAGE_PAGE_TYPE.value to ArgumentValue.MESSAGE_PAGE_COMMENT)
            }
            R.id.message_fragment_head_like -> {
                model.clearMessageRead(1)
                fragment.headView?.clearLike()
                fragment.requireActivity().startActivity<MessageListActivity>(ArgumentKey.MESSAGE_PAGE_TYPE.value to ArgumentValue.MESSAGE_PAGE_LIKE)
            }
            R.id.message_fragment_head_fans -> {
                model.clearMessageRead(3)
                fragment.headView?.clearFans()
                fragment.requireActivity().startActivity<MessageListActivity>(ArgumentKey.MESSAGE_PAGE_TYPE.value to ArgumentValue.MESSAGE_PAGE_FANS)
            }
        }
    }

    /**
     * Position indexes messageList directly. Only an empty list is guarded against, so the
     * position must be within range.
     */
    fun clickItem(view: View, position: Int) {
        if (model.messageList.isNotEmpty()) {
            when(val entity = model.messageList[position]) {
                is MessageCategoryEntity.Data -> {
                    // A fixed sender ID picks the call page. Any other category opens the system
                    // page and passes the entity to it.
                    if (entity.sender?.userID == "m2jYbvLJZ51W") {//通话记录
                        fragment.requireActivity().startActivity<MessageListActivity>(ArgumentKey.MESSAGE_PAGE_TYPE.value to ArgumentValue.MESSAGE_PAGE_CALL)
                    } else {//系统消息
                        fragment.requireActivity().startActivity<MessageListActivity>(ArgumentKey.MESSAGE_PAGE_TYPE.value to ArgumentValue.MESSAGE_PAGE_SYSTEM, ArgumentKey.MESSAGE_PAGE_SYSTEM_CATEGORY.value to entity)
                    }
                }
                is MessageItem -> {
                    when(view.id) {
                        R.id.message_list_avatar -> {//点击头像
                            // Type 6 rows also log a separate analytics event for avatar clicks.
                            if (entity.msgType == 6) {
                                UmengProxy.onEvent(fragment.activity,UMengEventID.SIMILAR_USER_CLICK.value)
                            }
                            entity.sender?.let {
                                fragment.requireActivity().startActivity<MineActivity>(ArgumentKey.USER_ID.value to it.userID)
                            }
                        }
                        R.id.message_list_follow -> {//点击关注按钮
                            // A logged-out user is sent to login and nothing else happens.
                            if (!AppConfig.isLogin) {
                                EventBus.getDefault().post(EventMessage(EventType.JUMP_LOGIN))
                                return
                            }
                            entity.sender?.let {
                                // Clicking follow on one's own row opens the user's own profile
                                // instead.
                                if (AppConfig.userEntity.userID != it.userID) {
                                    // The button is restyled right away. The entity's isFollow is
                                    // updated only by the model's success callback, so state 1
                                    // sends an unfollow (type 0) and any other state sends a
                                    // follow (type 1).
                                    if (it.isFollow == 1) {
                                        model.followUser(it, 0)
                                        UmengProxy.onEvent(fragment.activity,UMengEventID.USER_FOLLOW.value)
                                        view.setBackgroundResource(R.drawable.background_coloraccent_round3)
                                        (view as Button).setText(R.string.follow)
                                        view.setTextColor(Color.WHITE)
                                    } else {
                                        model.followUser(it, 1)
                                        UmengProxy.onEvent(fragment.activity,UMengEventID.USER_FOLLOW.value)
                                        view.setBackgroundResource(R.drawable.background_color434358_round3)
                                        (view as Button).setText(R.string.follow_already)
                                        view.textColorResource = R.color.color_BDBDCA
                                    }
                                } else {
                                    fragment.requireActivity().startActivity<MineActivity>(
                                        ArgumentKey.USER_ID.value to it.userID)
                                }
                            }
                        }
                        else -> {
                            // Any other click on a row marks the message read first.
                            model.messageRead(entity.notifyID)
                            // Type 8 rows open the sender's profile and never reach the video
                            // handling below.
                            if (entity.msgType == 8) {//跳转到个人主页
                                entity.sender?.let {
                                    fragment.requireActivity().startActivity<MineActivity>(ArgumentKey.USER_ID.value to it.userID)
                                }
                                return
                            }
                            if(entity.msgType == 6) {
                                UmengProxy.onEvent(fragment.activity,UMengEventID.SIMILAR_VIDEO_CLICK.value)
                            }
                            // Only the first video ID is opened. A null or empty list opens
                            // nothing.
                            entity.body.videoID?.let { list ->
                                if (list.isNotEmpty()) {
                                    fragment.requireActivity().startActivity<VideoListActivity>(ArgumentKey.VIDEO_ID.value to list.first(), ArgumentKey.REPORT_PAGE.value to EventPage.MESSAGE_PAGE.value)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A start of 0 replaces the adapter's data with the whole list. Any other start inserts count
     * rows one position later, e.g. start 3 and count 5 give rows 4 to 8.
     */
    fun notifyList(start:Int, count: Int) {
        if (start == 0) {
            fragment.messageAdapter.setNewData(model.messageList)
        } else {
            fragment.messageAdapter.notifyItemRangeInserted(start + 1, count)
        }
    }

    fun updateCount(entity: MessageCountEntity) {
        // Skipped when the fragment has no header view.
        fragment.headView?.setCount(entity.data)
    }

    fun backToHome() {
        sendEvent(EventMessage(EventType.CHANGE_TO_HOME))
    }
}
