/*
 * Loads feed pages, per-video details and user actions through the REST singletons and passes
 * results to the presenter. requestVideoList and requestMaskVideoList append pages to the shared
 * videoList, paging by the lastVideoID cursor, and isLoading lets only one of them run at a time.
 * Many calls hand a callback object that receives this model, so responses come back into its
 * state. getGameInfo and getThinkEntity check nowPlayItem when a response arrives, so a reply for
 * a video that is no longer playing is dropped.
 */
package com.draralio.ace.main.home.video

import android.content.Context

import com.draralio.ace.base.BaseModel
import com.draralio.ace.buildVideo.TimeGameInfo
import com.draralio.ace.utils.ArgumentValue
import com.draralio.ace.utils.NetPath
import com.draralio.common.AppConfig
import com.draralio.common.gsonInstance
import com.draralio.common.entity.BaseEntity
import com.draralio.common.entity.ThinkEntity
import com.draralio.common.entity.UserEntity
import com.draralio.common.utils.getSDAvailableSize
import com.draralio.net.entity.DownloadEntity
import com.draralio.net.entity.GameInfoEntity
import com.draralio.net.entity.GoodInfoEntity
import com.draralio.net.entity.VideoListEntity
import com.draralio.net.rest.ChallengeRest
import com.draralio.net.rest.CommonRest
import com.draralio.net.rest.ReportRest
import com.draralio.net.rest.UserRest
import com.draralio.net.rest.VideoRest


