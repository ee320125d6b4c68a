/*
 * Loads and pages the video lists behind a swipe-through player and keeps the data about the item
 * now playing. Each list source fetches one page from a REST helper, appends the result to the
 * shared videoList.data.items, and reports the inserted range to the presenter, or redraws
 * everything on a refresh. Paging uses either a cursor (the last videoID) or the page counter
 * videoList.page. A lastPage value of 1 stops the paged sources. Per-source boolean flags drop a
 * request while one is in flight; some flags are shared between sources. Most per-video lookups
 * pass their results to separate callback objects that are given this model.
 */
package com.draralio.ace.videoList

import android.content.Context
import com.draralio.ace.base.BaseModel
import com.draralio.ace.buildVideo.TimeGameInfo
import com.draralio.ace.main.mine.BadgeAction
import com.draralio.ace.utils.ArgumentValue
import com.draralio.ace.utils.NetPath
import com.draralio.common.AppConfig
import com.draralio.common.entity.BaseEntity
import com.draralio.common.entity.ThinkEntity
import com.draralio.common.entity.UserEntity
import com.draralio.common.gsonInstance
import com.draralio.common.utils.getSDAvailableSize
import com.draralio.net.PathNet
import com.draralio.net.entity.DownloadEntity
import com.draralio.net.entity.GameInfoEntity
import com.draralio.net.entity.GoodInfoEntity
import com.draralio.net.entity.VideoListEntity
import com.draralio.net.report.EventPage
import com.draralio.net.rest.ChallengeRest
import com.draralio.net.rest.CommentRest
import com.draralio.net.rest.CommonRest
import com.draralio.net.rest.ReportRest
import com.draralio.net.rest.TagRest
import com.draralio.net.rest.UserRest
import com.draralio.net.rest.VideoRest
import kotlin.properties.Delegates
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Owns videoList, the cursors and the now-playing state that all request methods read and change;
 * every network result goes back through presenter, which is given at construction.
 */
class VideoListModel(val presenter: VideoListPresenter):BaseModel(){
    /**
     * Set before the same-style request is sent and cleared in both callbacks, so repeated scroll
     * triggers send only one request at a time.
     */
    var isSameLoading = false

    /** 请求更多同款视频 */
    fun requestSameStyle() {
        // A lastPage of 1 means the server has no more pages, so nothing is sent; any other value,
        // including the initial one, allows a request.
        if (!isSameLoading && videoList.data.lastPage != 1) {
            isSameLoading = true
            // The cursor is the videoID of the last loaded item, or "0" for an empty list. With
            // items A, B, C loaded, the next page is asked for after C.
            val lastId = if (videoList.data.items?.isNotEmpty() == true) videoList.data.items?.last()?.videoID.orEmpty() else "0"
            // The audio of the last loaded item picks the same-style list; this is an empty string
            // when the list is empty or that item has no audio.
            val audioID = if (videoList.data.items?.isNotEmpty() == true) videoList.data.items?.last()?.audio?.audioID.orEmpty() else ""
            videoList.data.items?.isEmpty()
            VideoRest.instance.getSameList(mutableMapOf("last_video_id" to lastId, "audio_id" to audioID), success = {
                isSameLoading = false
                if (it.data.items?.isNotEmpty() == true) {
                    // The size is taken before the append, so it is the index of the first new
                    // row. With 10 items and 6 received, the presenter gets updateVideoList(10,
                    // 6).
                    val prePosition = videoList.data.items.size
                    videoList.data.items?.addAll(it.data.items.orEmpty())
                    // lastPage is copied only from a non-empty response. After an empty page it
                    // keeps its old value, so a later call asks again with the same cursor.
                    videoList.data.lastPage = it.data.lastPage
                    presenter.updateVideoList(prePosition, it.data.items.size)
                }
                it.data.items?.isEmpty()
            }, error = {
                isSameLoading = false
                presenter.showToast(it)
            })
        }
    }

    /**
     * Guards requestFollowList alone; it is cleared in both callbacks.
     */
    private var isFollowLoading = false

