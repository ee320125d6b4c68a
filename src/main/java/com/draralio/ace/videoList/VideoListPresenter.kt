package com.draralio.ace.videoList

import android.Manifest
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.support.v4.app.NotificationManagerCompat
import android.text.SpannableStringBuilder
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.lib.sharelib.ShareUtil
import com.liulishuo.okdownload.DownloadTask
import com.draralio.ace.Ace
import com.draralio.ace.R
import com.draralio.ace.base.BasePresenter
import com.draralio.ace.buildVideo.TimeGameInfo
import com.draralio.ace.challenge.ChallengeActivity
import com.draralio.ace.comment.CommentFragment
import com.draralio.ace.main.home.tagVideo.TagVideoActivity
import com.draralio.ace.main.home.userAndVideo.UserVideoMessage
import com.draralio.ace.main.home.video.AceVideoHolder
import com.draralio.ace.main.home.video.VideoRecycleAdapter
import com.draralio.ace.main.mine.BadgeAction
import com.draralio.ace.main.mine.mineActivity.MineActivity
import com.draralio.ace.main.uploadVideo.UploadService
import com.draralio.ace.poi.shop.ShopActivity
import com.draralio.ace.report.ReportActivity
import com.draralio.ace.sameStyle.SameStyleActivity
import com.draralio.ace.umeng.UmengProxy
import com.draralio.ace.utils.ArgumentKey
import com.draralio.ace.utils.ArgumentKey.AUDIO_ID
import com.draralio.ace.utils.ArgumentKey.CHALLENGE_ID
import com.draralio.ace.utils.ArgumentKey.COMMENT_DATA
import com.draralio.ace.utils.ArgumentKey.COMMENT_ITEM
import com.draralio.ace.utils.ArgumentKey.REPORT_PAGE
import com.draralio.ace.utils.ArgumentKey.USER_ENTITY
import com.draralio.ace.utils.ArgumentKey.USER_ID
import com.draralio.ace.utils.ArgumentKey.VIDEO_ENTITY
import com.draralio.ace.utils.ArgumentKey.VIDEO_ENTITY_TYPE
import com.draralio.ace.utils.ArgumentKey.VIDEO_ID
import com.draralio.ace.utils.ArgumentKey.VIDEO_ITEM
import com.draralio.ace.utils.ArgumentKey.VIDEO_SEARCH_TITLE
import com.draralio.ace.utils.ArgumentKey.VIDEO_SELECT_POSITION
import com.draralio.ace.utils.ArgumentKey.VIDEO_TAG
import com.draralio.ace.utils.ArgumentValue
import com.draralio.ace.utils.ArgumentValue.VIDEO_LIST
import com.draralio.ace.utils.ArgumentValue.VIDEO_TYPE_CHALLENGE
import com.draralio.ace.utils.ArgumentValue.VIDEO_TYPE_EXTRA
import com.draralio.ace.utils.ArgumentValue.VIDEO_TYPE_FOLLOW
import com.draralio.ace.utils.ArgumentValue.VIDEO_TYPE_LIKE
import com.draralio.ace.utils.ArgumentValue.VIDEO_TYPE_MASK
import com.draralio.ace.utils.ArgumentValue.VIDEO_TYPE_MINE
import com.draralio.ace.utils.ArgumentValue.VIDEO_TYPE_SAME
import com.draralio.ace.utils.ArgumentValue.VIDEO_TYPE_SEARCH
import com.draralio.ace.utils.ArgumentValue.VIDEO_TYPE_SHOP
import com.draralio.ace.utils.ArgumentValue.VIDEO_TYPE_TAG
import com.draralio.ace.utils.setAceArguments
import com.draralio.common.AppConfig
import com.draralio.common.PreferenceKey
import com.draralio.common.entity.ThinkEntity
import com.draralio.common.entity.UserEntity
import com.draralio.common.gsonInstance
import com.draralio.common.get
import com.draralio.common.saveToClipBoard
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.EventType
import com.draralio.common.utils.EventType.CHANGE_NORMAL
import com.draralio.common.utils.EventType.DELETE_MY_VIDEO
import com.draralio.common.utils.EventType.JUMP_LOGIN
import com.draralio.common.utils.UMengEventID
import com.draralio.common.utils.checkPermissionWithAlert
import com.draralio.common.utils.downloadVideo
import com.draralio.common.utils.getNetState
import com.draralio.net.entity.AudioEntity
import com.draralio.net.entity.ChallengeInfoEntity
import com.draralio.net.entity.CommentEntity
import com.draralio.net.entity.CommentListEntity
import com.draralio.net.entity.CountInfoEntity
import com.draralio.net.entity.GoodInfoEntity
import com.draralio.net.entity.VideoListEntity
import com.draralio.net.report.ActionID
import com.draralio.net.report.EventPage
import com.draralio.net.report.EventURL
import com.draralio.net.rest.ReportRest
import com.draralio.player.PlayerState
import com.draralio.player.media.MediaPool
import java.io.File
import java.util.UUID
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.alert
import org.jetbrains.anko.appcompat.v7.appcompat
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textResource

class VideoListPresenter(internal val activity: VideoListActivity) : BasePresenter(activity) {

    /**
     * Created lazily with this presenter as its owner; it holds the list, videoType,
     * nowPlayPosition, nowPlayItem and the isPure and isContinue flags that nearly every method
     * here reads.
     */
    internal val model: VideoListModel by lazy { VideoListModel(this) }
    /**
     * A single CommentFragment instance is reused for every comment sheet; showComment removes it
     * before adding it again, because one fragment object cannot be added to a manager twice.
     */
    val comment = CommentFragment()
    /**
     * The last enqueued download, kept so clickReport can cancel a running one before starting
     * another and cancelDownload can cancel and clear it.
     */
    var downloadTask: DownloadTask? = null
    /**
     * Built once, on the first download, by createDownListener and shared by every task that
     * downloadUrl enqueues.
     */
    private val downListener by lazy { createDownListener(this) }