import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class AceVideoModel(val presenter: AceVideoPresenter) : BaseModel() {

    /**
     * Assignments go through the PlayPositionObserver delegate, which also receives this model;
     * the starting value is 0.
     */
    var nowPlayPosition: Int by PlayPositionObserver(0, this)
    /**
     * Starts at NONE; writes are routed through FragmentShowObserver, which is given this model.
     */
    var nowFragmentShow: FragmentShow by FragmentShowObserver(FragmentShow.NONE, this)

    var isContinue = false
    /**
     * One flag shared by both feed loaders; each success and error callback resets it, or every
     * later page request would return early.
     */
    private var isLoading = false
    var isPure = false
    var isThinkLoading = false

    var nowGood: GoodInfoEntity? = null
    var nowPlayItem: VideoListEntity.Item? = null
    var fragmentFrom: ArgumentValue = ArgumentValue.MAIN

    var videoList: VideoListEntity = VideoListEntity()
    /**
     * The paging cursor starts at "0" and is replaced by the videoID of the last item in each
     * non-empty page.
     */
    var lastVideoID = "0"
    var thinkEntity = ThinkEntity()

    /**
     * Shares isLoading, lastVideoID and videoList with requestMaskVideoList, so only one feed
     * request of either kind runs at a time and both page from the same cursor.
     */
    fun requestVideoList(isRefresh: Boolean = false, context: Context) {
        if (isLoading) return
        isLoading = true

        // MAIN sends type 0; every other fragmentFrom value sends 1.
        val type = if (fragmentFrom == ArgumentValue.MAIN) 0 else 1
        CommonRest.instance.getData<VideoListEntity>(
                NetPath.FEED_VIDEO_HOT.value,
                mutableMapOf("last_video_id" to lastVideoID, "type" to "$type"),
                success = { entity ->
                    val items = entity.data.items
                    if (items != null && items.isNotEmpty()) {
                        // This is the same list object that the refresh branch clears, so on
                        // refresh the size read below is 0. Without refresh, with 10 items held
                        // and a page of 5, updateVideoList gets (10, 5), covering positions 10 to
                        // 14.
                        val videoItems = videoList.data.items
                        if (isRefresh) {
                            videoList.data.items.clear()
                            videoList.data.lastPage = 0
                        }
                        lastVideoID = items.last().videoID
                        val size = videoItems.size
                        videoItems.addAll(items)
                        if (isRefresh) {
                            // A refresh hands over the whole list, while a later page only reports
                            // the start index and count of the appended range.
                            presenter.setVideoList(videoList)
                        } else {
                            presenter.updateVideoList(size, items.size)
                        }
                        // Each video in the new page is recorded in history, after the presenter
                        // has been updated.
                        items.forEach { item ->
                            insertHistory(context, item.videoID)
                        }
                    }
                    presenter.refreshOk()

                    isLoading = false
                },
                error = {
                    isLoading = false
                    presenter.refreshOk()
                }
        )
    }

    /**
     * The request sends the video id with the caller's type code, and the callback gets the video,
     * this model and the type.
     */
    fun likeVideo(video: VideoListEntity.Item, type: Int) {
        val map = mutableMapOf("object_id" to video.videoID, "type" to "$type")
        UserRest.instance.likeVideo(map, LikeVideoCallback(video, this, type), LikeVideoErrorIgnore)
    }

    fun followUser(user: UserEntity, type: Int) {
        val map = mutableMapOf("object_id" to user.userID, "type" to "$type")
        UserRest.instance.followUser(map, AceVideoModelFollowUserSuccessHandler(user, type, this), AceVideoModelFollowUserErrorHandler)
    }

    fun requestUserInfo(userID: String) {
        val map = mutableMapOf("user_id" to userID)
        UserRest.instance.getUserInfo(map, UserInfoCallback(userID, this), IgnoreUserInfoError)
    }

    fun deleteVideo(videoID: String) {
        val map = mutableMapOf("video_id" to videoID)
        VideoRest.instance.deleteVideo(map, { presenter.deleteVideoOk() }, { })
    }

    fun requestVideoURL(position: Int, videoID: String = "", isLooping: Boolean = true) {
        // An empty videoID means the id is looked up by position in videoList. A position out of
        // range gives "", which is still sent.
        val urlID = if (videoID.isEmpty()) videoList.data.items.getOrNull(position)?.videoID ?: "" else videoID
        val map = mutableMapOf("video_id" to urlID)
        VideoRest.instance.getVideoURL(map, VideoUrlCallback(urlID, this, position, isLooping), IgnoreVideoUrlError)
    }

    fun feedBackShare(id: String, type: String) {
        val map = mutableMapOf("object_id" to id, "type" to type)
        ReportRest.instance.feedBackShare(map)
    }

    fun getGoodInfo(videoID: String) {
        // Returns without any request when the app config disables goods.
        if (!AppConfig.initConfig.goodConfig.goodShow) return
        VideoRest.instance
                .getGoodInfo(mutableMapOf("video_id" to videoID), GoodInfoSuccessHandler(videoID, this),
                    GoodInfoErrorHandler(videoID, this))
    }

    fun reportGoodClick(videoID: String, goodID: String) {
        ReportRest.instance.reportGoodClick(mutableMapOf("video_id" to videoID, "goods_id" to goodID))
    }

    fun getChallengeTitle(videoID: String, challengeID: String) {
        ChallengeRest.instance
                .getSampleVideo(mutableMapOf("challenge_id" to challengeID), AceVideoModelChallengeTitleHandler(videoID, this))
    }

    /**
     * Same paging, refresh and guard logic as requestVideoList, but against the mask list
     * endpoint. It sends no type and records no history.
     */
    fun requestMaskVideoList(isRefresh: Boolean = false) {
        if (isLoading) return
        isLoading = true

        VideoRest.instance
                .getMaskList(mutableMapOf("last_video_id" to lastVideoID), { entity ->
                    val items = entity.data.items
                    if (items != null && items.isNotEmpty()) {
                        val videoItems = videoList.data.items
                        if (isRefresh) {
                            videoList.data.items.clear()
                            videoList.data.lastPage = 0
                        }
                        lastVideoID = items.last().videoID
                        val size = videoItems.size
                        videoItems.addAll(items)
                        if (isRefresh) {
                            presenter.setVideoList(videoList)
                        } else {
                            presenter.updateVideoList(size, items.size)
                        }
                    }
                    // refreshOk is called even when the page is empty, so the presenter can end
                    // its loading state.
                    presenter.refreshOk()
                    isLoading = false

                }, {
                    isLoading = false
                    presenter.refreshOk()
                })
    }

    fun checkLike(videoID: String) {
        VideoRest.instance.checkLike(mutableMapOf("video_id" to videoID), AceVideoModelCheckLikeHandler(videoID, this))
    }

    fun getCount(videoID: String) {
        VideoRest.instance.getVideoCount(mutableMapOf("video_id" to videoID), AceVideoModelCountHandler(videoID, this))
    }

    fun getShareInfo(videoID: String) {
        VideoRest.instance.getShareInfo(mutableMapOf("video_id" to videoID), ShareInfoSuccessHandler(videoID, this))
    }

    fun getDownloadUrl(videoID: String) {
        CommonRest.instance.getData<DownloadEntity>(
                NetPath.DOWNLOAD_URL.value,
                mutableMapOf("video_id" to videoID),
                success = AceVideoModelDownloadUrlHandler(videoID, this),
                error = {
                    presenter.hasNoUrl()
                })
    }

    fun getGameInfo(videoID: String) {

        // When the playing item already carries game info for this id, it is used directly and no
        // network call is made.
        if (nowPlayItem?.videoID == videoID && nowPlayItem?.gameInfoEntity != null) {
            val gameInfoEntity = nowPlayItem?.gameInfoEntity
            if (gameInfoEntity != null) {
                var info = TimeGameInfo()
                info.action = gameInfoEntity.data.action
                if (gameInfoEntity.data.params.isNotEmpty()) {
                    // params is a JSON string that Gson parses into TimeGameInfo.Param. When it is
                    // empty, the default params are kept.
                    info.params = gsonInstance.fromJson(gameInfoEntity.data.params, TimeGameInfo.Param::class.java)
                }
                // An empty action means the presenter is never told about game info.
                if (info.action.isNotEmpty()) presenter.setGameInfo(info)
                return
            }
        }

        CommonRest.instance.getData<GameInfoEntity>(
                NetPath.VIDEO_GAME_GET.value,
                mutableMapOf("video_id" to videoID),
                success = {
                    if (nowPlayItem?.videoID == videoID) {
                        var info = TimeGameInfo()
                        info.action = it.data.action
                        if (it.data.params.isNotEmpty()) {
                            info.params = gsonInstance.fromJson(it.data.params, TimeGameInfo.Param::class.java)
                        }
                        if (info.action.isNotEmpty()) presenter.setGameInfo(info)
                    }
                })
    }

    fun getThinkEntity(videoID: String) {
        // A separate guard from isLoading. Only one think request runs at a time, whatever the
        // video, and a call made meanwhile is dropped, not queued.
        if (isThinkLoading) return
        isThinkLoading = true
        CommonRest.instance.getData<ThinkEntity>(
                NetPath.THINK_IDEAS.value,
                mutableMapOf("video_id" to videoID),
                success = { entity ->
                    val thinkItems = entity.data.items
                    if (thinkItems != null && thinkItems.isNotEmpty() && videoID == nowPlayItem?.videoID) {
                        thinkEntity = entity
                        presenter.setThink(thinkItems)
                    }
                    isThinkLoading = false
                },
                error = {
                    isThinkLoading = false
                }
        )
    }

    fun thinkClick(type: Int, videoID: String) {
        // Fire-and-forget: no success or error handler is passed.
        CommonRest.instance.getData<BaseEntity>(
                NetPath.THINK_CLICK.value,
                mutableMapOf("type" to "$type", "video_id" to videoID))
    }

    private fun insertHistory(context: Context, videoID: String) {
        // Skip saving history when storage space is low
        if (getSDAvailableSize() < 10240L) return

        // The fully qualified name calls the package-level insertHistory, not this private member,
        // which would otherwise call itself. The write runs on the IO dispatcher, off the calling
        // thread.
        GlobalScope.launch(Dispatchers.IO) { com.draralio.ace.main.home.video.insertHistory(context, videoID) }
    }


    fun unlikeVideo() {
        val nowPlay = nowPlayItem
        // Nothing is sent unless a current item with a non-empty id exists and the user is logged
        // in.
        if (nowPlay != null && nowPlay.videoID.isNotEmpty() && AppConfig.isLogin) {
            CommonRest.instance.getData<BaseEntity>(
                    NetPath.VIDEO_UNLIKE.value,
                    mutableMapOf("video_id" to "${nowPlay.videoID}", "user_id" to "${AppConfig.userEntity.userID}"),
                    success = {
                        presenter.showToast("以后将减少此类视频的推荐")
                    }
            )
        }
    }


    /**
     * Names the overlay fragment currently shown; NONE is the initial state of nowFragmentShow.
     */
    enum class FragmentShow {
        MUSIC_FRAGMENT,
        MINE_FRAGMENT,
        MESSAGE_FRAGMENT,
        FOLLOW_FRAGMENT,
        NONE
    }
}