    /**
     * Pages the follow-update list with the same last-videoID cursor as requestSameStyle, but the
     * server key is "last_object_id".
     */
    fun requestFollowList() {
        if (!isFollowLoading && videoList.data.lastPage != 1) {
            isFollowLoading = true
            val lastId = if (videoList.data.items?.isNotEmpty() == true) videoList.data.items?.last()?.videoID.orEmpty() else "0"
            videoList.data.items?.isEmpty()
            // The path is passed in, so UserRest.getVideoList serves the follow, own-video and
            // liked-video lists alike.
            UserRest.instance.getVideoList(PathNet.FOLLOW_UPDATE_VIDEO.value, mutableMapOf("last_object_id" to lastId), success = {
                isFollowLoading = false
                if (it.data.items?.isNotEmpty() == true) {
                    val prePosition = videoList.data.items.size
                    videoList.data.items?.addAll(it.data.items.orEmpty())
                    videoList.data.lastPage = it.data.lastPage
                    presenter.updateVideoList(prePosition, it.data.items.size)
                }
                it.data.items?.isEmpty()
                isVideoLoading = false
            }, error = {
                isFollowLoading = false
                presenter.showToast(it)
            })
        }
    }

    //region 标题搜索
    private var isSearchLoading = false

    /**
     * Pages the title search for the title field, 16 items a request, ordered by "2".
     */
    fun requestSearchList() {
        if (!isSearchLoading && videoList.data.lastPage != 1) {
            isSearchLoading = true
            // Title search pages on from the page the handed-over list has reached (videoList.page).
            TagRest.instance.searchVideo(mutableMapOf("title" to title.orEmpty(), "order" to "2",
                    "pg" to videoList.page.toString(), "sz" to "16"), success = {
                val items = it.data.items
                if (items.isNotEmpty()) {
                    // Unlike the cursor sources, the page counter advances here, and only when the
                    // response has items, so an empty page is asked for again.
                    val prePosition = videoList.data.items.size
                    videoList.data.lastPage = it.data.lastPage
                    videoList.page = videoList.page + 1
                    videoList.data.items?.addAll(it.data.items.orEmpty())
                    presenter.updateVideoList(prePosition, items.size)
                }
                items.isEmpty()
                isSearchLoading = false
            }, error = {
                isSearchLoading = false
                presenter.showToast(it)
            })
        }
    }
    //endregion

    //region 视频标签搜索
    private var isTagLoading = false
    /**
     * requestTagVideo does nothing while this is null or has no title.
     */
    var tagInfo: VideoListEntity.TagInfo? = null;

    fun requestTagVideo() {
        // Returns at once with no title, before any flag is touched.
        val tagTitle = tagInfo?.title ?: return
        if (videoList.data.lastPage == 1 || isTagLoading) {
            return
        }
        isTagLoading = true
        // Tag pages hold 12 items against 16 for the title search; the page number comes from
        // videoList.page.
        val params = mutableMapOf("tag_title" to tagTitle, "pg" to videoList.page.toString(), "order" to "2", "sz" to "12")
        // Here lastPage is copied even from an empty response, so an empty last page still ends
        // paging.
        VideoRest.instance.getTagVideo(params, success = {
            isTagLoading = false
            videoList.data.lastPage = it.data.lastPage
            if (it.data.items?.isNotEmpty() == true) {
                videoList.page = videoList.page + 1
                val prePosition = videoList.data.items.size
                videoList.data.items?.addAll(it.data.items.orEmpty())
                presenter.updateVideoList(prePosition, it.data.items.size)
            }
            it.data.items?.isEmpty()
        }, error = {
            isTagLoading = false
            presenter.showToast(it)
        })
    }
    //endregion

    //region 挑战活动标签搜索
    private var isChallengeLoading = false