    /**
     * Must run once when the screen starts. It reads the intent in a fixed order: the user, then
     * the list type and its type-specific extra, then either a single video ID, which takes over
     * and returns early, or a whole list with a start position. Only the list path scrolls,
     * registers the load-more listener and schedules the first playback.
     */
    fun initData() {
        // Stops whatever other player the media pool has running before this screen starts its
        // own.
        MediaPool.stopOther()
        model.user = activity.intent.getSerializableExtra(USER_ENTITY.value) as? UserEntity
        (activity.intent.getSerializableExtra(VIDEO_ENTITY_TYPE.value) as? ArgumentValue)?.let { model.videoType = it }
        // Tag and search types only store their filter here. The mask type is the only one that
        // enables pull-to-refresh, turns off nested scrolling and requests its list right away.
        if (model.videoType == VIDEO_TYPE_TAG) {
            (activity.intent.getSerializableExtra(VIDEO_TAG.value) as? VideoListEntity.TagInfo)?.let { model.tagInfo = it }
        } else if (model.videoType == VIDEO_TYPE_SEARCH) {
            activity.intent.getStringExtra(VIDEO_SEARCH_TITLE.value)?.let { model.title = it }
        } else if (model.videoType == VIDEO_TYPE_MASK) {
            activity.refresh.canRefresh = true
            activity.recycleView.isNestedScrollingEnabled = false
            model.requestMaskVideoList(true)
        }
        // An empty VIDEO_ID extra falls through to the list path. A non-empty one switches to
        // single-video mode: videoType is overwritten with VIDEO_TYPE_EXTRA even if a type was
        // read above, the video is fetched by ID, and the extra scroll listener is used instead of
        // the load-more one. The adapter is bound to whatever list the model holds at this moment,
        // and the method returns before any position or playback setup.
        activity.intent.getStringExtra(VIDEO_ID.value)?.let {
            if (it.isNotEmpty()) {
                model.extraID = it
                model.requestVideoInfo(it, activity)
                model.videoType = VIDEO_TYPE_EXTRA
                activity.refresh.canRefresh = true
                activity.recycleView.isNestedScrollingEnabled = false
                activity.recycleView.addOnScrollListener(activity.recycleView.extraScrollListener(this))
                (activity.recycleView.adapter as? VideoRecycleAdapter)?.setNewData(model.videoList.data.items)
                return
            }
        }
        // A list passed in the intent is used only if it has items. An empty one, or none at all,
        // falls back to the list on the Ace application object and then to a new empty
        // VideoListEntity, so model.videoList is always assigned.
        val videoEntity = activity.intent.getSerializableExtra(VIDEO_ENTITY.value)
        if (videoEntity is VideoListEntity) {
            if (videoEntity.data.items.isEmpty()) {
                model.videoList = (activity.application as Ace).videoList ?: VideoListEntity()
            } else {
                model.videoList = videoEntity
            }
        } else
            model.videoList = (activity.application as Ace).videoList ?: VideoListEntity()
        (activity.recycleView.adapter as? VideoRecycleAdapter)?.setNewData(model.videoList.data.items)
        // Out-of-range start positions are reset to the top: with 5 items (lastIndex 4), a
        // requested position of 7 becomes 0, while 4 is kept. With an empty list the value is
        // kept, and only the scroll request below uses it.
        var selectPosition = activity.intent.getIntExtra(VIDEO_SELECT_POSITION.value, 0)
        if (model.videoList.data.items.isNotEmpty() && selectPosition > model.videoList.data.items.lastIndex)
            selectPosition = 0
        activity.intent.getStringExtra(REPORT_PAGE.value)?.let { model.reportPage = it }
        activity.recycleView.layoutManager?.scrollToPosition(selectPosition)
        if (model.videoList.data.items.isNotEmpty()) {
            activity.recycleView.addOnScrollListener(activity.recycleView.loadMoreListener(this))
            // Starting on the last item requests the next page straight away instead of waiting
            // for a scroll.
            if (selectPosition == model.videoList.data.items.lastIndex) {
                requestVideoList()
            }
            // nowPlayItem is set before playback is scheduled, so handlers that prefer it over the
            // list entry see the selected video. delayTask gets the position, with the value 120,
            // on the main dispatcher after the scroll request has been issued.
            model.nowPlayItem = model.videoList.data.items[selectPosition]
            GlobalScope.launch(context = Dispatchers.Main) {
                delayTask(120, this@VideoListPresenter, selectPosition)
            }
        }
    }

    /**
     * Fetches the next page by dispatching on the current list type to the matching model request.
     * VIDEO_TYPE_EXTRA and any other type are not paged and do nothing here.
     */
    fun requestVideoList() {
        when (model.videoType) {
            VIDEO_TYPE_MINE -> {
                model.requestUserVideo()
            }
            VIDEO_TYPE_LIKE -> {
                model.requestLikeVideoList()
            }
            VIDEO_TYPE_SAME -> {
                model.requestSameStyle()
            }
            VIDEO_TYPE_FOLLOW -> {
                model.requestFollowList()
            }
            VIDEO_TYPE_TAG -> {
                model.requestTagVideo()
            }
            VIDEO_TYPE_CHALLENGE -> {
                model.getChallengeVideoList()
            }
            VIDEO_TYPE_SEARCH -> {
                model.requestSearchList()
            }
            VIDEO_TYPE_MASK -> {
                model.requestMaskVideoList()
            }
            VIDEO_TYPE_SHOP -> {
                model.requestShopVideo()
            }
            else -> {}
        }
    }

    /**
     * Toggles the like state of one item and brings every copy of that video in the list in line.
     * Does nothing when nowPlayPosition is outside the list or the item is null. isLike flips
     * between 0 and 1, and numLike moves by one in the same direction; a report is sent in both
     * branches.
     */
    private fun likeVideo(videoItem: VideoListEntity.Item?) {
        if (model.nowPlayPosition >= 0 && model.nowPlayPosition < model.videoList.data.items.size && videoItem != null) {
            if (videoItem.isLike == 0) {
                videoItem.countInfo.numLike++
                videoItem.isLike = 1
                ReportRest.instance.report(EventURL.EVENT_UGC_ACTION,
                        Pair("action", ActionID.CLICK_LIKE.value),
                        Pair("referpage", model.reportPage),
                        Pair("param1", videoItem.videoID),
                        Pair("param3", "0")
                )
            } else {
                videoItem.isLike = 0
                videoItem.countInfo.numLike--
                ReportRest.instance.report(EventURL.EVENT_UGC_ACTION,
                        Pair("action", ActionID.CLICK_LIKE.value),
                        Pair("referpage", model.reportPage),
                        Pair("param1", videoItem.videoID),
                        Pair("param3", "0")
                )
            }
            // Clamps the count so it never shows a negative number: a stale numLike of 0 with
            // isLike 1 becomes -1 on unlike and is reset to 0.
            if (videoItem.countInfo.numLike < 0)
                videoItem.countInfo.numLike = 0
            (activity.recycleView.findViewHolderForAdapterPosition(model.nowPlayPosition) as? AceVideoHolder)?.updateView(videoItem)
            // Refresh other entries of the same video in the list
            GlobalScope.launch(Dispatchers.Main) {
                // The same video can sit at several positions, and each other copy gets the new
                // isLike and numLike. Attached holders are redrawn directly; detached ones are
                // marked changed so the adapter rebinds them when they scroll back in.
                with(model.videoList.data.items) {
                    forEachIndexed { index, item ->
                        if (item.videoID == videoItem.videoID && index != model.nowPlayPosition) {
                            item.isLike = videoItem.isLike
                            item.countInfo.numLike = videoItem.countInfo.numLike
                            (activity.recycleView.findViewHolderForAdapterPosition(index) as? AceVideoHolder)?.updateView(item) ?:
                            activity.recycleView.adapter?.notifyItemChanged(index)
                        }
                    }
                }
            }
            // The model is given the new state (1 liked, 0 not liked) only after local state and
            // views are already updated.
            model.likeVideo(videoItem, videoItem.isLike)
        }
    }

