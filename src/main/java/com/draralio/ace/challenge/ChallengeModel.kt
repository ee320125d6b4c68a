/*
 * Holds the state behind a challenge screen, fills it from REST calls and pushes each result to
 * the ChallengePresenter. requestSample loads the challenge's sample videos and details, sets
 * challengeType and places the samples at the head of challengeVideoList. loadChallengeVideoList
 * and loadHotVideoList page through the same endpoint with order "1" and "2" into two separate
 * lists, and each tells the presenter about new rows only when the order field matches its list.
 * The option property redraws the laboratory image only when its value changes, and loadOption and
 * reportOption are what set it. Follow, like, user info, video URL and share calls pass their
 * results to callback objects built with this model.
 */
package com.draralio.ace.challenge

import com.draralio.ace.base.BaseModel
import com.draralio.ace.entity.ChallengeOptionEntity
import com.draralio.ace.main.mine.BadgeAction
import com.draralio.ace.utils.ArgumentValue
import com.draralio.ace.utils.NetPath
import com.draralio.common.AppConfig
import com.draralio.common.entity.BaseEntity
import com.draralio.common.entity.UserEntity
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.EventType
import com.draralio.net.entity.ChallengeInfoEntity
import com.draralio.net.entity.ChallengeVideoListEntity
import com.draralio.net.entity.GameInfoEntity
import com.draralio.net.entity.SampleVideoEntity
import com.draralio.net.entity.VideoListEntity
import com.draralio.net.rest.ChallengeRest
import com.draralio.net.rest.CommonRest
import com.draralio.net.rest.UserRest
import com.draralio.net.rest.VideoRest

