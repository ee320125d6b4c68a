/*
 * Holds the follow screen's list of followed users and their videos, loads both a page at a time,
 * and tracks which video is playing. Each page request sends the ID of the last loaded item as a
 * cursor, appends the results, and reports the start index and count of the new items back to
 * FollowPresenter. completeRefresh is given true only once neither list is still loading. Setting
 * nowPlayPosition updates nowPlayItem, and URL and share responses are dropped if their video ID
 * no longer matches nowPlayItem.
 */
package com.draralio.ace.main.follow

import com.draralio.ace.base.BaseModel
import com.draralio.ace.main.mine.BadgeAction
import com.draralio.common.AppConfig
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.EventType
import com.draralio.net.PathNet
import com.draralio.net.entity.UserListEntity
import com.draralio.net.entity.VideoListEntity
import com.draralio.net.rest.MessageRest
import com.draralio.net.rest.UserRest
import com.draralio.net.rest.VideoRest
import org.greenrobot.eventbus.EventBus
import kotlin.properties.Delegates

class FollowModel(val presenter: FollowPresenter) : BaseModel() {
    var userListEntity = UserListEntity()
    var videoListEntity = VideoListEntity()
    /**
     * The two loading flags stop a second request for the same list while one is in flight; both
     * are read together when calling completeRefresh.
     */
    var isUserLoading = false
    var isVideoLoading =false

    var nowPlayItem: VideoListEntity.Item? = null
    /**
     * The observer runs only on a real change: moving from 2 to 5 sets nowPlayItem to items[5] and
     * calls playNowViewHolder(5, 2). For -1 or an index past the end, nowPlayItem keeps its old
     * value but the presenter is still told.
     */
    var nowPlayPosition: Int by Delegates.observable(-1, { _, old, now ->
        if (now != old) {
            if (now != -1 && now < videoListEntity.data.items.size) {
                nowPlayItem = videoListEntity.data.items[now]
            }
            presenter.playNowViewHolder(now, old)
        }
    })

    fun requestVideoURL(videoID: String = "", isLooping: Boolean = true) {
        val params = HashMap<String, String>()
        params.put("video_id", videoID)
        // Returns without a request unless the ID matches the current item, so the empty default
        // sends nothing when nothing is playing.
        if (videoID != nowPlayItem?.videoID){
            return
        }
        VideoRest.instance.getVideoURL(params, { entity ->
            entity.videoID = videoID
            // Checked again because the playing item may have changed while the request was in
            // flight.
            if (videoID != nowPlayItem?.videoID) {
                return@getVideoURL
            }
            val url = entity.getUrl()
            if (url.isEmpty()) {
                presenter.showToast("视频已删除")
                return@getVideoURL
            }
            // The fetched URL is saved as both play and download URL before playback starts.
            nowPlayItem?.playUrl = url
            nowPlayItem?.downloadUrl = url
            presenter.play(url, isLooping, nowPlayItem?.taskID)
        }, {})
    }

    private fun requestUserUpdateList(isRefresh:Boolean = false) {
        if (isUserLoading){
            return
        }
        // A lastPage of 1 from the last response means no more pages, so this returns unless
        // refreshing.
        if (!isRefresh && userListEntity.data.lastPage == 1){
            return
        }
        isUserLoading = true

        // With items ending in userID "57", the next page asks for last_object_id "57"; a refresh
        // or an empty list sends "0" instead.
        var lastID = "0"
        val items = userListEntity.data.items
        if (items != null && items.isNotEmpty()) {
            lastID = items.last().userID
        }
        if (isRefresh || items.isEmpty()) {
            lastID = "0"
        }

        UserRest.instance.getUserList(PathNet.FOLLOW_UPDATE_USER.value, mutableMapOf("user_id" to AppConfig.userEntity.userID,"last_object_id" to lastID), { entity ->
            if (isRefresh) {
                // Clearing waits for the response, so the old rows stay shown until new data
                // arrives.
                userListEntity.data.items.clear()

            }
            var list = entity.data.items
            if (list != null && list.isNotEmpty()) {
                // With 20 rows held and 10 received, this reports updateUserList(false, 20, 10).
                val rangeStart = userListEntity.data.items.size
                userListEntity.data.items.addAll(list)
                presenter.updateUserList(isRefresh, rangeStart, list.size)
            } else if (isRefresh) {
                presenter.updateUserList(isRefresh, 0, 0)
            }
            list.isEmpty()

            isUserLoading = false
            userListEntity.data.lastPage = entity.data.lastPage
            // Passes true only if the video list has also finished loading.
            presenter.completeRefresh(!(isUserLoading || isVideoLoading))

        }, { error ->
            isUserLoading = false
            presenter.completeRefresh(!(isUserLoading || isVideoLoading))
        })
    }


    fun requestVideoUpdateList(isRefresh: Boolean = false) {
        if (isVideoLoading){
            return
        }
        if (!isRefresh && videoListEntity.data.lastPage == 1){
            return
        }
        isVideoLoading = true

        var lastID = "0"
        val items = videoListEntity.data.items
        if (items != null && items.isNotEmpty()) {
            lastID = items.last().videoID
        }
        if (isRefresh || items.isEmpty()) {
            lastID = "0"
        }

        // Unlike the user list, this request sends only the cursor and no user_id.
        UserRest.instance.getVideoList(PathNet.FOLLOW_UPDATE_VIDEO.value, mutableMapOf("last_object_id" to lastID), { entity ->
            isVideoLoading = false

            if (isRefresh) {
                videoListEntity.data.items.clear()
            }

            var list = entity.data.items
            if (list != null && list.isNotEmpty()) {
                val rangeStart = videoListEntity.data.items.size
                videoListEntity.data.items.addAll(list)
                presenter.updateList(isRefresh, rangeStart, list.size)
            } else if (isRefresh) {
                // A refresh that returns no videos leaves nothing to play, so the current item is
                // dropped.
                nowPlayItem = null
                presenter.updateList(isRefresh, 0, 0)
            }
            list.isEmpty()


            // Saved for the end-of-pages check in the next call.
            videoListEntity.data.lastPage = entity.data.lastPage

            isVideoLoading = false
            presenter.completeRefresh(!(isUserLoading || isVideoLoading))

        }, { error ->
            isVideoLoading = false
            presenter.completeRefresh(!(isUserLoading || isVideoLoading))
        })
    }

    fun requestCount() {
        // The user list is refreshed after this call whether it succeeds or fails.
        MessageRest.instance.getMessageCount({ entity ->

            presenter.lastTimeUpdate(entity.data.userFollowUpdateTime)
            requestUserUpdateList(true)

        }, { error ->
            requestUserUpdateList(true)

        })
    }

    fun likeVideo(video: VideoListEntity.Item, type: Int) {
        val params = mutableMapOf(
                "object_id" to video.videoID,
                "type" to type.toString())
        UserRest.instance.likeVideo(params, { entity ->
            EventBus.getDefault().post(EventMessage(EventType.LIKE_VIDEO, video, presenter.TAG))
            if (type == 1) {
                reportBadge(BadgeAction.LIKE.id, video.videoID)
            }
        }, {})
    }


    fun getShareInfo(videoID: String, cover: String){
        VideoRest.instance.getShareInfo(mutableMapOf("video_id" to videoID), { entity ->
            if (videoID != nowPlayItem?.videoID){
                return@getShareInfo
            }
            nowPlayItem?.shareInfo = entity.data
            presenter.shareTo(entity.data, cover)
        })
    }

}
