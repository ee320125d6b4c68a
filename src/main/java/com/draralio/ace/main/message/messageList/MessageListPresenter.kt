/*
 * Drives the message list screen for one page type (fans, comments, likes, @ mentions or system
 * messages). initData must run first. It fills in the model's page type, request path and report
 * page, sets the title and empty-state text, and hands the model's item list to the adapter. It
 * then starts the first fetch and attaches the load-more listener. updateList hides the empty text
 * and reports inserted rows. clickItem routes taps on an avatar, a follow button or a whole row by
 * page type. message applies follow and block changes posted elsewhere to the fans list.
 */
package com.draralio.ace.main.message.messageList

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.widget.Button
import android.view.View
import com.draralio.ace.R
import com.draralio.ace.base.BasePresenter
import com.draralio.ace.challenge.ChallengeActivity
import com.draralio.ace.common.WebActivity
import com.draralio.ace.main.message.MessageCategory
import com.draralio.ace.main.mine.mineActivity.MineActivity
import com.draralio.ace.umeng.UmengProxy
import com.draralio.ace.utils.ArgumentKey
import com.draralio.ace.utils.ArgumentValue
import com.draralio.ace.videoList.VideoListActivity
import com.draralio.common.AppConfig
import com.draralio.common.entity.UserEntity
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.EventType
import com.draralio.common.utils.UMengEventID
import com.draralio.net.PathNet
import com.draralio.net.entity.MessageCategoryEntity
import com.draralio.net.report.EventPage
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.uiThread

class MessageListPresenter(private val activity: MessageListActivity) : BasePresenter(activity) {
    val model by lazy { MessageListModel(this) }
    fun clickView(view: View) {
        when (view.id) {
            R.id.title_view_leftImage -> activity.onBackPressed()
        }
    }

    fun initData(intent: Intent) {
        val pageType = intent.getSerializableExtra(ArgumentKey.MESSAGE_PAGE_TYPE.value)
        // A missing extra, or one of another type, falls back to the fans page.
        model.pageType = if (pageType is ArgumentValue) pageType else ArgumentValue.MESSAGE_PAGE_FANS
        when (model.pageType) {
            ArgumentValue.MESSAGE_PAGE_FANS -> {
                activity.titleView.titleText.setText(R.string.fans)
                activity.nullText.text = "你还没有粉丝，快去拍摄精彩视频吸引粉丝吧"
                // The fans and system branches set no reportPage, so the model keeps whatever
                // value it already had. That value is only read when a video is opened from the
                // comment, like or @ pages.
                model.path = PathNet.MESSAGE_FOLLOW
            }
            ArgumentValue.MESSAGE_PAGE_COMMENT -> {
                activity.titleView.titleText.setText(R.string.comment)
                activity.nullText.text = "你还没收到评论"
                model.path = PathNet.MESSAGE_COMMENT
                model.reportPage = EventPage.MESSAGE_COMMENT.value
            }
            ArgumentValue.MESSAGE_PAGE_LIKE -> {
                activity.titleView.titleText.setText(R.string.like)
                activity.nullText.text = "你还没有赞，赶快去拍精彩视频吧"
                model.path = PathNet.MESSAGE_LIKE
                model.reportPage = EventPage.MESSAGE_LIKE.value
            }
            ArgumentValue.MESSAGE_PAGE_CALL -> {
                activity.titleView.titleText.text = "@"
                activity.nullText.text = "还没有人@过你"
                model.path = PathNet.MESSAGE_CALL
                model.reportPage = EventPage.MESSAGE_CALL.value
            }
            ArgumentValue.MESSAGE_PAGE_SYSTEM -> {
                val data = intent.getSerializableExtra(ArgumentKey.MESSAGE_PAGE_SYSTEM_CATEGORY.value)
                // Only a MessageCategoryEntity.Data is kept. Anything else leaves the category
                // null and the title text unchanged.
                model.messageCategory = if (data is MessageCategoryEntity.Data) data else null
                model.messageCategory?.apply { activity.titleView.titleText.text = categoryName }
                activity.nullText.text = "没有消息"
                model.path = PathNet.MESSAGE_SYSTEM
            }
            else -> {
            }
        }
        // The adapter is bound before the first fetch, and the scroll listener is added only after
        // that fetch has been started.
        activity.messageAdapter.setNewData(model.messageListEntity.data.items)
        model.getMessageList()
        activity.recycle.addOnScrollListener(MessageListLoadMoreListener(activity.recycle, this))
    }

    fun updateList(positionStart: Int, itemCount: Int) {
        // The empty-state text is hidden on any insert, including an itemCount of zero.
        activity.nullText.visibility = View.GONE
        activity.messageAdapter.notifyItemRangeInserted(positionStart, itemCount)
    }