import kotlin.properties.Delegates

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChallengeModel(val presenter: ChallengePresenter) : BaseModel() {

    var userEntity: UserEntity? = null

    var from: String = ""

    var challengeType: ArgumentValue = ArgumentValue.CHALLENGE_GAME

    var challengeID: String = ""

    var challengeInfo: ChallengeInfoEntity = ChallengeInfoEntity()

    /**
     * Selects which list is on screen: 1 for challengeVideoList, 2 for hotVideoList; the loaders
     * and requestSample call notifyList only when it matches their list.
     */
    var order = 1

    var samples = SampleVideoEntity()

    /**
     * Written by loadOption with the server's value and by reportOption after a successful post;
     * setting the same value again skips updateLaboratoryImage.
     */
    var option: Int = 0
        set(value) {
            if (field != value) {
                field = value
                presenter.updateLaboratoryImage()
            }
        }

    var gameInfoEntity = GameInfoEntity()

    /**
     * requestVideoURL compares against this item, so it must be set before a URL is requested.
     */
    var nowPlayItem: VideoListEntity.Item? = null

    /**
     * A change sets nowPlayItem and tells the presenter (NowPlayPositionObserver).
     */
    var nowPlayPosition: Int by NowPlayPositionObserver(-1, -1, this)

    /**
     * Updates the local entity and broadcasts FOLLOW_STATE_CHANGE before the request is sent, so
     * listeners see the new state at once; no success or error callback is passed to followUser
     * here.
     */
    fun followUser(user: UserEntity, type: Int) {
        user.isFollow = type
        // Following (type 1) clears isBlack to 0; any other type keeps its current value.
        user.isBlack = if (type == 1) 0 else user.isBlack
        presenter.sendEvent(EventMessage(EventType.FOLLOW_STATE_CHANGE, user, presenter.TAG))
        val map = mutableMapOf("object_id" to user.userID, "type" to type.toString())
        UserRest.instance.followUser(map)
        // Only a follow (type 1) reports the FOLLOW badge action.
        if (type == 1) {
            reportBadge(BadgeAction.FOLLOW.id, user.userID)
        }
    }

    /**
     * Stores the reply only when its action string is non-empty, so an empty action keeps the
     * previous gameInfoEntity.
     */
    fun getGameInfo(videoID: String) {
        CommonRest.instance.getData<GameInfoEntity>(NetPath.VIDEO_GAME_GET.value, mutableMapOf("video_id" to videoID), cacheAble = false, success = {
            if (it.data.action.length > 0) {
                gameInfoEntity = it
            }
        })
    }

    fun requestSample() {
        ChallengeRest.instance.getSampleVideo(mutableMapOf("challenge_id" to challengeID), { sampleEntity ->
            samples = sampleEntity
            presenter.updateLaboratoryText(sampleEntity)
            presenter.setCover(sampleEntity.data.cover)
            // The answer video is tagged isSample = 2, apart from ordinary samples tagged 1 below;
            // it joins the sample list only when its videoID is non-empty and not "0".
            // updateLaboratoryText has already been called with this entity before the answer is
            // appended.
            samples.data.answer.isSample = 2
            if (samples.data.answer.videoID.length > 0 && samples.data.answer.videoID != "0") {
                samples.data.samples.add(samples.data.answer)
            }
            sampleEntity.data.samples?.let {
                if (it.isNotEmpty()) {
                    getGameInfo(sampleEntity.data.samples.first().videoID)
                    // Type 0 means a game challenge; any other type means a laboratory challenge.
                    challengeType = if (sampleEntity.data.type == 0) ArgumentValue.CHALLENGE_GAME else ArgumentValue.CHALLENGE_LABORATORY
                    presenter.updateFrom()
                    // Two paths: if the square list already holds rows, the samples are merged in
                    // asynchronously; if it is null or empty, they are prepended directly below.
                    val items = challengeVideoList.data.items
                    if (items?.isNotEmpty() == true) {
                        // The list is already filled: put the samples in front of it without duplicates
                        GlobalScope.launch(Dispatchers.IO) {
                            sampleEntity.data.samples.forEach { video ->
                                if (video.isSample == 0) {
                                    video.isSample = 1
                                }
                            }
                            // The list is the adapter's data: it changes on the main thread, just
                            // before the notify.
                            withContext(Dispatchers.Main) {
                                // Removes rows whose videoID matches a sample before prepending,
                                // e.g. list [A,B,C] with samples [B,X] becomes [A,C] and then
                                // [B,X,A,C].
                                items.removeAll { item ->
                                    sampleEntity.data.samples.any { sample -> sample.videoID == item.videoID }
                                }
                                items.addAll(0, sampleEntity.data.samples)
                                if (order == 1) presenter.notifyList(0, 0)
                            }
                        }
                    }
                    // Reached when the square list has not loaded yet; loadChallengeVideoList's
                    // first page later clears the list and re-adds samples.data.samples itself.
                    if (items == null || items.isEmpty()) {
                        it.forEach { video ->
                            if (video.isSample == 0) {
                                video.isSample = 1
                            }
                        }
                        challengeVideoList.data.items.addAll(0, it)
                        if (order == 1) {
                            presenter.notifyList(0, 0)
                        }
                    }
                }
            }
            // Copies the challenge's header fields from the sample reply into challengeInfo, so
            // the header is filled from this one request.
            challengeInfo.data.user = sampleEntity.data.user
            challengeInfo.data.desc = sampleEntity.data.desc
            challengeInfo.data.title = sampleEntity.data.title
            challengeInfo.data.type = sampleEntity.data.type
            challengeInfo.data.likeNum = sampleEntity.data.likeNum
            challengeInfo.data.userNum = sampleEntity.data.userNum
            presenter.updateChallengeInfo(challengeInfo)
        })
    }

    private var isLoading = false

    var challengeVideoList: ChallengeVideoListEntity = ChallengeVideoListEntity()

    /**
     * 广场列表
     */
    fun loadChallengeVideoList() {
        // Skips while a request is in flight, and stops once lastPg is 1, which marks the last
        // page.
        if (isLoading) return
        val page = challengeVideoList.page
        if (challengeVideoList.data.lastPg == 1) return
        isLoading = true
        // Pages of 12; only page 1 may be served from cache.
        CommonRest.instance.getData<ChallengeVideoListEntity>(
                NetPath.CHALLENGE_VIDEO_LIST.value,
                mutableMapOf(
                        "challenge_id" to challengeID,
                        "order" to "1",
                        "pg" to page.toString(),
                        "sz" to "12"
                ),
                cacheAble = page == 1,
                success = { entity ->
                    entity.data.items?.let {
                        if (it.isNotEmpty()) {
                            getGameInfo(it.first().videoID)
                            // Marks untagged samples as 1 and drops from this page any item whose
                            // videoID matches a sample, e.g. samples [X] and page [X,Y] leave [Y],
                            // so a sample shown at the head never appears twice.
                            samples.data.samples?.let { samples ->
                                if (samples.isNotEmpty()) {
                                    val list: MutableList<SampleVideoEntity.Video> = mutableListOf()
                                    samples.forEach { video ->
                                        if (video.isSample == 0) {
                                            video.isSample = 1
                                        }
                                        entity.data.items.forEach {
                                            if (video.videoID == it.videoID) {
                                                list.add(it)
                                            }
                                        }
                                    }
                                    entity.data.items.removeAll(list)
                                }
                            }
                            // On page 1 the list is cleared, so startPosition is 0 and the samples
                            // are put back in front of the page's items.
                            if (page == 1) {
                                challengeVideoList.data.items.clear()
                            }
                            val startPosition = challengeVideoList.data.items.size
                            if (page == 1) {
                                challengeVideoList.data.items.addAll(samples.data.samples)
                            }
                            challengeVideoList.data.items.addAll(entity.data.items)
                            if (order == 1) {
                                // The count passed is the page's remaining items only; on page 1
                                // it does not include the prepended samples.
                                presenter.notifyList(startPosition, it.size)
                            }
                        }
                    }
                    challengeVideoList.data.lastPg = entity.data.lastPg
                    if (!entity.isCache) {
                        // A cached reply updates the rows and lastPg but leaves the page number
                        // and isLoading as they were, so only a non-cached reply moves to the next
                        // page and allows another load.
                        challengeVideoList.page++
                        isLoading = false
                    }
                }, error = {
            isLoading = false
            presenter.showToast(it)
        })
    }

    private var isHotLoading = false

    var hotVideoList: ChallengeVideoListEntity = ChallengeVideoListEntity()
    /**
     * 热度列表
     */
    fun loadHotVideoList() {
        // Same paging and cache rules as the square list, with order "2"; no samples are merged
        // into this list.
        if (isHotLoading) return
        val page = hotVideoList.page
        if (hotVideoList.data.lastPg == 1) return
        isHotLoading = true
        CommonRest.instance.getData<ChallengeVideoListEntity>(
                NetPath.CHALLENGE_VIDEO_LIST.value,
                mutableMapOf(
                        "challenge_id" to challengeID,
                        "order" to "2",
                        "pg" to hotVideoList.page.toString(),
                        "sz" to "12"
                ),
                cacheAble = page == 1,
                success = { entity ->
                    entity.data.items?.let {
                        if (it.isNotEmpty()) {
                            if (page == 1) {
                                hotVideoList.data.items.clear()
                            }
                            val startPosition = hotVideoList.data.items.size
                            hotVideoList.data.items.addAll(entity.data.items)
                            // Only redraws when the hot list is the one shown.
                            if (order == 2) {
                                presenter.notifyList(startPosition, it.size)
                            }
                        }
                    }
                    hotVideoList.data.lastPg = entity.data.lastPg
                    if (!entity.isCache) {
                        // As with the square list, only a non-cached reply advances the page and
                        // clears isHotLoading.
                        hotVideoList.page++
                        isHotLoading = false
                    }
                }, error = {
            isHotLoading = false
            presenter.showToast(it)
        })
    }

    fun requestUserInfo(userID: String) {
        // The result goes to UserInfoCallback with the requested ID and this model; errors only
        // show a toast.
        UserRest.instance.getUserInfo(mutableMapOf("user_id" to userID), UserInfoCallback(userID, this), {
            presenter.showToast(it)
        })
    }

    /**
     * On success stores the chosen option (through the setter, so the image can update), counts
     * option 1 as correct and any other value as incorrect, and refreshes the laboratory text;
     * isDialog also triggers clickJoin.
     */
    fun reportOption(option: Int, isDialog: Boolean = false) {
        CommonRest.instance.postData<BaseEntity>(
                NetPath.REPORT_CHALLENGE_OPTION.value,
                mutableMapOf(
                        "challenge_id" to challengeID,
                        "option" to option.toString(),
                        "user_id" to AppConfig.userEntity.userID
                ),
                error = { presenter.showToast(it) }, success = {
            this@ChallengeModel.option = option
            if (option == 1) {
                samples.data.correctNum++
            } else {
                samples.data.incorrectNum++
            }
            if (isDialog) {
                presenter.clickJoin()
            }
            presenter.updateLaboratoryText(samples)
        })
    }

    fun loadOption() {
        // Does nothing when logged out, since the request carries the current user's ID.
        if (!AppConfig.isLogin) return
        CommonRest.instance.getData<ChallengeOptionEntity>(
                NetPath.GET_CHALLENGE_OPTION.value,
                mutableMapOf(
                        "challenge_id" to challengeID,
                        "user_id" to AppConfig.userEntity.userID
                ),
                cacheAble = false,
                success = {
                    option = it.data.option
                }
        )
    }

    fun requestVideoURL(videoID: String = "", isLooping: Boolean = true) {
        // Drops any request not for the item now playing; with nowPlayItem null the comparison is
        // against null, so it returns.
        if (videoID != nowPlayItem?.videoID) return
        VideoRest.instance.getVideoURL(mutableMapOf("video_id" to videoID),
                VideoUrlCallback(videoID, this, isLooping), {
            presenter.showToast(it)
        })
    }

    fun likeVideo(video: VideoListEntity.Item, type: Int) {
        val map = mutableMapOf("object_id" to video.videoID, "type" to type.toString())
        // LikeVideoCallback receives the video, this model and the like type; errors only show a
        // toast.
        UserRest.instance.likeVideo(map, LikeVideoCallback(video, this, type), {
            presenter.showToast(it)
        })
    }

    fun getShareInfo(videoID: String, cover: String) {
        // The share reply is handled by ChallengeShareInfoHandler with the video ID, this model
        // and the cover.
        VideoRest.instance.getShareInfo(mutableMapOf("video_id" to videoID), ChallengeShareInfoHandler(videoID, this, cover))
    }

}