    /**
     * Pages a challenge's video list by page number, 12 items a request.
     */
    fun getChallengeVideoList() {
        if (isChallengeLoading) {
            return
        }
        if (videoList.data.lastPage == 1) {
            return
        }
        // The challenge ID is read from the last loaded item, so the list must already hold at
        // least one item; last() throws on an empty list.
        val challengeId = videoList.data.items?.last()?.challengeID.orEmpty() //挑战 ID
        isChallengeLoading = true
        val params = mutableMapOf("challenge_id" to challengeId, "order" to "2",
            "pg" to videoList.page.toString(), "sz" to "12")
        // The generic getData call parses the response as VideoListEntity.
        CommonRest.instance.getData<VideoListEntity>(NetPath.CHALLENGE_VIDEO_LIST.value, params,
            success = {
                isChallengeLoading = false
                if (it.data.items?.isNotEmpty() == true) {
                    // The insert range is reported to the presenter after the page counter moves
                    // on; lastPage is then copied from the response.
                    val prePosition = videoList.data.items.size
                    videoList.data.items?.addAll(it.data.items.orEmpty())
                    videoList.page = videoList.page + 1
                    presenter.updateVideoList(prePosition,it.data.items.size)
                    isChallengeLoading = false
                    videoList.data.lastPage = it.data.lastPage
                }
                it.data.items?.isEmpty()
            },
            error = {
                isChallengeLoading = false
                presenter.showToast(it)
            })

    }

    //endregion

    //region Mask视频列表
    private var isVideoLoading = false

    /**
     * Loads the mask feed by cursor, with no lastPage check; with isRefresh set, a non-empty
     * response replaces the list instead of extending it.
     */
    fun requestMaskVideoList(isRefresh: Boolean = false) {
        if (!isVideoLoading) {
            isVideoLoading = true
            // Cursor paging: lastVideoID starts at "0" and is moved to the videoID of the last
            // item of each non-empty response.
            val lastId = lastVideoID
            // The cursor is the lastVideoID field, not the last list item, so a refresh starts
            // from wherever that field stands.
            VideoRest.instance.getMaskList(mutableMapOf("last_video_id" to lastId), success = {
                if (it.data.items?.isNotEmpty() == true) {
                    // The old items are cleared only once new ones have arrived, so an empty or
                    // failed refresh leaves the shown list as it was.
                    if (isRefresh) {
                        videoList.data.items?.clear()
                        // Resets lastPage to a value other than 1, so the lastPage-guarded sources
                        // may page again after a refresh.
                        videoList.data.lastPage = 0
                    }
                    // Moves the cursor to the last received item for the next call.
                    lastVideoID = it.data.items?.last()?.videoID.orEmpty()
                    // After a refresh clear this is 0, so the new items start at row 0.
                    val prePosition = videoList.data.items.size
                    videoList.data.items?.addAll(it.data.items.orEmpty())
                    if (isRefresh) {
                        // Old indexes no longer match the replaced list, so the playing position
                        // goes back to -1 before the full redraw.
                        nowPlayPosition = -1
                        presenter.notifyData()
                    } else {
                        presenter.updateVideoList(prePosition, it.data.items.size)
                    }
                }
                presenter.refreshOk()
                isVideoLoading = false
            }, error = {
                isVideoLoading = false
                presenter.refreshOk()
                presenter.showToast(it)
            })
        }
    }

    //endregion

    //region 用户个人视频列表
    fun requestUserVideo() {
        // Pages the user's own videos; stops once lastPage is 1.
        if (videoList.data.lastPage == 1) {
            return
        }
        // isVideoLoading is shared with the mask and liked-video lists, so a request from any one
        // of them blocks the others.
        if (!isVideoLoading) {
            val lastId = if (videoList.data.items?.isNotEmpty() == true) videoList.data.items?.last()?.videoID.orEmpty() else "0"
            videoList.data.items?.isEmpty()
            // Without a user or user ID the ID is "", no request is made and the flag stays clear.
            val userId = user?.userID ?: ""
            if (userId.isNotEmpty()) {
                isVideoLoading = true
                // The own-video list uses the "last_video_id" key together with the user ID.
                UserRest.instance.getVideoList(PathNet.MY_VIDEO_LIST.value, mutableMapOf("last_video_id" to lastId, "user_id" to userId), success = {
                    if (it.data.items?.isNotEmpty() == true) {
                        // lastPage and the list change only for a non-empty response.
                        videoList.data.lastPage = it.data.lastPage
                        val prePosition = videoList.data.items.size
                        videoList.data.items?.addAll(it.data.items.orEmpty())
                        presenter.updateVideoList(prePosition, it.data.items.size)
                    }
                    isVideoLoading = false
                }, error = {
                    isVideoLoading = false
                    presenter.showToast(it)
                })

            }
        }
    }
    //endregion

