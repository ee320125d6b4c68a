/*
 * Drives a profile screen, either the signed-in user's own page or another user's, by pairing a
 * MineFragment with a MineModel. initData reads the fragment arguments, fires the model's requests
 * and wires load-more, and the public update and notify methods redraw the shared RecyclerView
 * only when the matching tab is selected. One adapter shows whichever list the tab layout selects:
 * own videos led by a draft entry, liked videos, or badges. The header sits at adapter position 0,
 * so data index i appears at position i + 1. Event messages passed to message keep counters,
 * follow and block flags, likes, drafts and the worn badge in step with changes made elsewhere,
 * and sharing first secures storage access before the share card opens.
 */
package com.draralio.ace.main.mine

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI
import com.androidadvance.topsnackbar.TSnackbar
import com.lib.sharelib.ShareUtil
import com.draralio.ace.Ace
import com.draralio.ace.R
import com.draralio.ace.base.BasePresenter
import com.draralio.ace.common.HeadFootRecycleAdapter
import com.draralio.ace.dialog.CommonDialog
import com.draralio.ace.draft.DraftActivity
import com.draralio.ace.entity.BadgeListEntity
import com.draralio.ace.main.mine.follow.FollowListActivity
import com.draralio.ace.main.mine.mineFragment.MineFragment
import com.draralio.ace.personalInfo.PersonalInfoActivity
import com.draralio.ace.qrCode.QRCodeActivity
import com.draralio.ace.report.ReportActivity
import com.draralio.ace.setting.SettingActivity
import com.draralio.ace.umeng.UmengProxy
import com.draralio.ace.utils.ArgumentKey
import com.draralio.ace.utils.ArgumentValue
import com.draralio.ace.videoList.VideoListActivity
import com.draralio.common.AppConfig
import com.draralio.common.entity.UserEntity
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.EventType
import com.draralio.common.utils.e
import com.draralio.common.utils.saveImageToAlum
import com.draralio.common.utils.checkPermissionWithAlert
import com.draralio.common.utils.UMengEventID
import com.draralio.helpers.addLoadMore
import com.draralio.net.loadUrl
import com.draralio.net.PathNet
import com.draralio.net.entity.StatEntity
import com.draralio.net.entity.VideoListEntity
import com.draralio.net.report.EventPage

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.*

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class MinePresenter(val fragment: MineFragment) : BasePresenter(fragment.activity) {

    /**
     * The model is handed this presenter and holds the lists, counters, drafts, badges, share type
     * and viewed user that the methods here read and change.
     */
    val mineModel = MineModel(this)

    /**
     * Holds the storage explanation snackbar that is currently shown, so the permission and
     * settings result handlers can dismiss it.
     */
    var storageSnackbar: TSnackbar? = null
    /**
     * One request code serves both the runtime permission request and the all-files-access
     * settings screen. Both are requested through the fragment, so their results reach
     * MineFragment and lead back to showShareCard.
     */
    private val REQUEST_STORAGE_SHARE_CODE = 50

    /**
     * Reads the fragment's views and arguments, so it must run after they exist. The adapter is
     * first pointed at the own-video list, then the FRAGMENT_MINE_FROM argument picks the source.
     * MAIN loads the signed-in user from AppConfig, and MINE_ACTIVITY reads either a full
     * USER_ENTITY or a bare USER_ID. Any other origin, such as HOME_VIEWPAGER, loads nothing here
     * and waits for an UPDATE_PERSONAL message.
     */
    fun initData() {
        (fragment.recycleView.adapter as? HeadFootRecycleAdapter)?.setNewData(mineModel.videoList.data.items)
        // When the argument is absent, mineModel.from keeps the value the model already holds.
        fragment.arguments?.get(ArgumentKey.FRAGMENT_MINE_FROM.value)?.let { mineModel.from = it as ArgumentValue }
        if (mineModel.from == ArgumentValue.MAIN) {
            //主界面
            requestDraft()
            initUserInfo(AppConfig.userEntity)
            // Empties both lists, resets their page counters and selects tab 0 before the fresh
            // requests below are sent.
            clearVideoList()
            requestMyVideoList()
            requestLikeVideoList()
            requestBadge(AppConfig.userEntity.userID)
            // The main screen has no back arrow. The header is pushed down 61dp, and the root view
            // gets bottom padding equal to mainBottomViewHeight.
            fragment.leftBack.visibility = View.GONE
            (fragment.headView.headContainer.layoutParams as RelativeLayout.LayoutParams).topMargin = fragment.requireActivity().dip(61)
            fragment.view?.let {
                it.bottomPadding = it.resources.getDimension(R.dimen.mainBottomViewHeight).toInt()
            }
        } else if (mineModel.from == ArgumentValue.MINE_ACTIVITY) {
            (fragment.arguments)?.get(ArgumentKey.USER_ENTITY.value)?.let {
                // With a full entity, drafts are loaded only when that entity is the signed-in
                // user.
                mineModel.user = it as UserEntity
                if (mineModel.user?.userID == AppConfig.userEntity.userID) {
                    requestDraft()
                }
                initUserInfo(it)
                requestMyVideoList()
                requestLikeVideoList()
                requestBadge(it.userID)
            }
            (fragment.arguments)?.get(ArgumentKey.USER_ID.value)?.let {
                // The own-user check runs even when USER_ENTITY was also given, and it switches
                // the header to the own-profile controls. The fetches below run only when no
                // entity has set mineModel.user, so nothing is requested twice.
                if (it == AppConfig.userEntity.userID) {
                    fragment.headView.otherViewContainer.visibility = View.GONE
                    fragment.headView.myViewContainer.visibility = View.VISIBLE
                    requestDraft()
                }
                if (mineModel.user == null) {
                    mineModel.requestUserInfo(it as String)
                    // getStat is skipped for an empty id. requestBadge with an empty id falls back
                    // to mineModel.user, which is still null at this point, so no badge request is
                    // made in that case.
                    if (it.isNotEmpty()) {
                        mineModel.getStat(it)
                    }
                    requestMyVideoList(it)
                    requestLikeVideoList(it)
                    requestBadge(it)
                }
            }
        }
        //滑到底部加载更多
        fragment.recycleView.addLoadMore {
            // Load-more follows the selected tab: 0 pages the own videos and 1 the liked videos,
            // while the badge tab (2) has no paging. An empty id is passed while no user is known.
            when (fragment.headView.tabLayout.selectIndex) {
                0 -> requestMyVideoList(mineModel.user?.userID ?: "")
                1 -> requestLikeVideoList(mineModel.user?.userID ?: "")
            }
        }
    }

    /**
     * Stores the entity as the viewed user and redraws the title and header. Counters are fetched
     * only for a non-empty id, so a null or empty id skips the stat request.
     */
    private fun initUserInfo(userEntity: UserEntity) {
        mineModel.user = userEntity
        updateHead(userEntity)
        userEntity.userID?.let {
            if (it.isNotEmpty()) {
                mineModel.getStat(it)
            }
        }
    }

    /**
     * Dispatches a broadcast event by type. Most branches first check that this page shows the
     * signed-in user, either opened from MAIN or with a matching id. That way, changes to the
     * viewer's own drafts, videos and likes never touch someone else's profile.
     */
    fun message(eventMessage: EventMessage) {
        when (eventMessage.messageType) {
            EventType.UPDATE_PERSONAL -> {
                // Only the page embedded in the home pager follows UPDATE_PERSONAL, whose message
                // is the user id to show. Switching to a different id clears the lists first. The
                // viewed user is then replaced by a bare entity carrying only that id, until
                // requestUserInfo and getStat fill in the rest.
                if (mineModel.from == ArgumentValue.HOME_VIEWPAGER) {
                    eventMessage.message?.let {
                        if (mineModel.user?.userID != it) {
                            clearVideoList()
                        }
                        mineModel.user = UserEntity()
                        mineModel.user?.userID = it as String

                        mineModel.requestUserInfo(it)
                        mineModel.getStat(it)
                    }
                }
            }
            EventType.UPDATE_DELETE_DRAFT -> {
                if (mineModel.from == ArgumentValue.MAIN || mineModel.user?.userID == AppConfig.userEntity.userID) {
                    eventMessage.message.let {
                        (it as? String)?.let { drafts ->
                            mineModel.draftList.removeAll { it.draftID == drafts }
                            if (mineModel.videoList.data.items != null && mineModel.videoList.data.items.isNotEmpty()) {
                                if (mineModel.draftList.size == 0 && mineModel.videoList.data.items[0].isDraft) {
                                    mineModel.videoList.data.items.removeAt(0)
                                    (fragment.recycleView.adapter as? HeadFootRecycleAdapter)?.notifyItemRemoved(1)
                                }
                            }
                        }
                    }
                }
            }
            EventType.CLEAR_DRAFT -> {
                if (mineModel.from == ArgumentValue.MAIN || mineModel.user?.userID == AppConfig.userEntity.userID) {
                    if (mineModel.videoList.data.items != null && mineModel.videoList.data.items.isNotEmpty()) {
                        // After clear() the size check always holds, so only whether items[0] is
                        // the draft placeholder decides the removal. An empty or null own-video
                        // list is left alone.
                        mineModel.draftList.clear()
                        if (mineModel.draftList.size == 0 && mineModel.videoList.data.items[0].isDraft) {
                            mineModel.videoList.data.items.removeAt(0)
                            (fragment.recycleView.adapter as? HeadFootRecycleAdapter)?.notifyItemRemoved(1)
                        }
                    }
                }
            }
            EventType.UPDATE_DRAFTS_CHANGE -> {
                if (mineModel.from == ArgumentValue.MAIN || mineModel.user?.userID == AppConfig.userEntity.userID) {
                    e(TAG, "草稿箱有改动")
                    // Drafts are reloaded from the model rather than patched, and only while the
                    // fragment is attached to an activity.
                    fragment.activity?.let {
                        mineModel.requestDraft(it)
                    }
                }
            }
            EventType.DELETE_MY_VIDEO -> {
                if (mineModel.from == ArgumentValue.MAIN || mineModel.user?.userID == AppConfig.userEntity.userID) {
                    // A deleted own video triggers refreshData, which reloads the data behind the
                    // selected tab.
                    refreshData()
                }
            }
            EventType.FOLLOW_STATE_CHANGE -> {
                // Any follow change clears the viewed user's block flag. When the message is a
                // UserEntity, every liked video whose author equals it, by UserEntity equality,
                // takes its new isFollow.
                mineModel.user?.isBlack = 0
                val isEntity = eventMessage.message is UserEntity
                if (isEntity) {
                    //更新列表中关注的状态
                    mineModel.likeVideoList.data.items.forEach {
                        if (it.user == eventMessage.message) {
                            it.user?.isFollow = (eventMessage.message as UserEntity).isFollow
                        }
                    }
                }
                // On the viewer's own profile a follow changes the following count: isFollow 1
                // adds one and any other value subtracts one. For example, followNum 12 becomes 13
                // after a follow.
                if (mineModel.user == AppConfig.userEntity) {
                    when {
                        isEntity -> {
                            val status = (eventMessage.message as UserEntity).isFollow
                            if (status == 1) {
                                mineModel.stat.data.followNum++
                            } else {
                                mineModel.stat.data.followNum--
                            }
                            updateStat(mineModel.stat)
                        }
                    }
                } else {
                    when {
                        // On another user's profile, only an event about that same user updates
                        // the follow button, the author flag on every video in their list, and
                        // their fan count by one in either direction.
                        isEntity && eventMessage.message == mineModel.user -> {
                            mineModel.user?.isFollow = (eventMessage.message as UserEntity).isFollow
                            fragment.headView.updateFollow((eventMessage.message as UserEntity).isFollow)

                            //作者有可能不存在
                            mineModel.videoList.data.items.forEach {
                                it.user?.isFollow = (eventMessage.message as UserEntity).isFollow
                            }
                            if (mineModel.user != AppConfig.userEntity) {
                                val status = (eventMessage.message as UserEntity).isFollow
                                if (status == 1) {
                                    mineModel.stat.data.fanNum++
                                } else {
                                    mineModel.stat.data.fanNum--
                                }
                                updateStat(mineModel.stat)
                            }
                        }

                    }
                }
            }
            EventType.BLACK_STATE_CHANGE -> {
                // Handled only when the event concerns the viewed user. For someone other than the
                // viewer, the follow and block flags are copied and all their listed videos are
                // marked unfollowed. Any matching author in the liked list is also set to
                // unfollowed, and the counters are then fetched again through getStat.
                if (eventMessage.message is UserEntity && eventMessage.message == mineModel.user) {
                    updateStat(mineModel.stat)
                    if (eventMessage.message != AppConfig.userEntity) {
                        mineModel.user?.isFollow = (eventMessage.message as UserEntity).isFollow
                        mineModel.user?.isBlack = (eventMessage.message as UserEntity).isBlack
                        fragment.headView.updateFollow((eventMessage.message as UserEntity).isFollow)

                        //作者有可能不存在
                        mineModel.videoList.data.items.forEach {
                            it.user?.isFollow = 0
                        }
                    }
                    mineModel.likeVideoList.data.items.forEach {
                        if (it.user == eventMessage.message) {
                            it.user?.isFollow = 0
                        }
                    }
                    if (mineModel.user?.userID != null) {
                        mineModel.getStat(mineModel.user?.userID ?: "")
                    }
                }
            }
            EventType.LIKE_VIDEO -> {
                // The message is the video whose like state changed. On the own profile an unlike
                // (isLike 0) removes it from the liked list and lowers likeNum, while a like puts
                // it at the front and raises likeNum. The list is redrawn only while the liked tab
                // is showing.
                if (eventMessage.message is VideoListEntity.Item) {
                    var item = eventMessage.message as VideoListEntity.Item
                    if (mineModel.from == ArgumentValue.MAIN || mineModel.user?.userID == AppConfig.userEntity.userID) {
                        //只更新点赞视频列表
                        if (item.isLike == 0) {
                            //此处是取消
                            mineModel.likeVideoList.data.items.remove(item)
                            mineModel.stat.data.likeNum--
                        } else {
                            mineModel.likeVideoList.data.items.addFirst(item)
                            mineModel.stat.data.likeNum++
                        }

                        fragment.headView.updateNum(mineModel.stat)
                        if (fragment.headView.tabLayout.selectIndex == 1) {
                            fragment.recycleView.adapter?.notifyDataSetChanged()
                        }
                    }
                    // Dispatchers.Main dispatches, so this block runs after the current call
                    // returns. An equal entry in the own-video list takes the new like flag and
                    // counts, and videoLikeNum moves only when the flag actually changed. Example:
                    // entry isLike 0 and event isLike 1 gives videoLikeNum + 1. The liked list
                    // gets the same sync without a counter.
                    GlobalScope.launch(Dispatchers.Main) {
                        //更新我的视频列表是否点赞的状态
                        mineModel.videoList.data.items.indexOf(item).let {
                            if (it > -1 && mineModel.videoList.data.items[it].isLike != item.isLike) {
                                mineModel.videoList.data.items[it].isLike = item.isLike
                                mineModel.videoList.data.items[it].countInfo = item.countInfo
                                if (item.isLike == 0) {
                                    mineModel.stat.data.videoLikeNum--
                                } else {
                                    mineModel.stat.data.videoLikeNum++
                                }
                                fragment.headView.updateNum(mineModel.stat)
                            }
                        }
                        //更新点赞视频列表是否点赞的状态
                        mineModel.likeVideoList.data.items.indexOf(item).let {
                            if (it > -1 && mineModel.likeVideoList.data.items[it].isLike != item.isLike) {
                                mineModel.likeVideoList.data.items[it].isLike = item.isLike
                                mineModel.likeVideoList.data.items[it].countInfo = item.countInfo
                            }
                        }
                    }
                }
            }
            // Re-reads the signed-in user from AppConfig, redrawing the header and fetching the
            // counters again.
            EventType.UPDATE_USER -> {
                if (mineModel.from == ArgumentValue.MAIN || mineModel.user?.userID == AppConfig.userEntity.userID) {
                    initUserInfo(AppConfig.userEntity)
                }
            }
            EventType.UPDATE_USE_BADGE -> {
                // Badge wearing applies only to the viewer's own profile, and the early return
                // leaves message entirely. The previously worn badge is marked unworn and its row
                // is refreshed at index + 1.
                if (mineModel.user?.userID != AppConfig.userEntity.userID) {
                    return
                }
                val badge = eventMessage.message
                mineModel.badgeUsing?.let {
                    it.isUsed = 0
                    //找到原来佩戴的，更新item的状态
                    val index = mineModel.badgeListEntity.data.indexOf(it)
                    if (index >= 0) {
                        (fragment.recycleView.adapter as? HeadFootRecycleAdapter)?.notifyItemChanged(index + 1)
                    }
                }
                //更新头像上的
                if (badge is BadgeListEntity.BadgeEntity) {
                    // A badge with isUsed 1 becomes the worn one. Otherwise an empty BadgeEntity
                    // is stored and shown in its place.
                    if (badge.isUsed == 1) {
                        updateUserBadge(badge)
                    } else {
                        updateUserBadge(BadgeListEntity.BadgeEntity())
                    }
                    //找到点击的，更新item的状态
                    val index = mineModel.badgeListEntity.data.indexOf(badge)
                    if (index >= 0) {
                        //头部是一个，列表位置加1
                        (fragment.recycleView.adapter as? HeadFootRecycleAdapter)?.notifyItemChanged(index + 1)
                    }
                }

            }
            else -> {}
        }
    }

    /**
     * Skips the draft request when the fragment has no activity, since the model's request takes
     * one.
     */
    private fun requestDraft() {
        fragment.activity?.let {
            mineModel.requestDraft(it)
        }
    }

    /**
     * 更新头部个人信息
     */
    fun updateHead(userEntity: UserEntity) {
        fragment.titleView.titleText.text = userEntity.nickName
        fragment.headView.updateUser(userEntity)
    }

    /**
     * 我的界面的点击事件
     */
    fun clickHeadView(view: View) {
        // Routes header clicks by view id; ids not listed here are ignored.
        when (view.id) {
            R.id.mine_head_setting -> {
                jumpToSetting()
            }
            R.id.mine_head -> {
                // The avatar opens personal info only on the own profile reached from MAIN.
                // Everywhere else, including the own profile opened another way, it enlarges the
                // first avatar URL, and it does nothing when there is none.
                if (mineModel.user?.userID ?: null == AppConfig.userEntity.userID && mineModel.from == ArgumentValue.MAIN) {
                    jumpToPersonal()
                } else {
                    mineModel.user?.avatarUrls?.let {
                        it.firstOrNull()?.let {
                            //点击头像放大图片
                            showAvatar(it)
                        }
                    }
                }
            }
            R.id.mine_head_code -> {
                jumpToQRCode()
            }
            R.id.mine_head_feedback -> {
                //意见反馈
                FeedbackAPI.openFeedbackActivity()
            }
            // Both counters open FollowListActivity for the viewed user and differ only in the
            // PathNet passed. Nothing opens before the user is known.
            R.id.mine_head_num_fans -> {
                mineModel.user?.let {
                    fragment.requireActivity().startActivity<FollowListActivity>(
                            ArgumentKey.FRAGMENT_MINE_FROM.value to mineModel.from,
                            ArgumentKey.USER_ENTITY.value to it,
                            ArgumentKey.PATH_NET.value to PathNet.FANS
                    )
                }
            }
            R.id.mine_head_num_follow -> {
                mineModel.user?.let {
                    fragment.requireActivity().startActivity<FollowListActivity>(
                            ArgumentKey.FRAGMENT_MINE_FROM.value to mineModel.from,
                            ArgumentKey.USER_ENTITY.value to it,
                            ArgumentKey.PATH_NET.value to PathNet.FOLLOW
                    )
                }
            }
            R.id.mine_head_more_set -> {
                // The more button shows the settings dialog for the viewer and the more dialog for
                // anyone else. The block entry is hidden for official accounts and is otherwise
                // labelled by isBlack: 1 shows unblock, and any other value shows block. blackUser
                // later reads this label to decide the direction.
                mineModel.user?.let {
                    //设置
                    if (it.userID == AppConfig.userEntity.userID) {
                        fragment.settingDialog.show()
                    } else {
                        fragment.moreDialog.show()
                        val black = fragment.moreDialog.findViewById<TextView>(R.id.mine_dialog_black)!!
                        if (it.isOfficial) {
                            black.visibility = View.GONE
                        } else {
                            black.visibility = View.VISIBLE
                            if (it.isBlack == 1) {
                                black.textResource = R.string.unblack
                            } else {
                                black.textResource = R.string.black
                            }
                        }
                    }
                }
            }
            R.id.mine_head_share -> {
                shareCard()
            }
            R.id.mine_like_count -> {
                // Builds the like-count popup in code with the Anko DSL. A 242×179dp card starts
                // 50dp down, and a 110×99dp image sits at the top of the outer layout, so the
                // image overlaps the card's top edge by 49dp. The text uses the viewed user's
                // nickname and videoLikeNum from the current stat.
                val likeView = view.context.relativeLayout {
                    relativeLayout {
                        backgroundResource = R.drawable.background_white_round9
                        textView {
                            id = R.id.mine_dialog_like_text
                            textSize = 18f
                            textColorResource = R.color.colorAccent
                            setText(R.string.like_num)
                        }.lparams {
                            centerHorizontally()
                            topMargin = dip(60)
                        }

                        textView {
                            horizontalPadding = dip(4)
                            gravity = Gravity.CENTER
                            text = "\"${mineModel.user?.nickName ?: ""}\"共获得${mineModel.stat.data.videoLikeNum}个赞"
                            textColorResource = R.color.color_616161
                        }.lparams {
                            centerHorizontally()
                            below(R.id.mine_dialog_like_text)
                            topMargin = dip(8)
                        }

                        textView {
                            textSize = 19f
                            textColor = Color.WHITE
                            gravity = Gravity.CENTER
                            backgroundResource = R.drawable.background_coloraccent_round_bottom9
                            setText(R.string.confirm)
                        }.lparams(matchParent, dip(45)) {
                            alignParentBottom()
                        }

                    }.lparams(dip(242), dip(179)) {
                        topMargin = dip(50)
                        centerHorizontally()
                    }

                    imageView {
                        setImageResource(R.mipmap.icon_likecount)
                    }.lparams(dip(110), dip(99)) {
                        centerHorizontally()
                    }
                }
                CommonDialog(likeView, R.style.AlertDialogTransparent).show()
            }
            R.id.mine_head_share_follow -> {
                // On another user's page this button means follow. A logged-out viewer is sent to
                // login through a JUMP_LOGIN event; otherwise the button is hidden and
                // followUser(1) is sent. On the main page, or when the id matches the viewer, it
                // shares the card instead.
                if (mineModel.from != ArgumentValue.MAIN) {
                    //其他人页面，item是关注 特殊处理分享
                    if (!AppConfig.isLogin) {
                        EventBus.getDefault().post(EventMessage(EventType.JUMP_LOGIN))
                        return
                    }
                    if (mineModel.user?.userID ?: null != AppConfig.userEntity.userID) {
                        fragment.headView.shareOrFollow.visibility = View.GONE
                        mineModel.followUser(1)
                        UmengProxy.onEvent(fragment.activity, UMengEventID.USER_FOLLOW.value)
                    } else {
                        shareCard()
                    }
                } else {
                    shareCard()
                }
            }
            // Unfollow path with the same login gate: it hides the button and sends followUser(0),
            // logging the same analytics event id as following.
            R.id.mine_head_share_follow_already -> {
                //其他人页面，item是关注 特殊处理分享
                if (!AppConfig.isLogin) {
                    EventBus.getDefault().post(EventMessage(EventType.JUMP_LOGIN))
                    return
                }
                fragment.headView.shareOrFollow.visibility = View.GONE
                mineModel.followUser(0)
                UmengProxy.onEvent(fragment.activity, UMengEventID.USER_FOLLOW.value)
            }
        }
    }

    /**
     * 清空数据
     */
    private fun clearVideoList() {
        // Empties both video lists, sets both lastPage values to 0 and selects tab 0, then redraws
        // the adapter so no stale rows remain.
        mineModel.videoList.data.items.clear()
        mineModel.likeVideoList.data.items.clear()
        fragment.headView.tabLayout.resSetSelect(0)
        mineModel.videoList.data.lastPage = 0
        mineModel.likeVideoList.data.lastPage = 0
        (fragment.recycleView.adapter as? HeadFootRecycleAdapter)?.let {
            it.notifyDataSetChanged()
        }
    }


    /**
     * 请求我的视频列表
     */
    fun requestMyVideoList(userId: String = "", isRefresh: Boolean = false) {
        mineModel.requestVideoList(userId, isRefresh)
    }

    /**
     * 请求点赞视频列表
     */
    fun requestLikeVideoList(userId: String = "", isRefresh: Boolean = false) {
        mineModel.requestLikeVideoList(userId, isRefresh)

    }

    fun requestBadge(userId: String = "") {
        // An empty id falls back to the viewed user's id, and if that is also missing no request
        // is made.
        if (userId.isEmpty()) {
            mineModel.user?.userID?.let {
                mineModel.requestBadgeList(it)
            }
        } else {
            mineModel.requestBadgeList(userId)
        }
    }

    /**
     * 更新我的视频列表
     */
    fun updateVideoList(start: Int, end: Int) {
        // Inserted rows are announced only while the own-video tab is shown, because the adapter
        // holds just the selected tab's list. start is shifted by one for the header and end is
        // passed as the item count. For example, (10, 5) notifies five rows starting at position
        // 11.
        if (fragment.headView.tabLayout.selectIndex == 0) {
            (fragment.recycleView.adapter as? HeadFootRecycleAdapter)?.notifyItemRangeInserted(start + 1, end)
        }
    }

    /**
     * 更新点赞视频列表
     */
    fun updateLikeVideoList(start: Int, end: Int) {
        // Same as updateVideoList, for the liked tab at index 1.
        if (fragment.headView.tabLayout.selectIndex == 1) {
            (fragment.recycleView.adapter as? HeadFootRecycleAdapter)?.notifyItemRangeInserted(start + 1, end)
        }
    }

    /**
     * 刷新勋章列表
     */
    fun updateBadgeList() {
        // Badge results redraw the whole list, and only while the badge tab (2) is selected.
        if (fragment.headView.tabLayout.selectIndex == 2) {
            (fragment.recycleView.adapter as? HeadFootRecycleAdapter)?.notifyDataSetChanged()
        }
    }

    /**
     * 刷新草稿箱
     */
    fun showDraft() {
        // Drafts appear in the own-video tab, so the list is redrawn only when tab 0 is selected.
        if (fragment.headView.tabLayout.selectIndex == 0) {
            (fragment.recycleView.adapter as? HeadFootRecycleAdapter)?.notifyDataSetChanged()
        }
    }

    /**
     * item的点击事件
     */
    fun clickItem(v: View, position: Int) {
        // position is a data index, not an adapter position. On the badge tab, an out-of-range
        // position or a badge with an empty id is ignored.
        if (fragment.headView.tabLayout.selectIndex == 2) {
            //勋章
            mineModel.badgeListEntity.data.getOrNull(position)?.let {
                if (it.id.isNotEmpty()) {
                    clickBadge(it)
                }
            }
        } else {
            //视频列表
            val list = if (fragment.headView.tabLayout.selectIndex == 0) mineModel.videoList else mineModel.likeVideoList
            val data = list.data.items
            // Returns early for a null or empty list or a position outside it, for example a click
            // arriving after the list was cleared.
            if (data == null || data.isEmpty() || position < 0 || position >= data.size) {
                return
            }
            if (data[position].isDraft) {
                //草稿
                fragment.activity?.let {
                    // Opening drafts needs external-storage write access. checkPermissionWithAlert
                    // handles the request, and only its success callback starts DraftActivity with
                    // the whole draft list.
                    it.checkPermissionWithAlert(
                            "没有读写SD卡权限，无法查看草稿\uD83D\uDE22",
                            success = {
                                fragment.requireActivity().startActivity<DraftActivity>(
                                        ArgumentKey.DRAFTS.value to mineModel.draftList
                                )
                            },
                            permission = Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                }
            } else {
                // A video still under review that has no cover yet only shows a toast.
                if (data[position].isAudit && data[position].cover.isEmpty()) {
                    //视频审核中
                    showToast("视频审核中")
                } else {
                    // Playback needs the viewed user, so with none set the click does nothing.
                    mineModel.user?.let { user ->
                        var clickPosition = position
                        var videoListEntity = VideoListEntity()
                        var videoType = ArgumentValue.VIDEO_TYPE_MINE

                        //我的 视频item类型
                        if (fragment.headView.tabLayout.selectIndex == 0) {
                            // For the own tab a new list keeps non-draft items plus drafts that
                            // are audited and have a cover, and the clicked index is remapped into
                            // it. Example: items [draft, A, B] with a click at 2 gives the
                            // filtered list [A, B] and clickPosition 1. The liked tab passes its
                            // list unchanged.
                            videoListEntity.data.lastPage = mineModel.videoList.data.lastPage
                            mineModel.videoList.data.items.forEach {
                                if (!it.isDraft || (it.isAudit && it.cover.isNotEmpty()))
                                    videoListEntity.data.items.add(it)
                            }
                            clickPosition = videoListEntity.data.items.indexOf(mineModel.videoList.data.items[clickPosition])
                            videoType = ArgumentValue.VIDEO_TYPE_MINE
                        } else {
                            videoType = ArgumentValue.VIDEO_TYPE_LIKE
                            videoListEntity = mineModel.likeVideoList
                        }
                        // The report page is chosen by tab and owner: the work page or the like
                        // page, each in a mine and an other variant.
                        val page = if (fragment.headView.tabLayout.selectIndex == 0) (if (user.userID == AppConfig.userEntity.userID) EventPage.MINE_WORK_PAGE else EventPage.OTHER_WORK_PAGE)
                        else (if (user.userID == AppConfig.userEntity.userID) EventPage.MINE_LIKE_PAGE else EventPage.OTHER_LIKE_PAGE)
                        (fragment.activity?.application as? Ace)?.videoList = videoListEntity.copyInstance()
                        // The video list reaches VideoListActivity through a copy stored on the
                        // Ace application object, while the intent itself carries an empty
                        // VideoListEntity. If the application is not Ace, nothing is stored.
                        fragment.requireActivity().startActivity<VideoListActivity>(
                                ArgumentKey.USER_ENTITY.value to user,
                                ArgumentKey.VIDEO_ENTITY.value to VideoListEntity(),
                                ArgumentKey.VIDEO_ENTITY_TYPE.value to videoType,
                                ArgumentKey.VIDEO_SELECT_POSITION.value to clickPosition,
                                ArgumentKey.REPORT_PAGE.value to page.value
                        )
                    }
                }
            }
        }
    }

    /**
     * Badges can be acted on only on the viewer's own page. A badge with status 0 opens
     * BadgeDialog, and any other status opens BadgeOKDialog.
     */
    private fun clickBadge(badgeEntity: BadgeListEntity.BadgeEntity) {
        if (AppConfig.userEntity.userID != mineModel.user?.userID) {
            return
        }
        fragment.activity?.let {
            if (badgeEntity.status == 0) {
                BadgeDialog(it).show(mutableListOf(badgeEntity))
            } else {
                //佩戴弹窗
                BadgeOKDialog(it).show(mutableListOf(badgeEntity))
            }
        }
    }


    /**
     * 跳转到我的资料
     */
    fun jumpToPersonal() {
        // This jump, like the setting and QR code jumps below, also dismisses the settings dialog
        // after starting the activity.
        fragment.requireActivity().startActivity<PersonalInfoActivity>()
        fragment.settingDialog.dismiss()
    }

    /**
     * 跳转到设置界面
     */
    fun jumpToSetting() {
        fragment.requireActivity().startActivity<SettingActivity>()
        fragment.settingDialog.dismiss()
    }

    /**
     * 跳转到二维码
     */
    fun jumpToQRCode() {
        fragment.requireActivity().startActivity<QRCodeActivity>()
        fragment.settingDialog.dismiss()
    }

    /**
     * 分享卡片
     */
    fun shareCard() {
        // Closes whichever menu dialog is open, then runs the storage permission flow, which ends
        // in showShareCard once access is confirmed.
        dismissDialog()
        requestStoragePermissionForShare()
    }

    /**
     * 显示图片放大反馈框
     */
    fun showImageDialog() {
        // The enlarged image is loaded only when the share dialog already holds a non-empty
        // imagePath.
        fragment.imageDialog.show()
        fragment.shareDialog.imagePath?.let {
            if (it.isNotEmpty()) {
                fragment.imageShare.loadUrl(it)
            }
        }
    }

    /**
     * 显示头像放大反馈框
     */
    private fun showAvatar(url: String) {
        // The scale animation is set before show() so it applies to this opening.
        fragment.avatarDialog.setAnimations(R.style.dialog_style_scale)
        fragment.avatarDialog.show()
        fragment.avatar.loadUrl(url, R.drawable.background_black_transparent_round3, false)
    }

    fun dismissAvatarDialog() {
        fragment.avatarDialog.dismiss()
    }

    /**
     * 隐藏图片放大反馈框
     */
    fun dismissImageDialog() {
        fragment.imageDialog.dismiss()
    }

    /**
     * 举报
     */
    fun reportUser() {
        // Opens the report screen only when the viewed user has a non-empty id.
        dismissDialog()
        mineModel.user?.userID?.let { userID ->
            if (userID.isNotEmpty()) {
                fragment.requireActivity().startActivity<ReportActivity>(
                        ArgumentKey.REPORT.value to ArgumentValue.REPORT_USER,
                        ArgumentKey.REPORT_ID.value to userID
                )
            }
        }
    }

    /**
     * 拉黑
     */
    fun blackUser() {
        // Logged-out viewers are sent to login. The direction comes from the dialog's current
        // label: the block label asks for confirmation before blackUser(1), while any other label
        // calls blackUser(0) at once.
        dismissDialog()
        if (!AppConfig.isLogin) {
            EventBus.getDefault().post(EventMessage(EventType.JUMP_LOGIN))
            return
        }
        val view = fragment.moreDialog.findViewById<TextView>(R.id.mine_dialog_black)!!
        if (view.text == fragment.resources.getString(R.string.black)) {
            fragment.requireActivity().alert {
                message = "拉黑此人后，TA的视频将不会再被推荐，确定要拉黑吗"
                positiveButton(android.R.string.ok) {
                    mineModel.blackUser(1)
                    view.textResource = R.string.black
                }
                negativeButton(android.R.string.cancel) {}
            }.show()
        } else {
            mineModel.blackUser(0)
            view.textResource = R.string.black
        }
    }

    /**
     * 各个对话框的消失
     */
    fun dismissDialog() {
        // Which dialog closes depends on whose page this is, matching the choice made for the more
        // button. With no user, nothing is dismissed.
        mineModel.user?.let {
            if (it.userID != AppConfig.userEntity.userID) {
                fragment.moreDialog.dismiss()
            } else {
                fragment.settingDialog.dismiss()
            }
        }
    }

    /**
     * 监听上滚标签固定在标题状态 上滚头部逐渐消失
     */
    fun onScrolled() {
        // Pins the tab bar once the header's bottom rises to the title height plus the tab height.
        // The tab layout, the first child of tabContainer, then moves into titleContainer, and it
        // moves back when the header scrolls down again. The childCount checks make each move
        // happen once despite repeated scroll calls.
        val headerBottom = fragment.headView.bottom
        val pinHeight = fragment.titleView.height + fragment.headView.tabContainer.height
        if (headerBottom <= pinHeight) {
            if (fragment.headView.tabContainer.childCount > 0) {
                fragment.headView.tabContainer.removeViewAt(0)
                fragment.titleContainer.addView(fragment.headView.tabLayout)
            }
        } else {
            if (fragment.titleContainer.childCount > 1) {
                fragment.titleContainer.run {
                    removeViewAt(1)
                    fragment.headView.tabContainer.addView(fragment.headView.tabLayout)
                }
            }
        }
        // The title fades in over a band about 300px tall. Example: titleView.bottom 100 and tab
        // height 50 give min 150 and max 460, so headerBottom 310 gives (460 − 310) / 300 = 0.5.
        // Below min the title is opaque, and above max it is fully transparent.
        val min = fragment.titleView.bottom + fragment.headView.tabContainer.height
        val max = fragment.titleView.bottom + fragment.headView.tabContainer.height + 310
        when (headerBottom) {
            in min..max -> {
                fragment.titleView.alpha = (max - headerBottom) / 300.toFloat()
            }
            else -> {
                if (headerBottom < min) {
                    fragment.titleView.alpha = 1f
                } else {
                    fragment.titleView.alpha = 0f
                }
            }
        }
    }

    /**
     * tabLayout 选择项更改
     */
    fun onTabSelect(position: Int) {
        (fragment.recycleView.adapter as? HeadFootRecycleAdapter)?.let {
            // The item decoration is removed first and re-added only for the two video tabs, so it
            // is never added twice and the badge tab has none. The adapter is then pointed at the
            // selected list, and refreshData reloads it when this is the viewer's own page.
            fragment.recycleView.removeItemDecoration(fragment.itemDecoration)
            when (position) {
                0 -> {//我的
                    fragment.recycleView.addItemDecoration(fragment.itemDecoration)
                    it.setNewData(mineModel.videoList.data.items)
                    refreshData()
                }
                1 -> {//点赞
                    fragment.recycleView.addItemDecoration(fragment.itemDecoration)
                    it.setNewData(mineModel.likeVideoList.data.items)
                    refreshData()
                }
                2 -> {//勋章
                    it.setNewData(mineModel.badgeListEntity.data)
                    refreshData()
                }
            }
        }
    }

    /**
     * 分享列表item事件
     */
    fun clickShareItem(position: Int) {
        fragment.shareDialog.dismiss()
        //友盟分享统计
        UmengProxy.onEvent(fragment.activity, UMengEventID.SHARE_PLATFORM.value)
        // Nothing is shared unless the viewed user has shareInfo. The share is reported through
        // feedBackShare before any platform is chosen, and a negative position stops after that
        // report.
        mineModel.user?.shareInfo?.let { pinfo ->
            mineModel.user?.userID?.let { userId -> mineModel.feedBackShare(userId, "0") }
            if (position >= 0) {
                val shareEntity = ShareUtil.ShareEntity().apply {
                    // An empty description falls back to a fixed slogan. The default shareUrl is
                    // replaced by shareInfo.url when that is non-empty, and the first avatar
                    // becomes the thumbnail.
                    desc = if (pinfo.desc.isEmpty()) "每个人都是生活中的高手" else pinfo.desc
                    title = pinfo.title
                    shareUrl = "http://www.videoshare.example"
                    mineModel.user?.avatarUrls?.let {
                        if (it.isNotEmpty()) {
                            shareImg = it.first()
                        }
                    }
                    if (pinfo.url.isNotEmpty()) {
                        shareUrl = pinfo.url
                    }
                    imgPath = fragment.shareDialog.imagePath
                }

                // 0 maps to WEIXIN_CIRCLE, 1 to WEIXIN, 2 to TENCENT, 3 to QZONE and 4 to WEIBO;
                // any other value falls back to WEIXIN.
                val plateForm = when (position) {
                    0 -> ShareUtil.YLPlateForm.WEIXIN_CIRCLE
                    1 -> ShareUtil.YLPlateForm.WEIXIN
                    2 -> ShareUtil.YLPlateForm.TENCENT
                    3 -> ShareUtil.YLPlateForm.QZONE
                    4 -> ShareUtil.YLPlateForm.WEIBO
                    else -> ShareUtil.YLPlateForm.WEIXIN
                }

                var evenPage = EventPage.MINE_PAGE
                if (AppConfig.userEntity.userID != mineModel.user?.userID) {
                    evenPage = EventPage.OTHER_PAGE
                }

                // shareType 0, set through chooseType, shares only the rendered card image through
                // a fresh ShareEntity, while any other type shares the link entity. Both listeners
                // receive the page, own or other, and the platform.
                if (mineModel.shareType == 0) {
                    //分享图片
                    ShareUtil.ShareEntity().run {
                        imgPath = shareEntity.imgPath
                        ShareUtil.instance.shareImage(this, plateForm, ShareImageListener(evenPage, this@MinePresenter, plateForm))
                    }
                } else {
                    ShareUtil.instance.share(
                            fragment.activity!!,
                            shareEntity,
                            plateForm,
                            ShareUrlListener(evenPage, this, plateForm)
                    )
                }
            }
        }
    }


    /**
     * 切换分享方式
     */
    fun chooseType(type: Int) {
        // Keeps the model's shareType and the dialog's visible mode in step; clickShareItem reads
        // the model's value.
        mineModel.shareType = type
        fragment.shareDialog.changeType(type)
    }

    /**
     * 保存到相册
     */
    fun saveImageToAlum() {
        // Does nothing until the share dialog has produced a non-empty image path.
        fragment.shareDialog.imagePath?.let { path ->
            if (path.isNotEmpty()) {
                fragment.activity?.let {
                    it.saveImageToAlum(path)
                }
                showToast("已保存到相册")
            }
        }
    }

    /**
     * 更新额外信息
     */
    fun updateStat(entity: StatEntity) {
        fragment.headView.updateNum(entity)
    }

    fun refreshData() {
        // Only the viewer's own page is refreshed, so on another user's page this does nothing.
        // Tab 0 reloads drafts, own videos, counters and user info; tab 1 reloads user info and
        // liked videos; tab 2 reloads badges.
        if (mineModel.user?.userID == AppConfig.userEntity.userID) {
            when (fragment.headView.tabLayout.selectIndex) {
                0 -> {
                    requestDraft()
                    requestMyVideoList(isRefresh = true)
                    mineModel.user?.userID?.let {
                        mineModel.getStat(it)
                    }
                    mineModel.requestUserInfo(AppConfig.userEntity.userID)
                }

                1 -> {
                    mineModel.user?.let {
                        mineModel.requestUserInfo(it.userID)
                    }
                    requestLikeVideoList(isRefresh = true)
                }

                2 -> {
                    requestBadge(AppConfig.userEntity.userID)
                }

            }
        }
    }

    fun refreshState() {
        // Re-applies the current user: the header is redrawn and the counters are fetched again.
        mineModel.user?.also {
            initUserInfo(it)
        }
    }

    /**
     * This and notifyLikeVideo redraw the full list for model changes, each gated on the tab that
     * shows its list.
     */
    fun notifyMyVideo() {
        if (fragment.headView.tabLayout.selectIndex == 0) {
            (fragment.recycleView.adapter as? HeadFootRecycleAdapter)?.notifyDataSetChanged()
        }
    }

    fun notifyLikeVideo() {
        if (fragment.headView.tabLayout.selectIndex == 1) {
            (fragment.recycleView.adapter as? HeadFootRecycleAdapter)?.notifyDataSetChanged()
        }
    }

    /**
     * Returns null for an index outside the badge list.
     */
    fun getBadgeItem(position: Int): BadgeListEntity.BadgeEntity? {
        return mineModel.badgeListEntity.data.getOrNull(position)
    }

    fun updateBadgeNum(size: Int) {
        fragment.headView.updateBadgeNum(size)
    }

    /**
     * badgeUsing must track the worn badge, so the next UPDATE_USE_BADGE can mark it unworn.
     */
    fun updateUserBadge(badgeEntity: BadgeListEntity.BadgeEntity) {
        mineModel.badgeUsing = badgeEntity
        fragment.headView.setBadge(badgeEntity)
    }

    /**
     * Result of the runtime request on API 23 to 29. The explanation snackbar is dismissed and
     * both permissions are checked again instead of reading grantResults, so the card opens only
     * when read and write are both granted now.
     */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            REQUEST_STORAGE_SHARE_CODE -> {
                storageSnackbar?.dismiss()
                if (ActivityCompat.checkSelfPermission(fragment.activity!!, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(fragment.activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    showShareCard()
                } else {
                    showToast("存储权限获取失败")
                }
            }
        }
    }

    /**
     * Return from the all-files access settings screen. Only API 30 and above is handled, since
     * only there is that screen opened and isExternalStorageManager available. The result code is
     * ignored and the current access status decides.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_STORAGE_SHARE_CODE -> {
                if (Build.VERSION.SDK_INT >= 30) {
                    storageSnackbar?.dismiss()
                    if (Environment.isExternalStorageManager()) {
                        showShareCard()
                    } else {
                        showToast("存储权限获取失败")
                    }
                }
            }
        }
    }

    /**
     * Shows an indefinite grey snackbar on the window's decor view explaining storage use. It
     * stays until a result handler dismisses it through storageSnackbar.
     */
    private fun describeStoragePermission(): TSnackbar {
        val snackbar = TSnackbar.make(fragment.activity!!.window.decorView, "外部存储权限说明: 用于读取外部存储媒体文件，如果拒绝将无法使用上述功能", TSnackbar.LENGTH_INDEFINITE)
        snackbar.setActionTextColor(Color.WHITE)
        val snackbarView = snackbar.view
        snackbarView.setPadding(10, 80, 10, 2)
        snackbarView.setBackgroundColor(Color.GRAY)
        val textView = snackbarView.findViewById<View>(R.id.snackbar_text) as TextView
        textView.setTextColor(Color.WHITE)
        snackbar.show()
        return snackbar
    }

    /**
     * Same explanation with a settings action. The action opens this package's all-files access
     * page through the fragment, so the return lands in onActivityResult with requestStorageCode.
     */
    private fun describeStoragePermissionWithAction(requestStorageCode: Int): TSnackbar {
        val snackbar = TSnackbar.make(fragment.activity!!.window.decorView, "外部存储权限说明: 用于读取外部存储媒体文件，如果拒绝将无法使用上述功能", TSnackbar.LENGTH_INDEFINITE)
        snackbar.setActionTextColor(Color.RED)
        snackbar.setAction("去设置") {
            val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
            intent.data = Uri.parse("package:" + fragment.activity?.packageName)
            fragment.startActivityForResult(intent, requestStorageCode)
        }
        val snackbarView = snackbar.view
        snackbarView.setPadding(10, 80, 10, 2)
        snackbarView.setBackgroundColor(Color.GRAY)
        val textView = snackbarView.findViewById<View>(R.id.snackbar_text) as TextView
        textView.setTextColor(Color.WHITE)
        snackbar.show()
        return snackbar
    }

    /**
     * Three paths by API level. On 30 and above, all-files access is required, and without it the
     * snackbar with its settings action is shown. On 23 to 29, READ and WRITE are requested at
     * runtime behind an explanation snackbar. Below 23 these permissions are granted at install,
     * so the card shows directly. Each path that waits for the user returns early.
     */
    private fun requestStoragePermissionForShare() {
        if (Build.VERSION.SDK_INT >= 30) {
            //Android11需要额外获取所有文件权限
            if (Environment.isExternalStorageManager()) {
                showShareCard()
            } else {
                storageSnackbar = describeStoragePermissionWithAction(REQUEST_STORAGE_SHARE_CODE)
            }
            return
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //如果没有获取存储权限，就动态获取
            if (ActivityCompat.checkSelfPermission(fragment.activity!!, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(fragment.activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                storageSnackbar = describeStoragePermission()

                fragment.requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        REQUEST_STORAGE_SHARE_CODE)
                return
            }
        }
        showShareCard()
    }

    /**
     * Shows the share dialog first, then fills it with the viewed user and the cover of the first
     * own-video item. The cover is empty when that list is empty or null, and with no user the
     * dialog stays unfilled.
     */
    fun showShareCard() {
        fragment.shareDialog.show()
        val items = mineModel.videoList.data.items
        val cover = if (items != null && !items.isEmpty()) items.first().cover else ""
        mineModel.user?.let {
            fragment.shareDialog.initShareInfo(it, cover)
        }
    }
}