    /**
     * Routes a tap on any control of a video page. The target item is nowPlayItem when set,
     * otherwise the list entry at the tapped position. Most actions are refused with a toast while
     * the video is under audit (isAudit).
     */
    fun clickItem(view: View, position: Int) {
        activity.hideSoftInput()
        val nowItem = model.nowPlayItem ?: model.videoList.data.items[position]
        when (view.id) {
            R.id.videoItem_author_avatar -> {
                showUserVideo(nowItem)
            }
            R.id.videoItem_author_name -> showUserVideo(nowItem)
            // This control only ever adds a like. It does nothing for an audited video, an already
            // liked one or a logged-out user, and shows no login prompt.
            R.id.videoItem_click_love_view -> {
                if (nowItem.isAudit)
                    return
                if (nowItem.isLike != 1 && AppConfig.isLogin) {
                    likeVideo(nowItem)
                }
            }
            R.id.videoItem_comment_container -> {
                if (nowItem.isAudit) {
                    showToast("视频审核中，无法操作")
                    return
                }
                showComment(nowItem.videoID, nowItem.userID)
            }
            // Logged-out users are sent to login through an event. Only an unfollowed author
            // (isFollow 0) is followed. The button then fades out over 200 ms, swaps to the
            // followed icon, fades back in over 200 ms, waits 500 ms and shrinks horizontally over
            // 200 ms, about 1100 ms in total.
            R.id.videoItem_follow -> {
                if (AppConfig.isLogin.not()) {
                    EventBus.getDefault().post(EventMessage(JUMP_LOGIN))
                    return
                }
                val user = nowItem.user ?: return
                if (user.isFollow != 0) {
                    return
                }
                model.followUser(user, 1)
                UmengProxy.onEvent(activity, UMengEventID.USER_FOLLOW.value)
                AnimatorSet().apply {
                    playSequentially(
                            ObjectAnimator.ofFloat(view, "alpha", 1f, 0f).apply {
                                duration = 200
                                // Swap to the followed icon once fully faded out
                                addUpdateListener { animation ->
                                    if (animation.animatedValue == 0f) {
                                        (view as ImageView).imageResource = R.mipmap.icon_follow_ok
                                    }
                                }
                            },
                            ObjectAnimator.ofFloat(view, "alpha", 0f, 1f).apply {
                                duration = 200
                            },
                            ObjectAnimator.ofFloat(view, "scaleX", 1f, 0f).apply {
                                duration = 200
                                startDelay = 500
                            }
                    )
                }.start()
            }
            R.id.videoItem_share_container -> {
                if (nowItem.isAudit) {
                    showToast("视频审核中，无法操作")
                    return
                }
                showShare()
            }
            // Toggles between moving on to the next video and looping the current one. The flag
            // lives in model.isContinue and is mirrored into the holder at the tapped position.
            R.id.videoItem_play_looper_container -> {
                model.isContinue = model.isContinue.not()
                showToast(if (model.isContinue) "已进入自动连播模式" else "单视频循环播放模式")
                (activity.recycleView.adapter as VideoRecycleAdapter).run {
                    (activity.recycleView.findViewHolderForAdapterPosition(position) as? AceVideoHolder)?.setLooperWithUI(model.isContinue)
                }
            }
            R.id.videoItem_more -> {
                if (nowItem.isAudit) {
                    showToast("视频审核中，无法操作")
                    return
                }
                showMore()
            }
            // The think dialog opens at once with null while the entries are requested; setThink
            // fills it later only if it is still showing.
            R.id.videoItem_think -> {
                if (nowItem.isAudit) {
                    showToast("视频审核中，无法操作")
                    return
                }
                model.getThinkEntity(nowItem.videoID)
                activity.thinkDialog.show(null)
                UmengProxy.onEvent(activity, UMengEventID.IDEA_CLICK.value)
            }
            // Only a video linked to a challenge opens ChallengeActivity. Type 0 and type 1 send
            // different analytics events, and any other type sends none.
            R.id.videoItem_challenge_tag -> {
                if (nowItem.challengeID.isNotEmpty()) {
                    if (nowItem.challengeInfo.data.type == 0) {
                        UmengProxy.onEvent(activity, UMengEventID.CHALLENGE_HOME_ICON_CLICK.value)
                    } else if (nowItem.challengeInfo.data.type == 1) {
                        UmengProxy.onEvent(activity, UMengEventID.LAB_HOME_ICON_CLICK.value)
                    }
                    activity.startActivity<ChallengeActivity>(CHALLENGE_ID.value to nowItem.challengeID)
                }
            }
            // Acts only when the challenge control is visible and the item has game info. The
            // game's params are a JSON string parsed with gson into TimeGameInfo.Param and skipped
            // when empty. Recording starts only if an action name is present, with isAble set to
            // false first.
            R.id.videoItem_challenge -> {
                if (view.visibility == View.VISIBLE) {
                    val gameEntity = nowItem.gameInfoEntity ?: return
                    ReportRest.instance.report(EventURL.EVENT_UGC_ACTION,
                            Pair("referpage", EventPage.PLAY_PAGE.value),
                            Pair("action", "clickechallenge"),
                            Pair("param1", nowItem.challengeID)
                    )
                    val timeGameInfo = TimeGameInfo()
                    timeGameInfo.action = gameEntity.data.action
                    if (gameEntity.data.params.isNotEmpty()) {
                        val params: TimeGameInfo.Param = gsonInstance.fromJson<TimeGameInfo.Param>(gameEntity.data.params, TimeGameInfo.Param::class.java)
                        timeGameInfo.params = params
                    }
                    if (timeGameInfo.action.isNotEmpty()) {
                        timeGameInfo.isAble = false
                        jumpToRecordWithGame(timeGameInfo, nowItem.challengeInfo)
                    }
                }
            }
            // Unlike the heart control, this one toggles. A deleted video can still be unliked but
            // not liked, because the deleted check stops the tap only when isLike is 0.
            R.id.videoItem_like_container -> {
                if (nowItem.isAudit) {
                    showToast("视频审核中，无法操作")
                    return
                }
                if (AppConfig.isLogin.not()) {
                    EventBus.getDefault().post(EventMessage(JUMP_LOGIN))
                    return
                }
                nowItem.statusInfo?.let {
                    if ((it.isDeleted) && nowItem.isLike == 0) {
                        showToast("视频已删除")
                        return
                    }
                }
                likeVideo(nowItem)
            }
            // Needs both a loaded nowGood and its data. The good-click report needs a non-empty
            // goodID, while the dialog needs a non-empty itemID, so a good with an ID but no item
            // ID is reported and its dialog is not shown.
            R.id.videoItem_good_big_container, R.id.videoItem_good_small_container -> {
                val goodEntity = (model.nowGood ?: return).data ?: return
                if (goodEntity.goodID.isNotEmpty())
                    model.reportGoodClick(nowItem.videoID, goodEntity.goodID)
                val itemID = goodEntity.itemID
                if (itemID.isEmpty())
                    return
                ReportRest.instance.report(EventURL.EVENT_UGC_ACTION,
                        Pair("referpage", EventPage.HOME_TAB_PAGE_PLAY_PAGE.value),
                        Pair("action", ActionID.CLICK_PRODUCT_DETAIL.value),
                        Pair("param1", nowItem.videoID),
                        Pair("param2", nowItem.goodInfoEntity?.data?.goodID ?: ""))
                activity.goodDialog.show(model.nowGood!!, nowItem.videoID)
            }
            // Only videos tagged with a region open the shop page, and only after all four
            // permissions are granted.
            R.id.videoItem_location_container -> {
                if (nowItem.regionID.isNotEmpty()) {
                    val permission = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE)
                    activity.checkPermissionWithAlert("您没有授权，无法获取位置信息！", success = {
                        activity.startActivity<ShopActivity>(VIDEO_ITEM.value to nowItem)
                    }, permissions = *permission)
                }
            }
            else -> {
                (activity.recycleView.adapter as VideoRecycleAdapter).run {
                    (activity.recycleView.findViewHolderForAdapterPosition(position) as? AceVideoHolder)?.clickVideo()
                }
            }
        }
    }

    /**
     * Checks run before recording with a challenge game: the user must be logged in, no upload may
     * be running (UploadService.isUploading), and camera, storage and audio permissions must be
     * granted. The action run on success is built by jumpRecordAction.
     */
    private fun jumpToRecordWithGame(timeGameInfo: TimeGameInfo, challengeInfo: ChallengeInfoEntity) {
        if (AppConfig.isLogin.not()) {
            EventBus.getDefault().post(EventMessage(JUMP_LOGIN))
            return
        }
        if (UploadService.isUploading) {
            showToast("有视频正在上传，无法拍摄")
            return
        }
        val permission = arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO)
        activity.checkPermissionWithAlert("主人您没有开启权限，无法使用拍摄功能😢", success = jumpRecordAction(timeGameInfo, challengeInfo, this@VideoListPresenter),
                permissions = *permission)
    }

    /**
     * Results for a dialog that is no longer showing are dropped.
     */
    fun setThink(data: List<ThinkEntity.Item>) {
        if (activity.thinkDialog.isShowing)
            activity.thinkDialog.setList(data)
    }

    /**
     * Opens the tag list only for the tag container whose view tag holds a TagInfo with a
     * non-null, non-empty title; any other view or title is ignored.
     */
    fun clickTag(view: View, position: Int) {
        when (view.id) {
            R.id.videoItem_video_tag_container -> {
                val tagInfo = view.tag
                if (tagInfo is VideoListEntity.TagInfo) {
                    val title = tagInfo.title
                    if (title != null && title.isNotEmpty()) {
                        activity.startActivity<TagVideoActivity>(ArgumentKey.TAG.value to tagInfo)
                    }
                }
            }
        }
    }

    /**
     * Opens the comment sheet for the current video. Does nothing when nowPlayPosition is out of
     * range, and shows a toast instead when the video is marked deleted. extra chooses the
     * argument set: a ThinkEntity.Item is passed as COMMENT_DATA, a CommentEntity as COMMENT_ITEM,
     * and anything else adds nothing.
     */
    private fun showComment(videoID: String, userID: String, extra: Any? = null) {
        if (model.nowPlayPosition >= 0 && model.nowPlayPosition < model.videoList.data.items.size) {
            val nowItem = model.nowPlayItem ?: model.videoList.data.items[model.nowPlayPosition]
            nowItem.statusInfo?.let {
                if (it.isDeleted) {
                    showToast("视频已删除")
                    return
                }
            }
            // Removes the shared fragment first, in its own transaction, so the add below works
            // even when a sheet is already open.
            if (comment.isAdded) {
                activity.supportFragmentManager.beginTransaction().run {
                    remove(comment)
                    commitAllowingStateLoss()
                }
            }
            activity.supportFragmentManager.beginTransaction().run {
                if (extra is ThinkEntity.Item) {
                    comment.setAceArguments(VIDEO_ID.value to videoID, USER_ID.value to userID, REPORT_PAGE.value to EventPage.VIDEO_LIST_PAGE.value,
                            COMMENT_DATA.value to extra)
                } else if (extra is CommentEntity) {
                    comment.setAceArguments(VIDEO_ID.value to videoID, USER_ID.value to userID, REPORT_PAGE.value to EventPage.VIDEO_LIST_PAGE.value,
                            COMMENT_ITEM.value to extra)
                } else
                    comment.setAceArguments(VIDEO_ID.value to videoID, USER_ID.value to userID, REPORT_PAGE.value to EventPage.VIDEO_LIST_PAGE.value)
                // Added to the back stack under its own tag so onBackPress can pop it.
                // commitAllowingStateLoss lets the change go through even after the activity state
                // has been saved.
                add(R.id.container, comment, comment.fragmentTag)
                addToBackStack(comment.fragmentTag)
                commitAllowingStateLoss()
            }
        }
    }

    private fun showUserVideo(item: VideoListEntity.Item) {
        activity.startActivity<MineActivity>(
                USER_ID.value to item.userID)
    }

    /**
     * Records the page the user landed on, ignoring -1. The comment draft is cleared because it
     * belonged to the previous video.
     */
    fun updatePagerPosition(nowPosition: Int) {
        if (nowPosition == -1) return
        model.nowPlayPosition = nowPosition
        activity.commentEdit.setText("")
    }

    /**
     * Switches playback from oldValue to newValue, stopping the old holder unless oldValue is -1.
     * A deleted video gets no URL, goods or detail requests. An audited one gets URL and goods but
     * no detail requests or play report. A fresh UUID taskID is stored on the item before it is
     * sent as taskid in the VIDEO_PLAY report. The like check runs in every case.
     */
    fun playNowPosition(oldValue: Int, newValue: Int) {
        (activity.recycleView.adapter as VideoRecycleAdapter).run {
            if (oldValue != -1) {
                (activity.recycleView.findViewHolderForAdapterPosition(oldValue) as? AceVideoHolder)?.stop()
            }
        }
        if (model.videoList.data.items[newValue].statusInfo?.isDeleted != true) {
            model.requestVideoURL(newValue)
            model.getGoodInfo(model.videoList.data.items[newValue].videoID, model.videoList.data.items[newValue].isAudit)
            if (model.videoList.data.items[newValue].isAudit.not()) {
                initVideoInfo(model.videoList.data.items[newValue].videoID, model.videoList.data.items[newValue].userID, model.videoList.data.items[newValue].challengeID,
                        model.videoList.data.items[newValue].challengeInfo)
                model.videoList.data.items[newValue].taskID = UUID.randomUUID().toString()
                ReportRest.instance.report(EventURL.VIDEO_PLAY,
                        Pair("referpage", model.reportPage),
                        Pair("videoid", model.videoList.data.items[newValue].videoID),
                        Pair("referaction", "click"),
                        Pair("logid", model.videoList.data.items[newValue].logID),
                        Pair("taskid", model.videoList.data.items[newValue].taskID),
                        Pair("local", "0"))
            }
        }
        model.checkLike(model.videoList.data.items[newValue].videoID)
    }

    /**
     * Fires the detail requests for one video. The challenge title is fetched only when the item
     * has a challenge ID but no title yet; when a title is already present, the ID is copied into
     * challengeInfo.data instead.
     */
    private fun initVideoInfo(videoID: String, userID: String, challengeID: String, challengeInfo: ChallengeInfoEntity) {
        model.getCount(videoID)
        model.getShareInfo(videoID)
        if (challengeID.isNotEmpty()) {
            if (challengeInfo.data.title.isEmpty()) {
                model.getChallengeTitle(videoID, challengeID)
            } else {
                challengeInfo.data.challengeID = challengeID
            }
        }
        model.requestItemVideoInfo(videoID)
        model.requestUserInfo(userID)
        model.getGameInfo(videoID)
    }

    /**
     * Redraws the author area of the current holder from nowPlayItem.user; nothing happens if
     * either is null.
     */
    fun updateUser() {
        model.nowPlayItem?.user?.let {
            (activity.recycleView.findViewHolderForAdapterPosition(model.nowPlayPosition) as? AceVideoHolder)?.updateUser(it)
        }
    }

    /**
     * Refreshes the current holder's like display when a current item exists.
     */
    fun setLike(videoID: String, like: Int) {
        if (model.nowPlayItem != null) {
            (activity.recycleView.findViewHolderForAdapterPosition(model.nowPlayPosition) as? AceVideoHolder)?.updateLike()
        }
    }

    /**
     * Redraws the current holder's counts from nowPlayItem when it is set.
     */
    fun setCount(videoID: String, countInfoEntity: CountInfoEntity) {
        model.nowPlayItem?.let {
            (activity.recycleView.findViewHolderForAdapterPosition(model.nowPlayPosition) as? AceVideoHolder)?.updateCount(it)
        }
    }

    /**
     * Puts the challenge tag on the holder at nowPlayPosition, whichever item it shows.
     */
    fun setChallengeTitle(challengeInfoEntity: ChallengeInfoEntity) {
        (activity.recycleView.findViewHolderForAdapterPosition(model.nowPlayPosition) as? AceVideoHolder)?.setChallengeTag(challengeInfoEntity)
    }

    /**
     * Plays a different item in the current slot, as PLAY_NEXT_VIDEO does. The work is posted to
     * the RecyclerView so it runs after pending layout. The holder is paused and the item gets a
     * new taskID and a play report. Its URL is then requested for the current position by video ID
     * with the given looping flag, and its details are refreshed.
     */
    private fun playRestNowPosition(item: VideoListEntity.Item, isLooping: Boolean = false) {
        if (model.nowPlayPosition in 0 until model.videoList.data.items.size) {
            (activity.recycleView.adapter as VideoRecycleAdapter).run {
                activity.recycleView.post {
                    (activity.recycleView.findViewHolderForAdapterPosition(model.nowPlayPosition) as? AceVideoHolder)?.pause()
                    item.taskID = UUID.randomUUID().toString()
                    ReportRest.instance.report(EventURL.VIDEO_PLAY,
                            Pair("referpage", model.reportPage),
                            Pair("videoid", item.videoID),
                            Pair("referaction", "click"),
                            Pair("logid", item.logID),
                            Pair("taskid", item.taskID),
                            Pair("local", "0"))
                    model.requestVideoURL(model.nowPlayPosition, item.videoID, isLooping)
                    initVideoInfo(item.videoID, item.userID, item.challengeID, item.challengeInfo)
                }
            }
        }
    }

    /**
     * Starts playback in the holder at position. The cover is read from nowPlayItem now, before
     * the post, and the holder is looked up after layout; if it is not attached then, nothing
     * plays.
     */
    fun playNowHolder(position: Int, url: String, videoID: String, isLooping: Boolean = true, taskID: String) {
        val cover = model.nowPlayItem?.cover ?: ""
        activity.recycleView.post {
            val holder = activity.recycleView.findViewHolderForAdapterPosition(position) as? AceVideoHolder
            holder?.play(url, videoID, cover, isLooping, taskID = taskID)
        }
    }

    /**
     * Resumes the current holder and calls startComment on it, but only when nowPlayPosition is
     * within the list.
     */
    override fun onResume() {
        if (model.nowPlayPosition >= 0 && model.nowPlayPosition < model.videoList.data.items.size) {
            continueNowPosition(model.nowPlayPosition)
            (activity.recycleView.findViewHolderForAdapterPosition(model.nowPlayPosition) as? AceVideoHolder)?.startComment()
        }
    }

    /**
     * The counterpart of onResume: after the base class has run, it pauses the current holder and
     * calls stopComment.
     */
    override fun onPause() {
        super.onPause()
        if (model.nowPlayPosition >= 0 && model.nowPlayPosition < model.videoList.data.items.size) {
            pauseNowPosition(model.nowPlayPosition)
            (activity.recycleView.findViewHolderForAdapterPosition(model.nowPlayPosition) as? AceVideoHolder)?.stopComment()
        }
    }

    private fun pauseNowPosition(position: Int) {
        (activity.recycleView.adapter as VideoRecycleAdapter).run {
            (activity.recycleView.findViewHolderForAdapterPosition(position) as? AceVideoHolder)?.pause()
        }
    }

    private fun continueNowPosition(position: Int) {
        (activity.recycleView.adapter as VideoRecycleAdapter).run {
            (activity.recycleView.findViewHolderForAdapterPosition(position) as? AceVideoHolder)?.continuePlay()
        }
    }

    /**
     * Tells the adapter that size items were inserted at start, so start 10 and size 5 cover
     * positions 10 to 14 and the existing rows are not rebound.
     */
    fun updateVideoList(start: Int, size: Int) {
        (activity.recycleView.adapter as? VideoRecycleAdapter)?.notifyItemRangeInserted(start, size)
    }

    /**
     * Handles EventMessage events. Every branch, including login changes, is ignored while
     * nowPlayPosition is outside the list, for example -1 or after the list has shrunk.
     */
    fun event(eventMessage: EventMessage) {
        if (model.nowPlayPosition >= 0 && model.nowPlayPosition < model.videoList.data.items.size) {
            when (eventMessage.messageType) {
                // Follow and block changes whose messageFrom equals TAG are skipped. Otherwise, if
                // the current item's user equals the message, its isFollow and the follow button
                // are updated at once, and the list is handed to updateFollowTask on an Anko
                // background thread.
                EventType.FOLLOW_STATE_CHANGE, EventType.BLACK_STATE_CHANGE -> {
                    if (TAG == eventMessage.messageFrom) {
                        return
                    }
                    activity.apply {
                        (recycleView.adapter as VideoRecycleAdapter).run {
                            model.videoList.data.items.takeIf { it.isNotEmpty() && it[model.nowPlayPosition].user == eventMessage.message }?.let { items ->
                                items[model.nowPlayPosition].user?.isFollow = (eventMessage.message as UserEntity).isFollow
                                (recycleView.findViewHolderForAdapterPosition(model.nowPlayPosition) as? AceVideoHolder)?.setFollow((eventMessage.message
                                        as UserEntity).isFollow)
                                items.doAsync(task = updateFollowTask(items, eventMessage))
                            }
                        }
                    }
                }
                // Copies the collect state only onto the current item's audio, and only when the
                // audio IDs match.
                EventType.UPDATE_COLLECT -> {
                    if (eventMessage.message is AudioEntity) {
                        model.videoList.data.items[model.nowPlayPosition].audio?.takeIf { it.audioID == (eventMessage.message as AudioEntity).audioID }?.run {
                            isCollect = (eventMessage.message as AudioEntity).isCollect
                        }
                    }
                }
                EventType.LOGIN_CHANGE -> {
                    initLogin()
                }
                // Accepted only when the message comes from this list (from equal to
                // VIDEO_LIST.name). The message's item becomes nowPlayItem while nowPlayPosition
                // stays the same, so the current slot can now show an item other than the list
                // entry there; the holder is redrawn with it.
                EventType.PLAY_NEXT_VIDEO -> {
                    if (eventMessage.message is UserVideoMessage) {
                        val videoMessage = eventMessage.message as UserVideoMessage
                        if (videoMessage.from == ArgumentValue.VIDEO_LIST.name) {
                            model.nowPlayItem = videoMessage.item
                            playRestNowPosition(videoMessage.item, videoMessage.isLooping)
                            (activity.recycleView.adapter as VideoRecycleAdapter).run {
                                (activity.recycleView.findViewHolderForAdapterPosition(model.nowPlayPosition) as? AceVideoHolder)?.updateView(videoMessage.item)
                            }
                        }
                    }
                }
                // The comment count is applied only if the message is for the video now playing.
                EventType.COMMENT_NUM -> {
                    if (eventMessage.message is CommentListEntity.Data) {
                        val msgData = eventMessage.message as CommentListEntity.Data
                        if (msgData.videoID == model.nowPlayItem?.videoID) {
                            (activity.recycleView.adapter as VideoRecycleAdapter).run {
                                (activity.recycleView.findViewHolderForAdapterPosition(model.nowPlayPosition) as? AceVideoHolder)?.setCommentNum(msgData.commentNum)
                            }
                        }
                    }
                }
                // HIDE turns looping on and calls hideTitle(false); SHOW below does the opposite.
                // Both act only on messages from this list.
                EventType.USER_VIDEO_HIDE -> {
                    if (eventMessage.message is UserVideoMessage && (eventMessage.message as UserVideoMessage).from == VIDEO_LIST.name) {
                        (activity.recycleView.adapter as VideoRecycleAdapter).run {
                            (activity.recycleView.findViewHolderForAdapterPosition(model.nowPlayPosition) as? AceVideoHolder)?.setLooping(true)
                            (activity.recycleView.findViewHolderForAdapterPosition(model.nowPlayPosition) as? AceVideoHolder)?.hideTitle(false)
                        }
                    }
                }
                EventType.USER_VIDEO_SHOW -> {
                    if (eventMessage.message is UserVideoMessage && (eventMessage.message as UserVideoMessage).from == VIDEO_LIST.name) {
                        (activity.recycleView.adapter as VideoRecycleAdapter).run {
                            (activity.recycleView.findViewHolderForAdapterPosition(model.nowPlayPosition) as? AceVideoHolder)?.setLooping(false)
                            (activity.recycleView.findViewHolderForAdapterPosition(model.nowPlayPosition) as? AceVideoHolder)?.hideTitle(true)
                        }
                    }
                }
                // Leaving pure mode also turns off auto-continue and shows the comment input
                // again.
                EventType.CHANGE_NORMAL -> {
                    activity.commentEdit.visibility = View.VISIBLE
                    model.isPure = false
                    model.isContinue = false
                    (activity.recycleView.findViewHolderForAdapterPosition(model.nowPlayPosition) as? AceVideoHolder)?.setLooperWithUI(model.isContinue)
                }
                // Pure mode hides the comment input; onPlayerStateChange moves on to the next
                // video only while isPure is true.
                EventType.CHANGE_PURE -> {
                    model.isPure = true
                    activity.commentEdit.visibility = View.GONE
                }
                // Opens comments for nowPlayItem and passes the message as extra, so showComment
                // picks its argument set from the message's type.
                EventType.CLICK_COMMENT -> {
                    if (eventMessage.messageFrom == VIDEO_LIST.name) {
                        val nowItem = model.nowPlayItem ?: return
                        showComment(nowItem.videoID, nowItem.userID, eventMessage.message)
                    }
                }
                else -> {}
            }
        }
    }

    /**
     * The login prompt view is visible exactly when no user is logged in.
     */
    private fun initLogin() {
        if (AppConfig.isLogin.not())
            activity.isLoginView.visibility = View.VISIBLE
        else
            activity.isLoginView.visibility = View.GONE
    }

    /**
     * Returns true when the back press was consumed: an open fragment such as the comment sheet is
     * popped at once and the current holder's comments are restarted. With an empty back stack it
     * posts CHANGE_NORMAL and returns false, so the activity handles back itself.
     */
    fun onBackPress(): Boolean {
        return if (activity.supportFragmentManager.backStackEntryCount > 0) {
            activity.supportFragmentManager.popBackStackImmediate()
            (activity.recycleView.findViewHolderForAdapterPosition(model.nowPlayPosition) as? AceVideoHolder)?.startComment()
            true
        } else {
            sendEvent(EventMessage(CHANGE_NORMAL))
            false
        }
    }

    /**
     * Opens the shared dialog in non-share mode. The owner of the video sees the delete icon and
     * label in the report slot, and everyone else sees the report ones; clickReport makes the same
     * owner check.
     */
    private fun showMore() {
        if (model.nowPlayPosition >= 0 && model.nowPlayPosition < model.videoList.data.items.size) {
            activity.shareDialog.show()
            activity.shareDialog.isShare(false)
            if (AppConfig.userEntity.userID == model.videoList.data.items[model.nowPlayPosition].userID) {
                activity.shareDialog.findViewById<ImageView>(R.id.videoItem_share_report_image).imageResource = R.mipmap.icon_delete_video
                activity.shareDialog.findViewById<TextView>(R.id.videoItem_share_report_text).textResource = R.string.delete
            } else {
                activity.shareDialog.findViewById<ImageView>(R.id.videoItem_share_report_image).imageResource = R.mipmap.icon_report
                activity.shareDialog.findViewById<TextView>(R.id.videoItem_share_report_text).textResource = R.string.report
            }
        }
    }

    /**
     * Shows the share dialog. The product-share report is sent only when nowPlayItem is null, and
     * then only if nowPlayPosition indexes an item.
     */
    fun clickGoodShare() {
        showShare()
        if (model.nowPlayItem == null) {
            model.videoList.data.items.getOrNull(model.nowPlayPosition)?.run {
                ReportRest.instance.report(EventURL.EVENT_UGC_ACTION,
                        Pair("referpage", EventPage.HOME_TAB_PAGE_PLAY_PAGE.value),
                        Pair("action", ActionID.CLICK_PRODUCT_SHARE.value),
                        Pair("param1", videoID),
                        Pair("param2", this.goodInfoEntity?.data?.goodID ?: ""))
            }
        }
    }

    /**
     * Refuses a deleted video with a toast. Otherwise it shows the dialog in its default mode with
     * the link option visible and the same owner-based delete or report slot as showMore.
     */
    private fun showShare() {
        if (model.nowPlayPosition >= 0 && model.nowPlayPosition < model.videoList.data.items.size) {
            model.videoList.data.items[model.nowPlayPosition].statusInfo?.let {
                if (it.isDeleted) {
                    showToast("视频已删除")
                    return
                }
            }
            activity.shareDialog.show()
            if (AppConfig.userEntity.userID == model.videoList.data.items[model.nowPlayPosition].userID) {
                activity.shareDialog.findViewById<ImageView>(R.id.videoItem_share_report_image).imageResource = R.mipmap.icon_delete_video
                activity.shareDialog.findViewById<TextView>(R.id.videoItem_share_report_text).textResource = R.string.delete
            } else {
                activity.shareDialog.findViewById<ImageView>(R.id.videoItem_share_report_image).imageResource = R.mipmap.icon_report
                activity.shareDialog.findViewById<TextView>(R.id.videoItem_share_report_text).textResource = R.string.report
            }
            activity.shareDialog.hideLink(false)
        }
    }

    /**
     * Handles a tap on a share target after closing the dialog. Positions 0 to 4 map to
     * WEIXIN_CIRCLE, WEIXIN, TENCENT, QZONE and WEIBO. Position 5 copies a text with the video
     * name and ID to the clipboard and stops, and anything else falls back to WEIXIN. Share
     * feedback, and for logged-in users the share badge, are reported before the target is chosen,
     * so they are sent for the clipboard case too.
     */
    fun clickShareItem(position: Int) {
        activity.shareDialog.dismiss()
        if (position >= 0 && model.nowPlayPosition >= 0) {
            val nowItem = model.nowPlayItem ?: model.videoList.data.items[model.nowPlayPosition]
            model.feedBackShare(nowItem.videoID, "1")

            if (AppConfig.isLogin) {
                model.reportBadge(BadgeAction.SHARE.id, nowItem.videoID)
            }
            val shareInfo = nowItem.shareInfo
            val shareEntity: ShareUtil.ShareEntity = ShareUtil.ShareEntity()
            val sharePlatform: ShareUtil.YLPlateForm
            when (position) {
                0 -> {
                    sharePlatform = ShareUtil.YLPlateForm.WEIXIN_CIRCLE
                }
                1 -> {
                    sharePlatform = ShareUtil.YLPlateForm.WEIXIN
                }
                2 -> {
                    sharePlatform = ShareUtil.YLPlateForm.TENCENT
                }
                3 -> {
                    sharePlatform = ShareUtil.YLPlateForm.QZONE
                }
                4 -> {
                    sharePlatform = ShareUtil.YLPlateForm.WEIBO
                }
                5 -> {
                    activity.saveToClipBoard("$#" + nowItem.videoName + "#" +
                            "复制消息，打开『高手APP』，直接观看视频!&V==" + nowItem.videoID + "$")
                    showToast("已添加到剪切板，快去粘贴发送吧")
                    return
                }
                else -> {
                    sharePlatform = ShareUtil.YLPlateForm.WEIXIN
                }
            }
            // Missing share info falls back to a fixed description and title text.
            shareEntity.desc = shareInfo?.desc ?: "高手"
            // Turn "@[id:name]" / "#[id:name]" mentions into plain "@name" / "#name"
            shareEntity.title = shareInfo?.title?.run {
                if (isEmpty())
                    this
                else {
                    // Worked example: for "hi @[12:Tom] #[7:run]!", the text before each match is
                    // copied, followed by the sigil and group 3, the part after the colon. end
                    // tracks the end of the last match, so the result is "hi @Tom #run!". Text
                    // with no match is copied whole by the tail step below.
                    val mathcer = Pattern.compile("(@|#)\\[([^:]+)\\:([^\\]]+)\\]").matcher(this)
                    val stringBuilder = SpannableStringBuilder()
                    var end = 0
                    while (mathcer.find()) {
                        stringBuilder.append(this.subSequence(end, mathcer.start()))
                        val tag = mathcer.group()
                        if (tag.startsWith("@")) {
                            stringBuilder.append("@")
                        } else {
                            stringBuilder.append("#")
                        }
                        stringBuilder.append(mathcer.group(3))
                        end = mathcer.end()
                    }
                    // Appends the text after the last match; when end equals the length, nothing
                    // is left to add.
                    if (end < this.length)
                        stringBuilder.append(this.subSequence(end, this.length))
                    stringBuilder.toString()
                }
            } ?: "高手"
            shareEntity.shareUrl = shareInfo?.url ?: "http://www.share.example"
            // The share image is set only for a non-empty cover; otherwise the ShareEntity keeps
            // its own value.
            nowItem.cover?.let { if (it.isNotEmpty()) shareEntity.shareImg = it }
            ShareUtil.instance.share(activity, shareEntity, sharePlatform,
                    object : ShareUtil.ShareListener {
                        // Each callback reports EVENT_SHARE with an action/ok pair: start 0/0,
                        // complete 1/0, cancel 1/2, error 1/1. The video ID is read from the list
                        // at nowPlayPosition when the callback runs, not from nowItem.
                        override fun onStart(platform: ShareUtil.YLPlateForm) {
                            ReportRest.instance.report(EventURL.EVENT_SHARE,
                                    Pair("referpage", model.reportPage),
                                    Pair("event", "video"),
                                    Pair("action", "0"),
                                    Pair("source", platform.getPlatform()),
                                    Pair("ok", "0"),
                                    Pair("param1", model.videoList.data.items[model.nowPlayPosition].videoID),
                                    Pair("param2", "url"))
                        }

                        override fun onComplete(platform: ShareUtil.YLPlateForm) {
                            showToast("分享成功")
                            ReportRest.instance.report(EventURL.EVENT_SHARE,
                                    Pair("referpage", model.reportPage),
                                    Pair("event", "video"),
                                    Pair("action", "1"),
                                    Pair("source", platform.getPlatform()),
                                    Pair("ok", "0"),
                                    Pair("param1", model.videoList.data.items[model.nowPlayPosition].videoID),
                                    Pair("param2", "url"))
                        }

                        override fun onCancel(platform: ShareUtil.YLPlateForm) {
                            showToast("取消分享")
                            ReportRest.instance.report(EventURL.EVENT_SHARE,
                                    Pair("referpage", model.reportPage),
                                    Pair("event", "video"),
                                    Pair("action", "1"),
                                    Pair("source", platform.getPlatform()),
                                    Pair("ok", "2"),
                                    Pair("param1", model.videoList.data.items[model.nowPlayPosition].videoID),
                                    Pair("param2", "url"))
                        }

                        override fun onError(platForm: ShareUtil.YLPlateForm, error: ShareUtil.ShareError) {
                            showToast("分享失败，" + error.errorMsg)
                            ReportRest.instance.report(EventURL.EVENT_SHARE,
                                    Pair("referpage", model.reportPage),
                                    Pair("event", "video"),
                                    Pair("action", "1"),
                                    Pair("source", sharePlatform.getPlatform()),
                                    Pair("ok", "1"),
                                    Pair("param1", model.videoList.data.items[model.nowPlayPosition].videoID),
                                    Pair("param2", "url"))
                        }
                    }, 4)
        }
    }

    /**
     * Handles the buttons of the share dialog after closing it.
     */
    fun clickReport(id: Int) {
        activity.shareDialog.dismiss()
        when (id) {
            // Any running download is cancelled first. Once storage permission is granted, a
            // connection state other than 1 shows the network dialog, which dismissNetDialog and
            // goonDownload both close. Otherwise the progress dialog is reset to 0 and the
            // download URL is requested for the list item at nowPlayPosition.
            R.id.videoItem_share_down_container -> {
                downloadTask?.cancel()
                UmengProxy.onEvent(activity, UMengEventID.VIDEO_DOWNLOAD.value)
                val permission = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                activity.checkPermissionWithAlert("您没有本地读写权限，无法下载", success = {
                    if (getNetState(activity) != 1) {
                        activity.netDialog.show()
                    } else {
                        activity.progressDialog.show()
                        activity.progressView?.percent = 0
                        model.getDownloadUrl(model.videoList.data.items[model.nowPlayPosition].videoID)
                    }
                }, permissions = *permission)
            }
            // Other users' videos open the report screen. The owner instead gets a confirmation
            // dialog whose positive button runs clickReportDelete.
            R.id.videoItem_share_report_container -> {
                if (AppConfig.userEntity.userID != model.videoList.data.items[model.nowPlayPosition].userID) {
                    activity.startActivity<ReportActivity>(ArgumentKey.REPORT.value to ArgumentValue.REPORT_VIDEO,
                            ArgumentKey.REPORT_ID.value to model.videoList.data.items[model.nowPlayPosition].videoID)
                } else {
                    activity.alert(appcompat) {
                        setTitleResource(R.string.reminder)
                        setMessageResource(R.string.delete_my_video)
                        positiveButton(android.R.string.yes, clickReportDelete(this@VideoListPresenter))
                        negativeButton(android.R.string.no, clickReportCancel())
                    }.show()
                }
            }
            // Opens the same-sound list only when nowPlayItem has a non-empty audio ID, and
            // reports the music click with param3 set to 1.
            R.id.videoItem_share_record_container -> {
                val audioID = model.nowPlayItem?.audioID ?: return
                if (audioID.isNotEmpty()) {
                    activity.startActivity<SameStyleActivity>(AUDIO_ID.value to audioID)
                    ReportRest.instance.report(EventURL.EVENT_UGC_ACTION,
                            Pair("action", ActionID.CLICK_MUSIC.value),
                            Pair("referpage", model.reportPage),
                            Pair("param1", model.nowPlayItem?.videoID ?: ""),
                            Pair("param2", audioID),
                            Pair("param3", "1"))
                }
            }
        }
    }

    /**
     * Downloads nowPlayItem into the downloadVideo folder under its video name plus .mp4, creating
     * the folder first. An empty download URL does nothing. A name that resolves outside the
     * folder ends the progress through hasNoUrl. Progress callbacks arrive on the UI thread at
     * most every 100 ms, and the task is kept in downloadTask for cancelling.
     */
    fun downloadUrl() {
        val nowItem = model.nowPlayItem ?: return
        if (nowItem.downloadUrl.isNotEmpty()) {
            if (!File(downloadVideo).exists()) {
                File(downloadVideo).mkdirs()
            }
            val fileName = nowItem.videoName + ".mp4"
            if (!isInsideFolder(File(downloadVideo), fileName)) {
                hasNoUrl()
                return
            }
            val task = DownloadTask.Builder(nowItem.downloadUrl, downloadVideo, fileName)
                    .setMinIntervalMillisCallbackProcess(100).setAutoCallbackToUIThread(true).build()
            task.enqueue(downListener)
            downloadTask = task
        }
    }

    /**
     * Compares canonical paths, which resolve .. segments and symbolic links. With folder
     * /d/video, a.mp4 gives /d/video/a.mp4 and passes, while ../a.mp4 gives /d/a.mp4 and fails.
     * The separator is added to the prefix so a sibling path such as /d/video2/a.mp4 does not
     * pass.
     */
    private fun isInsideFolder(folder: File, fileName: String): Boolean {
        val basePath = folder.canonicalPath
        val targetPath = File(folder, fileName).canonicalPath
        val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
        return targetPath.startsWith(prefix)
    }

    /**
     * The failure path of a download: shows a toast and closes the progress dialog.
     */
    fun hasNoUrl() {
        showToast("抱歉，当前视频无法下载")
        activity.progressDialog.dismiss()
    }

    /**
     * Runs after the user's own video is deleted: it posts DELETE_MY_VIDEO for other screens and
     * closes this one.
     */
    fun deleteVideoOk() {
        showToast("删除成功")
        sendEvent(EventMessage(DELETE_MY_VIDEO))
        activity.finish()
    }

    /**
     * Sends the comment input for the list item at nowPlayPosition. A deleted video returns
     * straight away and leaves the text and keyboard as they are. Blank or whitespace-only input
     * sends nothing, an audited video gets a toast, and a null or empty video ID is skipped; in
     * each of these cases the keyboard is still hidden and the input cleared.
     */
    fun sendComment() {
        model.videoList.data.items.getOrNull(model.nowPlayPosition)?.let { item ->
            item.statusInfo?.let {
                if (it.isDeleted) {
                    showToast("视频已删除")
                    return
                }
            }
        }
        val content = activity.commentEdit.text.toString().trim()
        if (content.isNotEmpty()) {
            if (model.videoList.data.items.getOrNull(model.nowPlayPosition)?.isAudit == true) {
                showToast("视频正在审核中，无法发表评论")
            } else {
                val videoID = model.videoList.data.items.getOrNull(model.nowPlayPosition)?.videoID
                if (!videoID.isNullOrEmpty())
                    model.sendComment(content, videoID)
            }
        }
        activity.hideSoftInput()
        activity.commentEdit.setText("")
    }

    /**
     * Drops the list held on the Ace application object, so a later initData does not fall back to
     * it, and stops the current holder.
     */
    fun onDestroy() {
        (activity.application as? Ace)?.videoList = null
        (activity.recycleView.adapter as VideoRecycleAdapter).run {
            (activity.recycleView.findViewHolderForAdapterPosition(model.nowPlayPosition) as? AceVideoHolder)?.stop()
        }
    }

    /**
     * Only a completed video in pure mode moves on. Before the last item it scrolls smoothly to
     * the next one, so position 2 of 5 goes to 3. On the last item, such as 4 of 5, it turns
     * auto-continue off and replays the same position, which stops and restarts that holder.
     */
    fun onPlayerStateChange(state: PlayerState) {
        if (state == PlayerState.COMPLETE) {
            if (model.isPure) {
                if (model.nowPlayPosition < model.videoList.data.items.size - 1) {
                    activity.recycleView.smoothScrollToPosition(model.nowPlayPosition + 1)
                } else if (model.nowPlayPosition == model.videoList.data.items.size -1) {
                    activity.recycleView.apply {
                        model.isContinue = false
                        (findViewHolderForAdapterPosition(model.nowPlayPosition) as? AceVideoHolder)?.setLooperWithUI(model.isContinue)
                        if (model.nowPlayItem != null)
                            playNowPosition(model.nowPlayPosition, model.nowPlayPosition)
                    }
                }
            }
        }
    }

    /**
     * Applies goods info only while nowPlayPosition indexes a non-empty list.
     */
    fun updateGoodInfo(entity: GoodInfoEntity) {
        if (model.videoList.data.items.size > 0 && model.nowPlayPosition >= 0 && model.nowPlayPosition < model.videoList.data.items.size)
            (activity.recycleView.findViewHolderForAdapterPosition(model.nowPlayPosition) as? AceVideoHolder)?.updateGood(entity)
    }

    /**
     * Cancels and forgets the current download; does nothing when none is set.
     */
    fun cancelDownload() {
        downloadTask?.cancel()
        downloadTask = null
    }

    /**
     * Closes the think dialog and, for a valid index, sends two analytics events. If nowPlayItem
     * is set, it also opens comments with the chosen ThinkEntity.Item as extra and reports the
     * choice.
     */
    fun clickThink(index: Int) {
        activity.thinkDialog.dismiss()
        model.thinkEntity.data.items.getOrNull(index)?.let {
            UmengProxy.onEvent(activity, UMengEventID.IDEA_TYPE_CLICK.value, it.title)
            UmengProxy.onEvent(activity, UMengEventID.HOME_COMMENT.value)
            model.nowPlayItem?.let { nowItem ->
                showComment(nowItem.videoID, nowItem.userID, it)
                model.thinkClick(it.type, nowItem.videoID)
            }
        }
    }

    fun dismissNetDialog() {
        activity.netDialog.dismiss()
    }

    /**
     * Closes the network warning and requests the download URL for nowPlayItem anyway.
     */
    fun goonDownload() {
        activity.netDialog.dismiss()
        model.nowPlayItem?.let {
            model.getDownloadUrl(it.videoID)
        }
    }

    /**
     * Asks the user to enable notifications only when they are off and the stored counter
     * NOTIFY_PERMISSION_NUM is below 1.
     */
    fun checkNotifyPermission() {
        if (activity.get<Int>(PreferenceKey.NOTIFY_PERMISSION_NUM, 0) < 1 && NotificationManagerCompat.from(activity).areNotificationsEnabled().not()) {
            activity.alert(appcompat) {
                setTitleResource(R.string.reminder)
                setMessageResource(R.string.notify_alert_message)
                positiveButton(android.R.string.ok, checkNotifyOk(this@VideoListPresenter))
                negativeButton(android.R.string.cancel, checkNotifyCancel())
            }.show()
        }
    }

    fun refreshOk() {
        activity.refresh.isRefreshing = false
    }

    /**
     * Rebinds the adapter to the whole current list and moves nowPlayPosition back to the top.
     */
    fun notifyData() {
        (activity.recycleView.adapter as? VideoRecycleAdapter)?.setNewData(model.videoList.data.items)
        model.nowPlayPosition = 0
    }

    /**
     * Pull-to-refresh reloads the mask list, or the single-video list when the screen was opened
     * with a VIDEO_ID extra, even an empty one. Other types request nothing here.
     */
    fun onRefresh() {
        if (model.videoType == VIDEO_TYPE_MASK) {
            model.requestMaskVideoList(true)
        } else if (activity.intent.getStringExtra(VIDEO_ID.value) != null) {
            model.requestVideoList(true, activity)
        }
    }

    /**
     * Puts game info on the holder at nowPlayPosition.
     */
    fun setGameInfo(timeGameInfo: TimeGameInfo) {
        (activity.recycleView.adapter as VideoRecycleAdapter).run {
            (activity.recycleView.findViewHolderForAdapterPosition(model.nowPlayPosition) as? AceVideoHolder)?.setVideoGameInfo(timeGameInfo)
        }
    }

    /**
     * Exposes the model's pure-mode flag, and below its auto-continue flag, to the view layer.
     */
    fun isPure(): Boolean {
        return model.isPure
    }

    fun isLooper() = model.isContinue
}