    //region 用户个人喜欢的视频列表
    fun requestLikeVideoList() {
        // Pages the user's liked videos with the same cursor rule as requestUserVideo.
        if (videoList.data.lastPage == 1) {
            return
        }
        if (!isVideoLoading) {
            // The flag is set before the user check, so the empty-ID case below must clear it
            // again.
            isVideoLoading = true
            val lastId = if (videoList.data.items?.isNotEmpty() == true) videoList.data.items?.last()?.videoID.orEmpty() else "0"
            videoList.data.items?.isEmpty()
            val userId = user?.userID ?: ""
            // Without a user ID no request follows, so the flag is reset here to leave later calls
            // free.
            if (userId.isEmpty()) isVideoLoading = false
            if (userId.isNotEmpty())
                // The liked list uses the "last_object_id" key.
                UserRest.instance.getVideoList(PathNet.LIKE_VIDEO_LIST.value, mutableMapOf("last_object_id" to lastId, "user_id" to userId), success = {
                    if (it.data.items?.isNotEmpty() == true) {
                        videoList.data.lastPage = it.data.lastPage
                        val prePosition = videoList.data.items.size
                        videoList.data.items?.addAll(it.data.items.orEmpty())
                        presenter.updateVideoList(prePosition, it.data.items.size)
                    }
                    isVideoLoading = false
                }, error = {
                    isVideoLoading = false
                    presenter.showToast(it)
                })
        }
    }
    //endregion

    //region 精选列表
    fun requestVideoList(isRefresh: Boolean = false, context: Context) {
        // isLoading is shared with requestShopVideo, so only one of the two can be in flight.
        if (!isLoading) {
            isLoading = true
            // The hot feed pages by the lastVideoID cursor, the same field the mask feed uses.
            CommonRest.instance.getData<VideoListEntity>(NetPath.FEED_VIDEO_HOT.value, mutableMapOf("last_video_id" to lastVideoID, "type" to "0"),
                success = {
                    if (it.data.items?.isNotEmpty() == true) {
                        // This local refers to the same list as videoList.data.items, so the clear
                        // below empties it too. On refresh preCount is therefore 0, and the new
                        // items start at position 0.
                        val items = videoList.data.items
                        if (isRefresh) {
                            this.videoList.data.items?.clear()
                            this.videoList.data.lastPage = 0
                        }
                        // Moves the cursor after any refresh clear.
                        lastVideoID = it.data.items?.last()?.videoID.orEmpty()
                        // This is 0 after a refresh clear, otherwise the old list size.
                        val preCount = items.size
                        items.addAll(it.data.items.orEmpty())
                        if (isRefresh) {
                            nowPlayPosition = -1
                            presenter.notifyData()
                        } else {
                            presenter.updateVideoList(preCount, it.data.items.size)
                        }
                        // Each received videoID is written to history; insertHistory may skip it
                        // on low storage.
                        for (item in it.data.items) {
                            insertHistory(context,item.videoID)
                        }
                    }
                    presenter.refreshOk()
                    isLoading = false
                },
                error = {
                    isLoading = false
                    presenter.refreshOk()
                    presenter.showToast(it)
                })
        }
    }
    //endregion

    //region 商圈视频列表
    fun requestShopVideo() {
        // Pages the videos of one region by page number, 12 a request, ordered by "1".
        if (videoList.data.lastPage == 1) {
            return
        }
        if (!isLoading) {
            isLoading = true
            // The region is taken from the first loaded item, or "" for an empty list.
            val regionID = if (videoList.data.items?.isNotEmpty() == true) videoList.data.items?.first()?.regionID.orEmpty() else ""
            CommonRest.instance.getData<VideoListEntity>(NetPath.POI_VIDEO_LIST.value, mutableMapOf("pg" to videoList.page.toString(),
                "order" to "1", "region_id" to regionID, "sz" to "12"),
                success = {
                    if (it.data.items?.isNotEmpty() == true) {
                        // This local names the same list as videoList.data.items, so adding to it
                        // grows the shown list.
                        val items = videoList.data.items
                        this.videoList.data.lastPage = it.data.lastPage
                        this.videoList.page = this.videoList.page + 1
                        val preCount = items.size
                        items.addAll(it.data.items.orEmpty())
                        presenter.updateVideoList(preCount, it.data.items.size)
                    }
                    it.data.items?.isEmpty()
                    isLoading = false
                },
                error = {
                    isLoading = false
                    presenter.showToast(it)
                })
        }
    }
    //endregion

