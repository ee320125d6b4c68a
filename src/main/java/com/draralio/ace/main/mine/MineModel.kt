/*
 * Holds the state behind a user profile screen, fills it from REST calls and hands each result to
 * MinePresenter for display. The two video lists page by sending the id of the last item held.
 * Each list has its own loading flag that drops overlapping calls, and a lastPage value of 1 stops
 * further paging. Profile, stats and badges replace the cached fields on success, while follow and
 * block calls change the loaded user in place and then send an event. Most failure callbacks do
 * nothing, so the cached values stay as they were.
 */
package com.draralio.ace.main.mine

import android.content.Context
import android.support.v4.app.FragmentActivity

import com.draralio.ace.base.BaseModel
import com.draralio.ace.entity.BadgeListEntity
import com.draralio.ace.utils.ArgumentValue
import com.draralio.ace.utils.NetPath
import com.draralio.common.AppConfig
import com.draralio.common.entity.UserEntity
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.EventType
import com.draralio.dblib.dao.selectDraft
import com.draralio.dblib.entity.DraftEntity
import com.draralio.net.PathNet
import com.draralio.net.entity.AuditVideoEntity
import com.draralio.net.entity.StatEntity
import com.draralio.net.entity.VideoListEntity
import com.draralio.net.rest.CommonNewRest
import com.draralio.net.rest.CommonRest
import com.draralio.net.rest.ReportRest
import com.draralio.net.rest.UserRest

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class MineModel(val presenter: MinePresenter) : BaseModel() {
    // 用户信息
    var user: UserEntity? = null
    var shareType: Int = 0
    // 正在使用的勋章
    var badgeUsing: BadgeListEntity.BadgeEntity? = null
    var from: ArgumentValue = ArgumentValue.MAIN
    // 视频列表
    val videoList: VideoListEntity = VideoListEntity()
    // 喜欢的视频列表
    val likeVideoList = VideoListEntity()
    // 草稿数据
    var draftList: MutableList<DraftEntity> = mutableListOf()
    // 是否正在加载用户视频列表
    internal var isVideoLoading = false
    // 是否正在加载喜欢的视频列表
    private var isLikeLoading = false
    // 统计内容
    var stat: StatEntity = StatEntity()
    // 勋章列表
    var badgeListEntity: BadgeListEntity = BadgeListEntity()

    /**
     * Loads one page of the user's videos, using the last held videoID as the cursor: if the list
     * ends with videoID "v42" the request sends last_video_id=v42, while a refresh or an empty
     * list sends "0".
     */
    fun requestVideoList(userId: String = "", isRefresh: Boolean = false) {
        if (isVideoLoading) return
        val lastId = when {
            isRefresh -> "0"
            videoList.data.items.isNullOrEmpty().not() -> videoList.data.items!!.last().videoID
            else -> "0"
        }
        // Resetting lastPage on refresh lets a list that already reached its end be loaded again.
        if (isRefresh) videoList.data.lastPage = 0
        // A lastPage of 1 marks the end, so no request is made.
        if (videoList.data.lastPage == 1) {
            isVideoLoading = false
            return
        }
        // The loaded user's id takes precedence over the argument; if both are empty, no request
        // is made and the flag stays false.
        val uId = user?.userID ?: userId
        if (uId.isNotEmpty()) {
            isVideoLoading = true
            UserRest.instance.getVideoList(
                    PathNet.MY_VIDEO_LIST.value,
                    mutableMapOf("last_video_id" to lastId, "user_id" to uId),
                    {
                        // A page with no items changes nothing, even on refresh, and lastPage is
                        // only taken from a page that has items.
                        if (it.data.items.isNullOrEmpty().not()) {
                            videoList.data.lastPage = it.data.lastPage
                            if (isRefresh) {
                                videoList.data.items!!.clear()
                                videoList.data.items!!.addAll(it.data.items!!)
                                presenter.notifyMyVideo()
                            } else {
                                // Appends report the new range to the presenter: with 20 items
                                // held and 10 received, this calls updateLikeVideoList's sibling
                                // updateVideoList(20, 30), while a refresh replaces everything and
                                // asks for a full redraw.
                                val start = videoList.data.items!!.size
                                videoList.data.items!!.addAll(it.data.items!!)
                                presenter.updateVideoList(start, videoList.data.items!!.size)
                            }
                        }
                        isVideoLoading = false
                    },
                    { isVideoLoading = false })
        }
    }

    /**
     * Pages liked videos the same way as requestVideoList, but the cursor key is last_object_id,
     * though it still carries the last videoID.
     */
    fun requestLikeVideoList(userId: String, isRefresh: Boolean = false) {
        if (isLikeLoading) return
        // The flag is set before the checks below, so every early exit has to clear it again.
        isLikeLoading = true
        val lastId = when {
            isRefresh -> "0"
            likeVideoList.data.items.isNullOrEmpty().not() -> likeVideoList.data.items!!.last().videoID
            else -> "0"
        }
        if (isRefresh) likeVideoList.data.lastPage = 0
        if (likeVideoList.data.lastPage == 1) {
            isLikeLoading = false
            return
        }
        val uId = user?.userID ?: userId
        if (uId.isNotEmpty()) {
            UserRest.instance.getVideoList(
                    PathNet.LIKE_VIDEO_LIST.value,
                    mutableMapOf("last_object_id" to lastId, "user_id" to uId),
                    {
                        if (it.data.items.isNullOrEmpty().not()) {
                            likeVideoList.data.lastPage = it.data.lastPage
                            if (isRefresh) {
                                likeVideoList.data.items!!.clear()
                                likeVideoList.data.items!!.addAll(it.data.items!!)
                                presenter.notifyLikeVideo()
                            } else {
                                val start = likeVideoList.data.items!!.size
                                likeVideoList.data.items!!.addAll(it.data.items!!)
                                presenter.updateLikeVideoList(start, likeVideoList.data.items!!.size)
                            }
                        }
                        isLikeLoading = false
                    },
                    { isLikeLoading = false })
        } else {
            isLikeLoading = false
        }
    }

    /**
     * On failure the old stat is kept and the presenter is not told.
     */
    fun getStat(userID: String) {
        UserRest.instance.getStat(
                mutableMapOf("user_id" to userID),
                { stat = it; presenter.updateStat(stat) },
                {})
    }

    fun requestUserInfo(userID: String) {
        UserRest.instance.getUserInfo(
                mutableMapOf("user_id" to userID),
                {
                    // Only non-null data replaces user. When the id belongs to the signed-in user,
                    // the listed fields are copied into AppConfig.userEntity so that the global
                    // copy matches, and its other fields are left untouched.
                    it.data?.run {
                        user = this
                        if (userID == AppConfig.userEntity.userID) {
                            AppConfig.userEntity.awardInfo = awardInfo
                            AppConfig.userEntity.signature = signature
                            AppConfig.userEntity.aliasCanChange = aliasCanChange
                            AppConfig.userEntity.shareInfo = shareInfo
                            AppConfig.userEntity.alias = alias
                            AppConfig.userEntity.nickName = nickName
                            AppConfig.userEntity.isOfficial = isOfficial
                            AppConfig.userEntity.gender = gender
                            AppConfig.userEntity.avatarUrls = avatarUrls
                        }
                        presenter.updateHead(this)
                    }
                },
                {}
        )
    }

    fun followUser(type: Int) {
        // Acts on the currently loaded user, and without one nothing is sent. The user's id goes
        // out as object_id, with the type as a string.
        val target = user ?: return
        val maps = mutableMapOf("object_id" to target.userID!!, "type" to type.toString())
        // On failure the header is redrawn from target, whose isFollow has not changed, which
        // restores the shown state.
        UserRest.instance
                .followUser(maps,
                        {
                            // The check skips the event when the state already matches. A type of
                            // 1 also clears isBlack and reports the follow badge action for the
                            // target.
                            if (target.isFollow != type) {
                                target.isFollow = type
                                if (type == 1) {
                                    target.isBlack = 0
                                    reportBadge(BadgeAction.FOLLOW.id, target.userID!!)
                                }
                                presenter.sendEvent(EventMessage(EventType.FOLLOW_STATE_CHANGE, user))
                            }
                        },
                        { presenter.updateHead(target) }
                )
    }

    fun blackUser(type: Int) {
        val target = user ?: return
        // Any type other than 1 gets the unblock toast. isBlack is set to the type and the event
        // is sent in both cases, and a failure is ignored.
        val maps = mutableMapOf("object_id" to target.userID!!, "type" to type.toString())
        UserRest.instance
                .blackUser(maps,
                        {
                            if (type == 1) {
                                // Blocking also drops the follow state.
                                target.isFollow = 0
                                presenter.showToast("已拉黑")
                            } else {
                                presenter.showToast("解除拉黑")
                            }
                            target.isBlack = type
                            presenter.sendEvent(EventMessage(EventType.BLACK_STATE_CHANGE, user))
                        },
                        {
                        }
                )
    }

    fun feedBackShare(id: String, type: String) {
        // Sent without callbacks, so its result is not handled here.
        ReportRest.instance.feedBackShare(mutableMapOf("object_id" to id, "type" to type))
    }

    fun requestBadgeList(userId: String) {
        CommonNewRest.instance.getData<BadgeListEntity>(
                NetPath.BADGE_LIST.value,
                mutableMapOf("other_user_id" to userId),
                {
                    // Unlocked badges are put at the front in reverse order, and locked ones
                    // follow an empty separator entry. For the input [A unlocked, B unlocked, C
                    // locked, D locked] the list becomes [B, A, empty, C, D] with a count of 2.
                    badgeListEntity.data.clear()
                    var unlockedCount = 0
                    if (it.data.isNullOrEmpty().not()) {
                        var hadUnLock = false
                        for (i in 0 until it.data.size) {
                            if (it.data[i].status == 1) {
                                badgeListEntity.data.addFirst(it.data[i])
                                // Links each unlocked badge to the next entry in the response,
                                // whatever that entry's status, only when both share the same
                                // action; otherwise next stays null.
                                it.data[i].next = it.data.getOrNull(i + 1)
                                if (it.data[i].next?.action != it.data[i].action)
                                    it.data[i].next = null
                                unlockedCount++
                                it.data[i].apply {
                                    // The badge marked isUsed is pushed to the presenter as the
                                    // user's current badge.
                                    if (isUsed == 1) presenter.updateUserBadge(it.data[i])
                                }
                            } else {
                                // 未获得的勋章前插入一个空勋章作为分隔
                                if (!hadUnLock) {
                                    // hadUnLock makes sure only one separator is added, before the
                                    // first locked badge met.
                                    badgeListEntity.data.add(BadgeListEntity.BadgeEntity())
                                    hadUnLock = true
                                }
                                badgeListEntity.data.addLast(it.data[i])
                            }
                        }
                    }
                    // An empty or missing response leaves the list cleared and reports a count of
                    // 0.
                    presenter.updateBadgeNum(unlockedCount)
                    presenter.updateBadgeList()
                },
                {}
        )
    }

    fun requestDraft(activity: FragmentActivity) {
        // Drafts are read off the main thread. Entries with isLocal == 2 are left out, and the
        // newest createTime comes first. The audit request starts on the UI thread only after
        // this.
        activity.doAsync {
            draftList.clear()
            draftList.addAll(
                activity.selectDraft()
                    .filter { it.isLocal != 2 }
                    .sortedByDescending { it.createTime }
            )

            // The callback gets both this model and the activity, so it can reach draftList and
            // the context it needs.
            uiThread(DraftSubmitCallback(this@MineModel, activity))
        }
    }

    /**
     * Always starts from last_file_id "0", so there is no paging here. A successful result goes to
     * MineModelAuditLauncher with the context and this model, and a failure is ignored.
     */
    internal fun requestAuditVideo(context: Context) {
        CommonRest.instance.getData<AuditVideoEntity>(
                NetPath.AUDIT_VIDEO.value,
                mutableMapOf("last_file_id" to "0"),
                MineModelAuditLauncher(context, this),
                {}
        )
    }
}