    fun clickItem(view: View, position: Int) {
        // position must be a valid index into the model's items, or this throws.
        val item = model.messageListEntity.data.items[position]
        when (view.id) {
            R.id.message_list_avatar -> {
                item.sender?.apply { activity.startActivity<MineActivity>(ArgumentKey.USER_ID.value to userID) }
            }
            R.id.message_list_follow -> {
                // A logged-out user gets a login prompt event and nothing else changes.
                if (!AppConfig.isLogin) {
                    EventBus.getDefault().post(EventMessage(EventType.JUMP_LOGIN))
                    return
                }
                item.sender?.apply {
                    // Tapping follow on your own entry opens your profile instead of toggling
                    // follow.
                    if (AppConfig.userEntity.userID != userID) {
                        // An isFollow of 1 means already followed, so this unfollows with 0. The
                        // button is restyled right after followUser is called, not from its
                        // result.
                        if (isFollow == 1) {
                            model.followUser(this, 0)
                            UmengProxy.onEvent(activity, UMengEventID.USER_FOLLOW.value)
                            view.setBackgroundResource(R.drawable.background_coloraccent_round3)
                            (view as Button).setText(R.string.follow)
                            view.setTextColor(Color.WHITE)
                        } else {
                            model.followUser(this, 1)
                            UmengProxy.onEvent(activity, UMengEventID.USER_FOLLOW.value)
                            view.setBackgroundResource(R.drawable.background_color434358_round3)
                            (view as Button).setText(R.string.follow_already)
                            view.textColorResource = R.color.color_BDBDCA
                        }
                    } else {
                        activity.startActivity<MineActivity>(ArgumentKey.USER_ID.value to userID)
                    }
                }
            }
            else -> {
                // The notification is marked read for every row tap, before any page-specific
                // navigation.
                model.messageRead(item.notifyID)
                when (model.pageType) {
                    ArgumentValue.MESSAGE_PAGE_FANS -> {
                        item.sender?.apply { activity.startActivity<MineActivity>(ArgumentKey.USER_ID.value to userID) }
                    }
                    ArgumentValue.MESSAGE_PAGE_SYSTEM -> {
                        val uri = Uri.parse(item.link)
                        // The prefix test also matches https links. Those open in WebActivity with
                        // the item title, while every other link is routed by its URI authority.
                        if (item.link.startsWith("http")) {
                            activity.startActivity<WebActivity>(ArgumentKey.URL.value to item.link, ArgumentKey.TITLE.value to item.title)
                        } else {
                            when (uri.authority) {
                                MessageCategory.USER.value -> {
                                    item.sender?.apply { activity.startActivity<MineActivity>(ArgumentKey.USER_ID.value to userID) }
                                }
                                MessageCategory.VIDEO.value -> {
                                    // Only the first video ID is used, and an empty list opens
                                    // nothing.
                                    item.body.videoID?.let {
                                        if (it.isNotEmpty()) activity.startActivity<VideoListActivity>(ArgumentKey.VIDEO_ID.value to it.first())
                                    }
                                }
                                MessageCategory.CHALLENGE.value -> {
                                    // For example, a path of "/42" gives the challenge ID "42". A
                                    // null or empty result opens nothing.
                                    val challengeID = uri.path?.replaceFirst("/", "")
                                    if (!challengeID.isNullOrEmpty()) {
                                        activity.startActivity<ChallengeActivity>(ArgumentKey.CHALLENGE_ID.value to challengeID!!)
                                    }
                                }
                            }
                        }
                    }
                    else -> {
                        // Comment, like and @ pages open the first video and pass the page's
                        // reportPage along.
                        item.body.videoID?.let {
                            if (it.isNotEmpty()) activity.startActivity<VideoListActivity>(ArgumentKey.VIDEO_ID.value to it.first(), ArgumentKey.REPORT_PAGE.value to model.reportPage)
                        }
                    }
                }
            }
        }
    }

    fun message(eventMessage: EventMessage) {
        when (eventMessage.messageType) {
            EventType.FOLLOW_STATE_CHANGE, EventType.BLACK_STATE_CHANGE -> {
                if (model.pageType == ArgumentValue.MESSAGE_PAGE_FANS) {
                    val message = eventMessage.message
                    // Events whose messageFrom equals TAG are ignored, and only UserEntity
                    // payloads are handled.
                    if (message is UserEntity && eventMessage.messageFrom != TAG && model.pageType == ArgumentValue.MESSAGE_PAGE_FANS) {
                        // The list is scanned off the main thread, and the adapter refresh is
                        // posted back to the UI thread.
                        doAsync {
                            model.messageListEntity.data.items.forEach {
                                // Senders are matched by equality with the event's user. A match
                                // copies in that user's isFollow and isBlack values.
                                if (it.sender == message) {
                                    it.sender?.apply {
                                        isFollow = message.isFollow
                                        isBlack = message.isBlack
                                    }
                                }
                            }
                            uiThread { activity.messageAdapter.notifyDataSetChanged() }
                        }
                    }
                }
            }
            else -> {
            }
        }
    }
}
