/*
 * Holds the state behind a user's profile and video screen: the user, their stat counts and a
 * paged video list, all loaded through UserRest and handed to the presenter. Three loaders share
 * one list: one appends after the last item, one prepends before the first, and one replaces the
 * list around a given video id. Each loader has its own busy flag, so a call made while its
 * request is pending returns at once. The flag is cleared on success and on failure. Following a
 * user updates the entity, posts a FOLLOW_STATE_CHANGE event, and bumps the local fan count.
 */
package com.draralio.ace.main.home.userAndVideo

import com.draralio.ace.base.BaseModel
import com.draralio.ace.main.mine.BadgeAction
import com.draralio.ace.utils.ArgumentValue
import com.draralio.common.entity.UserEntity
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.EventType
import com.draralio.net.PathNet
import com.draralio.net.entity.StatEntity
import com.draralio.net.entity.VideoListEntity
import com.draralio.net.rest.UserRest
import org.greenrobot.eventbus.EventBus
import kotlin.properties.Delegates

class UserVideoModel(val presenter: UserVideoPresenter) : BaseModel() {
    var user: UserEntity? = null
    var videoItem: VideoListEntity.Item? = null
    var fragmentFrom: String = ArgumentValue.MAIN.name
    var isFollowing = false
    var stat: StatEntity = StatEntity()
    var videoType: ArgumentValue = ArgumentValue.VIDEO_TYPE_LIKE

    val videoList = VideoListEntity()
    private var isVideoLoading = false //刷新视频列表控制
    private var isVideoLoadingPre = false //刷新视频列表控制
    private var isVideoLoadingMid = false //刷新视频列表控制
    /**
     * Starts at -1; the presenter is notified only when the value actually changes, and it gets
     * both the old and the new position.
     */
    var nowSelectPosition: Int by Delegates.observable(-1) { _, oldValue, newValue ->
        if (oldValue != newValue) presenter.notifyPositionSelect(oldValue, newValue)
    }

    //获取用户状态数据，点赞 粉丝 等
    fun getStat(userID: String) {
        UserRest.instance.getStat(mutableMapOf("user_id" to userID), { stat = it; presenter.updateStat(stat) }, { })
    }

    fun requestUserInfo(userID: String) {
        UserRest.instance.getUserInfo(mutableMapOf("user_id" to userID), {
            it.data?.let {
                user = it
                presenter.updateHead(it)
            }
        }, { })
    }

    fun requestVideoList(userId: String = "") {
        if (isVideoLoading) return
        //先读取已有结果判断是不是空列表，如果不是根据ID刷新
        val items = videoList.data.items
        // When the list is empty, "0" is sent as last_video_id.
        val lastId = if (!items.isNullOrEmpty()) {
            items.last().videoID
        } else {
            "0"
        }
        // A stored lastPage of 1 stops any further forward paging, so no request is made.
        if (videoList.data.lastPage == 1) {
            isVideoLoading = false //强制关闭加载
            return
        }
        isVideoLoading = true
        // The size is captured before the request so the presenter gets the appended range, e.g.
        // 10 existing plus 5 new gives updateVideoList(10, 15).
        val currentSize = videoList.data.items.size
        UserRest.instance.getVideoList(PathNet.MY_VIDEO_LIST.value, mutableMapOf("last_video_id" to lastId,
                "user_id" to userId), { entity ->
            entity.data.items?.let {
                if (it.isNotEmpty()) {
                    // lastPage is only taken from a non-empty batch; an empty batch leaves it
                    // unchanged.
                    videoList.data.lastPage = entity.data.lastPage
                    videoList.data.items.addAll(it) //追加新数据
                    presenter.updateVideoList(currentSize, videoList.data.items.size)
                }
            }
            isVideoLoading = false
        }, { isVideoLoading = false })
    }

    fun requestVideoListPre(userId: String = "") {
        if (isVideoLoadingPre) return
        //先读取已有结果判断是不是空列表，如果不是根据ID刷新
        val videoItemList = videoList.data.items
        val firstId = if (!videoItemList.isNullOrEmpty()) {
            videoItemList.first().videoID
        } else {
            "0"
        }
        // A firstPage of 1 stops backward paging, just as lastPage does going forward.
        if (videoList.data.firstPage == 1) {
            isVideoLoadingPre = false //强制关闭加载
            return
        }
        isVideoLoadingPre = true
        UserRest.instance.getVideoListPre(PathNet.MY_VIDEO_LIST_PRE.value, mutableMapOf("first_video_id" to firstId,
                "user_id" to userId), { entity ->
            videoList.data.firstPage = entity.data.lastPage
            entity.data.items?.let {
                if (it.isNotEmpty()) {
                    // New items go in at index 0, so the presenter is told (0, count), e.g. 3
                    // prepended items give (0, 3).
                    videoList.data.items.addAll(0, it) //追加新数据
                    presenter.updateVideoList(0, it.size)
                }
            }
            isVideoLoadingPre = false
        }, { isVideoLoadingPre = false })
    }

    //定位用户视频列表某一项
    fun requestVideoListMid(userId: String = "", middleID: String) {
        if (isVideoLoadingMid) return
        isVideoLoadingMid = true
        // This call does not check the paging values; it only checks its own busy flag.
        UserRest.instance.getVideoListMid(mutableMapOf("middle_video_id" to middleID,
                "user_id" to userId), { entity ->
            videoList.data.firstPage = entity.data.lastPage
            entity.data.items?.let {
                if (it.isNotEmpty()) {
                    // The old list is cleared only when the response has items, so an empty reply
                    // keeps the current list.
                    videoList.data.items.clear()
                    videoList.data.items.addAll(0, it)
                    presenter.updateVideoListMid(userId)
                }
            }
            isVideoLoadingMid = false
        }, { isVideoLoadingMid = false })
    }

    //关注用户
    fun followUser(user: UserEntity, type: Int) {
        // Blocks a second follow request until the first one succeeds or fails.
        if (isFollowing) return
        isFollowing = true
        val map = mutableMapOf("object_id" to user.userID, "type" to type.toString())
        UserRest.instance.followUser(map, {
            // type is stored as isFollow; a type of 1 also sets isBlack to 0.
            user.isFollow = type
            user.isBlack = if (type == 1) 0 else user.isBlack
            EventBus.getDefault().post(EventMessage(EventType.FOLLOW_STATE_CHANGE, user, presenter.TAG))
            presenter.showToast("已关注")
            isFollowing = false

            //同时进行stat的更新
            stat.data.fanNum += 1
            //同时更新ui控制
            presenter.setFollow(user.isFollow)
            presenter.updateStat(stat)
            // A badge is reported only for type 1.
            if (type == 1) {
                reportBadge(BadgeAction.FOLLOW.id, user.userID)
            }
        }, { isFollowing = false })
    }
}