    //region 点赞
    fun likeVideo(video: VideoListEntity.Item, type: Int) {
        // The success case is handed to LikeVideoCallback with the video, the type and this model;
        // errors show a toast.
        UserRest.instance.likeVideo(mutableMapOf("object_id" to video.videoID.orEmpty(), "type" to type.toString()),
                success = LikeVideoCallback(video,type,this),
                error = {
                	presenter.showToast(it)
                })
    }
    //endregion

    //region 关注
    fun followUser(user: UserEntity, type: Int) {
        // Only a success handler is passed here, unlike likeVideo.
        UserRest.instance.followUser(mutableMapOf("object_id" to user.userID.orEmpty(), "type" to type.toString()),
                success = FollowUserCallback(user,type,this))
    }
    //endregion

    //region 评论
    private var isSending = false

    /**
     * isSending drops a second send while one is pending; a successful send reports the COMM badge
     * action for the video.
     */
    fun sendComment(content: String, videoID: String) {
        if (isSending) {
            return
        }
        // The content type, comment ID and type values are fixed for every comment sent from here.
        val params = mutableMapOf("video_id" to videoID, "content" to content, "content_type" to "1", "comment_id" to "0", "type" to "1")
        isSending = true
        CommentRest.instance.sendComment(params, success = {
            isSending = false
            reportBadge(BadgeAction.COMM.id, videoID)
        }, error = {
            isSending = false
            presenter.showToast(it)
        })
    }
    //endregion

    //region 删除视频
    fun deleteVideo(videoID: String) {
        // The list is not changed here; the presenter's deleteVideoOk handles the result.
        VideoRest.instance.deleteVideo(mutableMapOf("video_id" to videoID), success = {
            presenter.deleteVideoOk()
        }, error = {
            presenter.showToast(it)
        })
    }
    //endregion

    //region 视频信息获取
    fun requestVideoInfo(videoID: String,context: Context) {
        // Fetches one video, puts it first in the list, and then loads the hot feed after it.
        VideoRest.instance.getVideoInfo(mutableMapOf("video_id" to videoID), success = {
            val data = it.data
            if (data != null) {
                // The fetched item goes in at index 0, and the presenter is told of that one-row
                // insert.
                videoList.data.items?.addFirst(data)
                presenter.updateVideoList(0, 1)
                // The prepended item becomes the now-playing item.
                nowPlayItem = videoList.data.items?.first
                // Only a statusInfo with isDeleted false moves the position to 0. A null
                // statusInfo fails this test, so the position is left as it was.
                if (nowPlayItem?.statusInfo?.isDeleted == false) {
                    nowPlayPosition = 0
                }
                // The feed is loaded without a refresh, so its items are added after the prepended
                // one.
                requestVideoList(false,context)
            }
        }, error = {
            presenter.showToast(it)
        })
    }
    //endregion

    fun requestItemVideoInfo(videoID:String){
        // The result goes to ItemVideoInfoCallback with the video ID and this model.
        VideoRest.instance.getVideoInfo(mutableMapOf("video_id" to videoID), success = ItemVideoInfoCallback(videoID, this), error = {
            presenter.showToast(it)
        })
    }

    //region 播放 URL
    fun requestVideoURL(position: Int, videoID: String = "",isLooping:Boolean = true) {
        // getOrNull gives null for an index outside the list, which leads to the network branch
        // below.
        val video = videoList.data.items?.getOrNull(position)
        // Audited items carry their own playUrl and are played without a request; an empty URL
        // plays nothing.
        if (video?.isAudit == true) {
            val playUrl = video.playUrl
            if (!playUrl.isNullOrEmpty()) {
                // The task ID comes from nowPlayItem, not from the item at position.
                presenter.playNowHolder(position, playUrl, videoID,isLooping,nowPlayItem?.taskID.orEmpty())
            }
        } else {
            var videoId = videoID
            // With no videoID passed, the ID is read from the item at position; get() throws for
            // an index outside the list.
            if (videoId.isEmpty()) videoId = videoList.data.items?.get(position)?.videoID.orEmpty()
            // VideoPlayUrlHandler receives the resolved ID, this model, the position and the
            // looping flag.
            VideoRest.instance.getVideoURL(mutableMapOf("video_id" to videoId), success = VideoPlayUrlHandler(videoId, this, position, isLooping), error = {
                presenter.showToast(it)
            })
        }
    }
    //endregion

    //region 获取游戏信息
    fun getGameInfo(videoID: String) {
        // The game data is cached on nowPlayItem, so a repeat call for the playing video is
        // answered without a request.
        if ((nowPlayItem?.videoID == videoID && nowPlayItem?.gameInfoEntity != null)) {
            nowPlayItem?.gameInfoEntity?.let {
                val gameInfo = TimeGameInfo().apply {
                    action = it.data.action
                    // params is parsed from a JSON string, and only when that string is non-empty.
                    if (it.data.params.isNotEmpty()) params = gsonInstance.fromJson(it.data.params, TimeGameInfo.Param::class.java)
                }
                // A blank action means the video has no game, so the presenter is not called.
                if (gameInfo.action.isNotEmpty()) presenter.setGameInfo(gameInfo)
                // let is inline, so this returns from getGameInfo and the request below is
                // skipped.
                return
            }
        }
        CommonRest.instance.getData<GameInfoEntity>(NetPath.VIDEO_GAME_GET.value,
            mutableMapOf("video_id" to videoID),
            success = {
                if (nowPlayItem?.videoID == videoID) {
                    nowPlayItem?.gameInfoEntity = it
                    val gameInfo = TimeGameInfo().apply {
                        action = it.data.action
                        if (it.data.params.isNotEmpty()) params = gsonInstance.fromJson(it.data.params, TimeGameInfo.Param::class.java)
                    }
                    if (gameInfo.action.isNotEmpty()) presenter.setGameInfo(gameInfo)
                }
            })
    }
    //endregion

    //region 商品信息

    var nowGood: GoodInfoEntity? = null

    /**
     * videoID 视频ID
     * isAudit 是否审核视频
     */
    fun getGoodInfo(videoID:String,isAudit:Boolean = false){
        // Audited videos use the goods data already on nowPlayItem and send no request.
        if(isAudit){
            nowGood = nowPlayItem?.goodInfoEntity
            // A disable value of 1 hides the goods.
            if(nowGood?.data?.disable == 1) return
            // nowGood is non-null whenever this length test passes, which the !! below relies on.
            if((nowGood?.data?.itemID?.length ?: 0) > 0){
                presenter.updateGoodInfo(nowGood!!)
            }
        }else{
            // The global goods switch turns off the network lookup.
            if(!AppConfig.initConfig.goodConfig.goodShow) return
            // Success and failure go to handler objects that receive the video ID and this model.
            VideoRest.instance.getGoodInfo(mutableMapOf("video_id" to videoID),
                success = GoodInfoSuccessHandler(videoID,this),
                error = GoodInfoErrorHandler(videoID,this))
        }
    }


    //点击屏幕购物车
    fun reportGoodClick(videoID:String,goodID:String){
        // The click is reported with no callbacks.
        ReportRest.instance.reportGoodClick(mutableMapOf("video_id" to videoID,"goods_id" to goodID))
    }

    //分享反馈
    fun feedBackShare(id: String,type :String){
        // The share is reported with no callbacks.
        ReportRest.instance.feedBackShare(mutableMapOf("object_id" to id,"type" to type))
    }

    fun getChallengeTitle(videoID: String,challengeID: String){
        // ChallengeTitleCallback receives the video ID along with this model.
        ChallengeRest.instance.getSampleVideo(mutableMapOf("challenge_id" to challengeID),
            success = ChallengeTitleCallback(videoID,this))
    }

    //endregion


    fun requestUserInfo(userID:String){
        // UserInfoUpdater receives the user ID and this model; errors show a toast.
        UserRest.instance.getUserInfo(mutableMapOf("user_id" to userID),success = UserInfoUpdater(userID,this), error = {presenter.showToast(it)})
    }

    //region 获取视频点赞关注信息、用户信息

    fun checkLike(videoID:String){
        // CheckLikeCallback is keyed by the video ID.
        VideoRest.instance.checkLike(mutableMapOf("video_id" to videoID),success = CheckLikeCallback(videoID,this))
    }

    fun getCount(videoID:String){
        // GetCountCallback is keyed by the video ID.
        VideoRest.instance.getVideoCount(mutableMapOf("video_id" to videoID),success = GetCountCallback(videoID,this))
    }

    fun getShareInfo(videoID:String){
        // ShareInfoHandler is keyed by the video ID.
        VideoRest.instance.getShareInfo(mutableMapOf("video_id" to videoID),success = ShareInfoHandler(videoID,this))
    }

    //endregion

    //region 下载
    fun getDownloadUrl(videoID: String){
        // On failure the presenter's hasNoUrl is called, not a toast.
        CommonRest.instance.getData<DownloadEntity>(NetPath.DOWNLOAD_URL.value,
                mutableMapOf("video_id" to videoID),
                success = DownloadUrlCallback(videoID,this),
                error = {presenter.hasNoUrl()})
    }
    //endregion

    //region 智能推荐
    var thinkEntity = ThinkEntity()

    /**
     * Drops repeated recommendation requests while one is pending; it is cleared before any early
     * return in the callbacks.
     */
    var isThinkLoading = false

    fun getThinkEntity(videoID:String){
        if(isThinkLoading) return
        isThinkLoading = true
        // A null items list returns from the success lambda, with the flag already cleared.
        CommonRest.instance.getData<ThinkEntity>(NetPath.THINK_IDEAS.value,
            mutableMapOf("video_id" to videoID),
            success = {
                isThinkLoading = false
                val items = it.data.items ?: return@getData
                if(items.isNotEmpty() && videoID == nowPlayItem?.videoID){
                    // The recommendation is stored only while its video is still playing, so a
                    // late response does not replace the current one.
                    thinkEntity = it
                    presenter.setThink(items)
                }
            },
            error = {
                isThinkLoading = false
                presenter.showToast(it)
            })
    }

    fun thinkClick(type:Int,videoID: String){
        // The click is reported with no callbacks.
        CommonRest.instance.getData<BaseEntity>(NetPath.THINK_CLICK.value,
            mutableMapOf("type" to type.toString(),"video_id" to videoID))
    }

    //endregion

    //region 插入历史
    private fun insertHistory(context: Context, videoID: String) {
        // History is skipped when getSDAvailableSize() reports less than 10240.
        if (getSDAvailableSize() < 10240L) return
        // The insert runs on the IO dispatcher in GlobalScope, so it is not cancelled with the
        // screen.
        GlobalScope.launch(Dispatchers.IO) {
            insertHistoryRecord(context,videoID)
        }
    }
    //endregion

    var videoList = VideoListEntity()
    /**
     * The list type, set from the screen arguments.
     */
    var videoType = ArgumentValue.VIDEO_TYPE_EXTRA
    var extraID = ""
    var reportPage = EventPage.VIDEO_LIST_PAGE.value
    /**
     * Shared by requestVideoList and requestShopVideo.
     */
    private var isLoading = false
    var isContinue = false //连播视频
    /**
     * A cursor starting at "0" and shared by the mask and hot feeds, so switching between them
     * continues from the other feed's position.
     */
    private var lastVideoID = "0"
    /**
     * The query for requestSearchList.
     */
    var title = ""
    /**
     * The paged requests here read and advance videoList.page, not this field.
     */
    var page = 1
    /**
     * Read by the game, goods, recommendation and play-URL methods to check whether a response
     * still belongs to the playing video.
     */
    var nowPlayItem: VideoListEntity.Item? = null
    /**
     * The source of user_id for the own-video and liked-video lists; with no user those lists send
     * nothing.
     */
    var user: UserEntity? = null
    var isPure = false

    /**
     * -1 means no item is playing; a change to a list index plays that item (NowPositionObservable).
     */
    var nowPlayPosition: Int by NowPositionObservable(-1, -1, this)
}
