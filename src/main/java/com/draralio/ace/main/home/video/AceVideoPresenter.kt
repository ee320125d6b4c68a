/*
 * Runs a vertically paged video feed shown in VideoFragment, with AceVideoModel holding the list,
 * the paging cursor, the current position and item, and the mode flags. Playback, pausing and
 * count or user updates all go to the AceVideoHolder found at model.nowPlayPosition, so a result
 * arriving while that row is off screen changes nothing. Click handlers lead to liking, following,
 * sharing, reporting or deleting, challenge recording and downloading, and event() applies
 * EventBus messages from other pages to the same model state. Autoplay starts only when isShow()
 * passes, and initData must run first because requestVideoList branches on model.fragmentFrom.
 */
package com.draralio.ace.main.home.video

import android.Manifest
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.app.NotificationManagerCompat
import android.support.v4.content.ContextCompat
import android.text.SpannableStringBuilder
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.androidadvance.topsnackbar.TSnackbar
import com.lib.sharelib.ShareUtil
import com.liulishuo.okdownload.DownloadTask
import com.draralio.ace.R
import com.draralio.ace.base.FragmentPresenter
import com.draralio.ace.buildVideo.TimeGameInfo
import com.draralio.ace.challenge.ChallengeActivity
import com.draralio.ace.main.MainActivity
import com.draralio.ace.main.home.tagVideo.TagVideoActivity
import com.draralio.ace.main.home.userAndVideo.UserVideoMessage
import com.draralio.ace.main.mine.BadgeAction
import com.draralio.ace.main.uploadVideo.UploadService
import com.draralio.ace.poi.shop.ShopActivity
import com.draralio.ace.report.ReportActivity
import com.draralio.ace.sameStyle.SameStyleActivity
import com.draralio.ace.umeng.UmengProxy
import com.draralio.ace.utils.ArgumentKey
import com.draralio.ace.utils.ArgumentValue
import com.draralio.common.AppConfig
import com.draralio.common.PreferenceKey
import com.draralio.common.get
import com.draralio.common.put
import com.draralio.common.gsonInstance
import com.draralio.common.saveToClipBoard
import com.draralio.common.entity.ThinkEntity
import com.draralio.common.entity.UserEntity
import com.draralio.common.udid.FSDevice
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.EventType
import com.draralio.common.utils.checkPermissionWithAlert
import com.draralio.common.utils.downloadVideo
import com.draralio.common.utils.getNetState
import com.draralio.common.utils.UMengEventID
import com.draralio.net.entity.ChallengeInfoEntity
import com.draralio.net.entity.CommentListEntity
import com.draralio.net.entity.CountInfoEntity
import com.draralio.net.entity.GoodInfoEntity
import com.draralio.net.entity.VideoListEntity
import com.draralio.net.report.ActionID
import com.draralio.net.report.EventPage
import com.draralio.net.report.EventURL
import com.draralio.net.rest.ReportRest
import com.draralio.player.PlayerState
import java.io.File
import java.util.UUID
import java.util.regex.Pattern
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.alert
import org.jetbrains.anko.appcompat.v7.Appcompat
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.startActivity

/**
 * Owns no list of its own; every index it uses is read from the shared model, so the model's list
 * and the adapter rows have to stay aligned for the holder lookups to find the right row.
 */
class AceVideoPresenter(internal val fragment: VideoFragment): FragmentPresenter(fragment) {
    /**
     * The one download in progress; clickReport cancels it before starting the permission flow and
     * cancelDownload drops it, so only one task is kept at a time.
     */
    private var downloadTask: DownloadTask? = null
    /**
     * Explanation banner shown while storage access is being requested; the permission and
     * settings result callbacks dismiss it.
     */
    var storageSnackbar: TSnackbar? = null
    /**
     * Created on first access and handed this presenter, so the model is only built once the
     * fragment calls into the presenter.
     */
    internal val model by lazy { AceVideoModel(this) }
    /**
     * The same code is used for the runtime permission request and for the all-files settings
     * screen, and both result callbacks filter on it.
     */
    private val REQUEST_STORAGE_DOWNLOAD_CODE = 30
    fun initData() {
        // A missing argument, or one that is not an ArgumentValue, falls back to MAIN, and this
        // must be set before requestVideoList below, which branches on it.
        model.fragmentFrom = fragment.arguments?.get(ArgumentKey.VIDEO_FRAGMENT_FROM.value) as? ArgumentValue ?: ArgumentValue.MAIN
        (fragment.recycle.adapter as? VideoRecycleAdapter)?.setNewData(model.videoList.data.items)
        requestVideoList(true)
        // Attaches the scroll listener built with this presenter, which is given the recycler so
        // it can watch the feed as it scrolls.
        fragment.recycle.addOnScrollListener(AddLoadMoreListener(fragment.recycle,this))
        // Only the copy embedded in the home view pager shows a back button.
        if (model.fragmentFrom == ArgumentValue.HOME_VIEWPAGER) {
            fragment.backImage.visibility = View.VISIBLE
        }
    }

    /**
     * isRefresh resets the paging cursor, while a plain call keeps lastVideoID so the next page
     * carries on from where the last one ended.
     */
    fun requestVideoList(isRefresh: Boolean = false) {
        if (isRefresh) {
            // Resetting to "0" makes the next request start from the first page again.
            model.lastVideoID = "0"
        }
        // The view pager source uses its own mask list request and needs no activity; the other
        // sources are skipped silently while the fragment has no activity.
        if (model.fragmentFrom == ArgumentValue.HOME_VIEWPAGER) {
            model.requestMaskVideoList(isRefresh)
        } else {
            fragment.activity?.let {
                model.requestVideoList(isRefresh,it)
            }
        }
    }

    /**
     * Rebuilds the view from the model's list, sends the feed back to the top and starts play
     * there if the page is visible.
     */
    fun setVideoList(entity: VideoListEntity) {
        // Stopping the scroll first keeps a running fling from carrying the feed away from row 0
        // after the jump.
        fragment.recycle.stopScroll()
        fragment.recycle.layoutManager?.scrollToPosition(0)
        (fragment.recycle.adapter as? VideoRecycleAdapter)?.notifyDataSetChanged()
        // The position always resets to 0, but nowPlayItem is replaced only when the list has
        // items, so an empty page keeps the previous item.
        model.nowPlayPosition = 0
        model.videoList.data.items?.takeIf {
            it.isNotEmpty()
        }?.let {list ->
            model.nowPlayItem = list.first()
        }
        // A hidden feed does not autoplay; onResume starts it later through continueNowPosition.
        if (isShow()) {
            playNowPosition(model.nowPlayPosition,0)
        }
        updatePersonal()
    }

    /**
     * Ends the pull-to-refresh spinner and shows the no-network view when the list is null or
     * empty.
     */
    fun refreshOk() {
        fragment.refresh.isRefreshing = false
        if (model.videoList.data.items.isNullOrEmpty()) {
            fragment.noNetView.visibility = View.VISIBLE
        } else {
            fragment.noNetView.visibility = View.GONE
        }
    }

    /**
     * notifyItemRangeInserted takes a start and a count, so the second argument is handed on as
     * the number of inserted rows.
     */
    fun updateVideoList(start: Int, end: Int) {
        (fragment.recycle.adapter as? VideoRecycleAdapter)?.notifyItemRangeInserted(start, end)
    }

    fun onRefresh() {
        requestVideoList(true)
    }

    /**
     * Every listed condition must hold: the host is MainActivity on page 1 and resumed, the source
     * is MAIN or HOME_FRAGMENT, the fragment is visible to the user, and no other page covers the
     * feed (nowFragmentShow is NONE). Any other host returns false, so the view pager source never
     * autoplays through this check.
     */
    private fun isShow(): Boolean {
        (fragment.activity as? MainActivity)?.let {
            if (it.currentPage == 1 &&
                    it.isResume &&
                    (model.fragmentFrom == ArgumentValue.MAIN || model.fragmentFrom == ArgumentValue.HOME_FRAGMENT) &&
                    !fragment.isHidden &&
                    fragment.userVisibleHint &&
                    fragment.isVisible &&
                    model.nowFragmentShow == AceVideoModel.FragmentShow.NONE) {
                return true
            } else {
                return false
            }
        } ?: kotlin.run {
            return false
        }
    }

    /**
     * Only acts when the feed is really on screen: it refreshes the personal page, resumes the
     * current row and restarts its comment overlay.
     */
    override fun onResume() {
        if (isShow()) {
            updatePersonal()
            continueNowPosition(model.nowPlayPosition)
            (fragment.recycle.findViewHolderForAdapterPosition(model.nowPlayPosition)  as? AceVideoHolder)?.startComment() //进入视频播放页后恢复弹幕
        }
    }

    /**
     * Pauses without checking isShow, so the row at nowPlayPosition stops whenever the host pauses
     * or a page covers the feed.
     */
    override fun onPause() {
        super.onPause()
        pauseNowPosition(model.nowPlayPosition)
        (fragment.recycle.findViewHolderForAdapterPosition(model.nowPlayPosition) as? AceVideoHolder)?.stopComment() //离开视频播放页后暂停弹幕
    }

    /**
     * The like is applied locally first (flag and count), reported, then sent to the model. For
     * example, isLike 0 with 5 likes becomes isLike 1 with 6, and a second call brings it back to
     * 0 with 5.
     */
    private fun likeVideo(videoItem: VideoListEntity.Item?) {
        UmengProxy.onEvent(fragment.activity,UMengEventID.HOME_LIKE.value)
        videoItem?.let {
            if (videoItem.isLike == 0) {
                videoItem.countInfo.numLike ++
                videoItem.isLike = 1
                ReportRest.instance.report(EventURL.EVENT_UGC_ACTION, *arrayOf(
                        "action" to ActionID.CLICK_LIKE.value,
                        "referpage" to EventPage.HOME_PAGE.value,
                        "param1" to videoItem.videoID,
                        "param3" to "0"))
            } else {
                videoItem.isLike = 0
                videoItem.countInfo.numLike --
                ReportRest.instance.report(EventURL.EVENT_UGC_ACTION, *arrayOf(
                        "action" to ActionID.CLICK_LIKE.value,
                        "referpage" to EventPage.HOME_PAGE.value,
                        "param1" to videoItem.videoID,
                        "param3" to "0"))
            }
            // Keeps a stale count from showing negative: unliking with numLike at 0 gives -1,
            // which is reset to 0.
            if (videoItem.countInfo.numLike < 0) {
                videoItem.countInfo.numLike = 0
            }
            (fragment.recycle.findViewHolderForAdapterPosition(model.nowPlayPosition) as? AceVideoHolder)?.updateView(videoItem)
            // The model gets the new state value, which was already toggled above.
            model.likeVideo(videoItem,videoItem.isLike)
        }
    }

    /**
     * Handles every tap inside a feed row, using the model's current item and falling back to the
     * list entry at position only when the model has no current item.
     */
    fun clickItem(view: View, position: Int) {
        // The soft keyboard is closed first so it does not stay over whatever the tap opens.
        fragment.hideSoftInput()
        val nowPlayItem = model.nowPlayItem ?: model.videoList.data.items[position]
        when (view.id) {
            // A logged-in user is switched to the mine page through an event; a guest is sent to
            // login.
            R.id.videoItem_author_name, R.id.videoItem_author_avatar -> {
                if (AppConfig.isLogin) {
                    UmengProxy.onEvent(fragment.activity,UMengEventID.HOME_AVATAR.value)
                    sendEvent(EventMessage(EventType.CHANGE_TO_MINE))
                } else {
                    EventBus.getDefault().post(EventMessage(EventType.JUMP_LOGIN))
                }
            }

            R.id.videoItem_comment_container -> {
                UmengProxy.onEvent(fragment.activity,UMengEventID.HOME_COMMENT.value)
                ReportRest.instance.report(EventURL.EVENT_UGC_ACTION, *arrayOf(
                    "action" to ActionID.CLICK_COMM.value,
                    "referpage" to EventPage.HOME_PAGE.value,
                    "param1" to nowPlayItem.videoID))
                // The source name goes with the item so the comment panel can be told which feed
                // asked for it.
                EventBus.getDefault().post(EventMessage(EventType.SHOW_COMMENT,nowPlayItem,model.fragmentFrom.name))
            }

            // The double-tap area can only like and never unlike; an item already liked, or a
            // guest, is ignored without a login prompt.
            R.id.videoItem_click_love_view -> {
                 if (nowPlayItem.isLike == 1) {
                     return
                 }
                 if (!AppConfig.isLogin) {
                     return
                 }
                likeVideo(nowPlayItem)
            }

            // The like button toggles, so it can also unlike; a deleted video is refused with a
            // toast, and a guest is sent to login.
            R.id.videoItem_like_container -> {
                if (AppConfig.isLogin) {
                   if (nowPlayItem.statusInfo?.isDeleted == true) {
                        showToast("视频已删除")
                        return
                    }
                    likeVideo(nowPlayItem)
                } else {
                    EventBus.getDefault().post(EventMessage(EventType.JUMP_LOGIN))
                }
            }

            // Follows only when isFollow is 0. The model call and the animation both start at
            // once: 200 ms fade out, the icon swapped at alpha 0, 200 ms fade in, then after a 500
            // ms delay a 200 ms horizontal shrink, about 1100 ms in all.
            R.id.videoItem_follow -> {
                if (!AppConfig.isLogin) {
                    EventBus.getDefault().post(EventMessage(EventType.JUMP_LOGIN))
                } else {
                    nowPlayItem.user?.let {
                        if (it.isFollow == 0) {
                            model.followUser(it, 1)
                            UmengProxy.onEvent(fragment.activity, UMengEventID.USER_FOLLOW.value)
                            val set = AnimatorSet()
                            val fadeOut = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f)
                            fadeOut.duration = 200
                            val fadeIn = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f)
                            fadeIn.duration = 200
                            val shrink = ObjectAnimator.ofFloat(view, "scaleX", 1f, 0f)
                            shrink.duration = 200
                            shrink.startDelay = 500
                            // The swap happens on the frame where the fade-out reaches 0, so the
                            // follow-ok icon is what fades back in.
                            fadeOut.addUpdateListener { animation ->
                                if (animation.animatedValue == 0f) {
                                    (view as ImageView).imageResource = R.mipmap.icon_follow_ok
                                }
                            }
                            // Played in order, so shrink's startDelay counts from the end of
                            // fadeIn.
                            set.playSequentially(fadeOut, fadeIn, shrink)
                            set.start()
                        }
                    }
                }
            }

            // Sharing needs login; guests get the login event instead of the dialog.
            R.id.videoItem_share_container -> {
                if (AppConfig.isLogin) {
                    ReportRest.instance.report(EventURL.EVENT_UGC_ACTION, *arrayOf(
                        "action" to ActionID.CLICK_COMM.value,
                        "referpage" to EventPage.HOME_PAGE.value,
                        "param1" to nowPlayItem.videoID))
                    showShare()
                } else {
                    EventBus.getDefault().post(EventMessage(EventType.JUMP_LOGIN))
                }
            }
            // Opens the shop page only when the video has a region, and only after the listed
            // location, storage and phone-state permissions are granted.
            R.id.videoItem_location_container -> {
                if (nowPlayItem.regionID.isNotEmpty()) {
                    fragment.checkPermissionWithAlert("您没有授权，无法获取位置信息！", 0, {
                        fragment.requireActivity().startActivity<ShopActivity>(
                                ArgumentKey.VIDEO_ITEM.value to nowPlayItem)
                    }, permissions = *arrayOf(
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_PHONE_STATE))
                }

            }
            // Type 0 and type 1 log different analytics events; any other type logs none but still
            // opens the challenge page.
            R.id.videoItem_challenge_tag -> {   // 挑战标签
                if (nowPlayItem.challengeID.isNotEmpty()) {
                    if (nowPlayItem.challengeInfo.data.type == 0) {
                        UmengProxy.onEvent(fragment.activity, UMengEventID.CHALLENGE_HOME_ICON_CLICK.value)
                    } else if (nowPlayItem.challengeInfo.data.type == 1) {
                        UmengProxy.onEvent(fragment.activity, UMengEventID.LAB_HOME_ICON_CLICK.value)
                    }
                    fragment.requireActivity().startActivity<ChallengeActivity>(
                            ArgumentKey.CHALLENGE_ID.value to nowPlayItem.challengeID
                    )
                }
            }
            // Acts only while the join button is visible and the item has game info; an empty
            // action string means no recording starts.
            R.id.videoItem_challenge -> {   // 加入挑战
                if (view.visibility == View.VISIBLE) {
                    nowPlayItem.gameInfoEntity?.let {
                        ReportRest.instance.report(EventURL.EVENT_UGC_ACTION, *arrayOf(
                                "referpage" to EventPage.PLAY_PAGE.value,
                                "action" to "clickechallenge",
                                "param1" to nowPlayItem.challengeID
                        ))
                        // params stays at its default when the server sends an empty string, and
                        // otherwise is parsed from the JSON text with Gson.
                        val game = TimeGameInfo().apply {
                            action = it.data.action
                            if (it.data.params.isNotEmpty()) {
                                params = gsonInstance.fromJson(it.data.params, TimeGameInfo.Param::class.java)
                            }
                        }
                        if (game.action.isNotEmpty()) {
                            // isAble is set to false on the game before it is passed to the
                            // recording flow.
                            game.isAble = false
                            jumpToRecordWithGame(game, nowPlayItem.challengeInfo)
                        }
                    }
                }

            }

            // Opens the same-sound page for this video's audio after reporting the music click.
            R.id.videoItem_music_name -> {
                ReportRest.instance.report(EventURL.EVENT_UGC_ACTION, *arrayOf(
                    "action" to ActionID.CLICK_MUSIC.value,
                    "referpage" to EventPage.HOME_PAGE.value,
                    "param1" to nowPlayItem.videoID,
                    "param2" to nowPlayItem.audioID,
                    "param3" to "1"))
                fragment.requireActivity().startActivity<SameStyleActivity>(
                        ArgumentKey.AUDIO_ID.value to nowPlayItem.audioID)
            }

            // Switches between continuous play and single-video looping; the toast and the row's
            // looper UI follow the new flag.
            R.id.videoItem_play_looper_container -> {
                model.isContinue = !model.isContinue
                showToast(if (model.isContinue) "已进入自动连播模式" else "单视频循环播放模式")
                val recycle = fragment.recycle
                val adapter = recycle.adapter as VideoRecycleAdapter
                (recycle.findViewHolderForAdapterPosition(position) as? AceVideoHolder)?.setLooperWithUI(model.isContinue)
            }
            // Both the large and the small goods areas lead to the same flow.
            R.id.videoItem_good_big_container,
            R.id.videoItem_good_small_container -> { // 商品区域
                // Without loaded goods data the tap does nothing at all.
                val goodItem = model.nowGood?.data ?: return  // 没请求到商品信息
                if (goodItem.goodID.isNotEmpty()) {
                    // The click is reported whenever a goods ID exists, even if the dialog is then
                    // skipped because itemID is empty.
                    model.reportGoodClick(nowPlayItem.videoID,goodItem.goodID)
                }
                if (  goodItem.itemID.isEmpty()) {   // 参数错误
                    return
                }
                // nowGood was non-null at the top of this branch, which the !! relies on.
                fragment.goodDialog.show(model.nowGood!!,nowPlayItem.videoID)
                ReportRest.instance.report(EventURL.EVENT_UGC_ACTION, *arrayOf(
                        "referpage" to EventPage.HOME_TAB_PAGE_PLAY_PAGE.value,
                        "action" to ActionID.CLICK_PRODUCT_DETAIL.value,
                        "param1" to nowPlayItem.videoID,
                        "param2" to (nowPlayItem.goodInfoEntity?.data?.goodID ?: "")
                ))
            }
            // The dialog opens empty straight away; setThink fills it once the model's request
            // returns.
            R.id.videoItem_think -> {
               model.getThinkEntity(nowPlayItem.videoID)
               fragment.thinkDialog.show(null)
               UmengProxy.onEvent(fragment.activity,UMengEventID.IDEA_CLICK.value)
            }
            else -> {
                // Any other tap toggles play on the row, but devices without a passed device check
                // only get a toast.
                if (!FSDevice.hasChecked ) {
                    showToast("游客模式下无法播放")
                    return
                }
                val recycle = fragment.recycle
                val adapter = recycle.adapter as VideoRecycleAdapter
                (recycle.findViewHolderForAdapterPosition(position) as? AceVideoHolder)?.clickVideo()
            }
        }
    }

    /**
     * Checks login, then that no upload is running, then asks for camera, storage and microphone
     * permissions, passing a JumpToRecordWithGame object as the action to run once they are
     * granted.
     */
    private fun jumpToRecordWithGame(timeGameInfo: TimeGameInfo, challengeInfo: ChallengeInfoEntity) {    //跳转到录制页面
        if (!AppConfig.isLogin) {
            EventBus.getDefault().post(EventMessage(EventType.JUMP_LOGIN))
            return
        }
        if (UploadService.isUploading) {  // 当前有视频正在上传
            showToast("有视频正在上传，无法拍摄")
            return
        }
        fragment.checkPermissionWithAlert("主人您没有开启权限，无法使用拍摄功能😢", 0, JumpToRecordWithGame(timeGameInfo, challengeInfo, this), permissions = *arrayOf(
            Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO
        ))
    }


    /**
     * Results arriving after the dialog was closed are dropped.
     */
    fun setThink(data: List<ThinkEntity.Item>) {
        if (fragment.thinkDialog.isShowing) {
            fragment.thinkDialog.setList(data)
        }
    }

    /**
     * The tag object is read from the view's tag; tags with a null or empty title open nothing.
     */
    fun clickTag(view: View, position: Int) {
        when (view.id) {
            R.id.videoItem_video_tag_container -> { // 点击标签
                // Only a TagInfo stored on the view leads anywhere; any other tag type is ignored.
                val data = view.tag
                (data as? VideoListEntity.TagInfo)?.let {
                    if (it.title?.isNotEmpty() == true) {
                        fragment.requireActivity().startActivity<TagVideoActivity>(ArgumentKey.TAG.value to it)
                    }
                }
            }

        }
    }

    /**
     * Maps the share-dialog index to a platform: 0 moments, 1 chat, 2 Tencent, 3 QZone, 4 Weibo, 5
     * clipboard, any other index chat. Negative indexes, or a negative play position, stop before
     * anything is reported.
     */
    fun clickShareItem(position: Int) {
        fragment.shareDialog.dismiss()
        UmengProxy.onEvent(fragment.activity,UMengEventID.SHARE_PLATFORM.value)
        if (position < 0 || model.nowPlayPosition < 0) {
            return
        }
        (model.nowPlayItem ?: model.videoList.data.items[model.nowPlayPosition]).let {
            // Share feedback and the badge are reported before the platform is chosen, so the
            // clipboard choice counts too.
            model.feedBackShare(it.videoID, "1")
            if (AppConfig.isLogin) {
                model.reportBadge(BadgeAction.SHARE.id,it.videoID)
            }
            val shareInfo = it.shareInfo
            val shareEntity = ShareUtil.ShareEntity()
            val platform = when (position) {
                0 -> ShareUtil.YLPlateForm.WEIXIN_CIRCLE
                1 -> ShareUtil.YLPlateForm.WEIXIN
                2 -> ShareUtil.YLPlateForm.TENCENT
                3 -> ShareUtil.YLPlateForm.QZONE
                4 -> ShareUtil.YLPlateForm.WEIBO
                // The clipboard path copies a text token built from the video name and ID, then
                // returns without calling ShareUtil.
                5 -> {
                    fragment.activity?.let { activity ->
                        activity.saveToClipBoard("$#${it.videoName}#复制消息，打开『高手APP』，直接观看视频!&V==${it.videoID}$")
                    }
                    showToast("已添加到剪切板，快去粘贴发送吧")
                    return
                }
                else -> {
                    ShareUtil.YLPlateForm.WEIXIN
                }
            }
            // The description and title fall back to the app name when the share info is missing.
            shareEntity.desc = shareInfo?.desc ?: "高手"
            shareEntity.title = "高手"
            shareInfo?.title?.let {
                // Mention and topic markup of the form @[id:name] or #[id:name] is reduced to
                // @name or #name; for example "hi @[12:Tom] #[7:dance]" becomes "hi @Tom #dance",
                // and an empty title stays empty.
                shareEntity.title = if (it.isEmpty()) "" else {
                    val pattern = Pattern.compile("(@|#)\\[([^:]+)\\:([^\\]]+)\\]")
                    val matcher = pattern.matcher(it)
                    var start = 0
                    val sp = SpannableStringBuilder()
                    while (matcher.find()) {
                        // Copies the plain text between the previous match and this one.
                        sp.append(it.subSequence(start,matcher.start()))
                        val inner = matcher.group()
                        if (inner.startsWith("@")) {
                            sp.append("@")
                        } else {
                            sp.append("#")
                        }
                        // Group 3 is the display name after the colon; the ID in group 2 is
                        // dropped.
                        sp.append(matcher.group(3))
                        start = matcher.end()
                    }
                    // Appends any text after the last match; with no matches this copies the whole
                    // title.
                    if (start < it.length) {
                        sp.append(it.subSequence(start,it.length))
                    }
                    sp.toString()
                }
            }
            // Only a non-empty cover replaces the share entity's default image.
            if (!it.cover.isNullOrEmpty()) {
                shareEntity.shareImg = it.cover
            }
            shareEntity.shareUrl = shareInfo?.url ?: "http://www.share-site.example"
            // ShareItemListener gets the platform so the result can be matched to the chosen
            // target.
            ShareUtil.instance.share(fragment.activity!!, shareEntity, platform, ShareItemListener(this,platform),4)
        }
    }

    /**
     * Handles the lower row of the share dialog, which is always closed first.
     */
    fun clickReport(id: Int) {
        fragment.shareDialog.dismiss()
        val nowPlayItem = model.nowPlayItem ?:  model.videoList.data.items[model.nowPlayPosition]
        when (id) {
            R.id.videoItem_share_record_container -> {   // 点击音乐名称
                // This branch needs the model's current item; without one it returns, even though
                // the list fallback above exists.
                val audioID = model.nowPlayItem?.audioID ?: return
                ReportRest.instance.report(EventURL.EVENT_UGC_ACTION, *arrayOf(
                        "action" to ActionID.CLICK_MUSIC.value,
                        "referpage" to EventPage.HOME_PAGE.value,
                        "param1" to nowPlayItem.videoID,
                        "param2" to audioID,
                        "param3" to "1"))
                fragment.requireActivity().startActivity<SameStyleActivity>(
                        ArgumentKey.AUDIO_ID.value to audioID)
            }
            // Any earlier download is cancelled before the permission and network checks start a
            // new one.
            R.id.videoItem_share_down_container -> {
                downloadTask?.cancel()
                UmengProxy.onEvent(fragment.activity,UMengEventID.VIDEO_DOWNLOAD.value)
                requestStoragePermission()
            }
            // The same button reports someone else's video or deletes one's own, matching the icon
            // swap done in showShare.
            R.id.videoItem_share_report_container -> {   // 视频举报
                if (AppConfig.userEntity.userID != nowPlayItem.userID) {
                    fragment.requireActivity().startActivity<ReportActivity>(
                            ArgumentKey.REPORT.value to ArgumentValue.REPORT_VIDEO,
                            ArgumentKey.REPORT_ID.value to nowPlayItem.videoID
                            )
                } else {
                    model.deleteVideo(nowPlayItem.videoID)
                }
            }
        }
    }

    /**
     * Downloads the current item when it has a non-empty download URL, creating the target folder
     * first if needed.
     */
    fun downloadUrl() {
        model.nowPlayItem?.takeIf {
            it.downloadUrl.isNotEmpty()
        }?.let {nowPlayItem ->
            if (!File(downloadVideo).exists()) {
                File(downloadVideo).mkdirs()
            }
            // Slashes are replaced so the video name cannot add folders; "a/b" is saved as
            // "a_b.mp4".
            val fileName = "${nowPlayItem.videoName}.mp4".replace('/', '_').replace('\\', '_')
            // Progress callbacks come at most every 100 ms and are delivered on the UI thread, so
            // the listener can update views directly.
            downloadTask = DownloadTask.Builder(nowPlayItem.downloadUrl, downloadVideo, fileName)
                    .setMinIntervalMillisCallbackProcess(100) //回调频率
                    .setAutoCallbackToUIThread(true)
                    .build()
            downloadTask?.enqueue(downListener)
        }
    }

    /**
     * Ends a download attempt that has no URL by telling the user and closing the progress dialog.
     */
    fun hasNoUrl() {
        showToast("抱歉，当前视频无法下载")
        fragment.progressDialog.dismiss()
    }

    /**
     * One listener instance is built on first use and reused for every task.
     */
    private val downListener by lazy { DownListener(this) }

    /**
     * Always opens the share dialog, but logs the goods-share event only when the model has no
     * current item, reading the list entry at the play position and skipping an index out of
     * range.
     */
    fun clickGoodShare() {
        showShare()
        if (model.nowPlayItem == null) {
            model.videoList.data.items.getOrNull(model.nowPlayPosition)?.let {
                ReportRest.instance.report(EventURL.EVENT_UGC_ACTION, *arrayOf(
                        "referpage" to EventPage.HOME_TAB_PAGE_PLAY_PAGE.value,
                        "action" to ActionID.CLICK_PRODUCT_SHARE.value,
                        "param1" to it.videoID,
                        "param2" to (it.goodInfoEntity?.data?.goodID ?: "")
                ))
            }
        }
    }

    /**
     * The report slot shows a delete icon and label when the current video belongs to the
     * logged-in user, and the report icon and label otherwise.
     */
    private fun showShare() {
        UmengProxy.onEvent(fragment.activity,UMengEventID.HOME_SHARE.value)
        fragment.shareDialog.show()
        (model.nowPlayItem ?: model.videoList.data.items[model.nowPlayPosition]).let {
            // 自己的视频：举报改为删除
            if (AppConfig.userEntity.userID == it.userID) {
                fragment.shareDialog.findViewById<ImageView>(R.id.videoItem_share_report_image)?.setImageResource(R.mipmap.icon_delete_video)
                fragment.shareDialog.findViewById<TextView>(R.id.videoItem_share_report_text)?.setText(R.string.delete)
            } else {
                fragment.shareDialog.findViewById<ImageView>(R.id.videoItem_share_report_image)?.setImageResource(R.mipmap.icon_report)
                fragment.shareDialog.findViewById<TextView>(R.id.videoItem_share_report_text)?.setText(R.string.report)
            }
        }
        fragment.shareDialog.hideLink(false)
    }

    /**
     * -1 means no position, as RecyclerView uses, and is ignored; only the index changes here, not
     * nowPlayItem.
     */
    fun updatePagerPosition(nowPosition: Int) {
        if (nowPosition == -1) {
            return
        }
        model.nowPlayPosition = nowPosition
        UmengProxy.onEvent(fragment.activity,UMengEventID.HOME_VIDEO_SHOW.value)
    }

    /**
     * Tells the personal page whose video is current, but only for the MAIN and HOME_FRAGMENT
     * sources and only when the position is inside the list.
     */
    fun updatePersonal() {
        model.videoList.data.items?.let {
            if (!it.isNullOrEmpty() && model.nowPlayPosition < it.size ) {
                if (model.fragmentFrom == ArgumentValue.HOME_FRAGMENT || model.fragmentFrom == ArgumentValue.MAIN) {
                    sendEvent(EventMessage(EventType.UPDATE_PERSONAL, it[model.nowPlayPosition].userID))
                }
            }
        }
    }

    /**
     * Like the setters below, it updates only the row at nowPlayPosition and does nothing when
     * that row is not laid out.
     */
    fun refreshUser(user: UserEntity) {
        (fragment.recycle.findViewHolderForAdapterPosition(model.nowPlayPosition) as? AceVideoHolder)?.updateUser(user)
    }

    /**
     * The arguments are not read; the row redraws from its own item once a current item exists.
     */
    fun setLike(videoID: String, like: Int) {
        if (model.nowPlayItem != null) {
            (fragment.recycle.findViewHolderForAdapterPosition(model.nowPlayPosition) as? AceVideoHolder)?.updateLike()
        }
    }

    fun setChallengeTitle(challengeInfoEntity: ChallengeInfoEntity) {
        (fragment.recycle.findViewHolderForAdapterPosition(model.nowPlayPosition) as? AceVideoHolder)?.setChallengeTag(challengeInfoEntity)
    }

    /**
     * Redraws the row from nowPlayItem, not from the passed entity.
     */
    fun setCount(videoID: String, countInfoEntity: CountInfoEntity) {
        model.nowPlayItem?.let {
            (fragment.recycle.findViewHolderForAdapterPosition(model.nowPlayPosition) as? AceVideoHolder)?.updateCount(it)
        }
    }

    /**
     * Switches play from one row to another. The work is posted so it runs after pending layout;
     * an out-of-range index is ignored.
     */
    fun playNowPosition(oldValue: Int, newValue: Int) {
        if (newValue < model.videoList.data.items.size) {
            var recycle = fragment.recycle
            val adapter = recycle.adapter as VideoRecycleAdapter
            fragment.recycle.post {
                // Passing -1, or the same index for both, skips the stop; setVideoList passes (0,
                // 0), so nothing is stopped there.
                if (oldValue != -1 && oldValue != newValue) { //需要置空上个view
                    (recycle.findViewHolderForAdapterPosition(oldValue) as? AceVideoHolder)?.stop()
                }
                model.videoList.data.items.getOrNull(newValue)?.let {
                    // Each play start gets a new task ID, so the play report and the later player
                    // events for it share the same ID.
                    it.taskID = UUID.randomUUID().toString()
                    ReportRest.instance.report(EventURL.VIDEO_PLAY, *arrayOf(
                            "referpage" to EventPage.HOME_PAGE.value,
                            "videoid" to it.videoID,
                            "referaction" to "click",
                            "logid" to it.logID,
                            "taskid" to it.taskID,
                            "local" to "0"))
                    model.requestVideoURL(newValue)
                    initVideoInfo(it.videoID, it.userID, it.challengeID, it.challengeInfo)
                }
            }
        }
    }

    /**
     * Starts the separate per-video requests whose results come back through the setters above.
     */
    private fun initVideoInfo(videoID: String, userID: String, challengeID: String, challengeInfo: ChallengeInfoEntity) {
        model.requestUserInfo(userID)
        model.getCount(videoID)
        model.checkLike(videoID)
        model.getShareInfo(videoID)
        model.getGoodInfo(videoID)
        // The challenge title is fetched only when the video has a challenge and its info arrived
        // without a title.
        if (challengeID.isNotEmpty() && challengeInfo.data.title.isEmpty()) {
            model.getChallengeTitle(videoID,challengeID)
        }
        model.getGameInfo(videoID)
    }

    /**
     * Plays an item handed in from another panel, which need not be in the list, in the row at the
     * current position.
     */
    private fun playRestNowPosition(item: VideoListEntity.Item, isLooping: Boolean = false) {
        if (model.nowPlayPosition < model.videoList.data.items.size) {
            val recycle = fragment.recycle
            val adapter = recycle.adapter as VideoRecycleAdapter
            fragment.recycle.post {
                (recycle.findViewHolderForAdapterPosition(model.nowPlayPosition) as? AceVideoHolder)?.pause()
                item.let {
                    it.taskID = UUID.randomUUID().toString()
                    ReportRest.instance.report(EventURL.VIDEO_PLAY, *arrayOf(
                            "referpage" to EventPage.HOME_PAGE.value,
                            "videoid" to it.videoID,
                            "referaction" to "click",
                            "logid" to it.logID,
                            "taskid" to it.taskID,
                            "local" to "0"))
                    // The video ID is passed explicitly because the item may not be the list entry
                    // at nowPlayPosition.
                    model.requestVideoURL(model.nowPlayPosition, it.videoID,isLooping)
                    initVideoInfo(it.videoID,it.userID,it.challengeID,it.challengeInfo)
                }
            }
        }
    }

    /**
     * Receives a resolved play URL and starts it on the row, storing the URL on nowPlayItem first.
     */
    fun playNowHolder(position: Int, url: String, videoID: String, isLooping: Boolean = true, taskID: String) {
        if (!FSDevice.hasChecked) {
            return
        }
        model.nowPlayItem?.let {
            it.playUrl = url
        }
        val recycle = fragment.recycle
        val imageUrl = model.nowPlayItem?.cover?.takeIf { it.isNotEmpty() } ?: ""
        fragment.recycle.post {
            val view = recycle.findViewHolderForAdapterPosition(position)
            // isShow is read inside the posted block, so the holder gets the visibility at play
            // time, not at request time.
            val isShow = isShow()
            (view as? AceVideoHolder)?.let { // 当前有视频
                // A URL for a video the user has already scrolled past is dropped here.
                if (model.nowPlayItem?.videoID == videoID) { // 播放器取到的ID是当前视频的ID
                    it.play(url, videoID, imageUrl, isLooping, isShow, taskID)
                }
            } ?: kotlin.run {
                (recycle.findViewHolderForPosition(0) as? AceVideoHolder)?.let { // 当前有视频
                    // When no row sits at the position, the first laid-out row plays it; this path
                    // does not check the video ID.
                    it.play(url, videoID, imageUrl, isLooping, isShow, taskID)
                }
            }
        }

    }

    /**
     * Pauses the row at the given index, if it is laid out.
     */
    private fun pauseNowPosition(newValue: Int) {
        val recycle = fragment.recycle
        val adapter = recycle.adapter as VideoRecycleAdapter
        recycle.findViewHolderForAdapterPosition(newValue)?.let {
            (it as? AceVideoHolder)?.pause()
        }
    }

    /**
     * Resumes the row after the host resumes; devices without a passed device check get a toast
     * instead.
     */
    private fun continueNowPosition(newValue: Int) {
        if (!FSDevice.hasChecked) {
            showToast("游客模式下无法播放")
            return
        }
        val recycle = fragment.recycle
        val adapter = recycle.adapter as VideoRecycleAdapter
        fragment.recycle.post {
            val holder = recycle.findViewHolderForAdapterPosition(newValue)
            (holder as? AceVideoHolder)?.let {
                // When the holder cannot resume, playNowPosition(nowPlayPosition, 0) starts item
                // 0, stopping the current row first if its index is not 0.
                if (!it.continuePlay()) {
                    playNowPosition(model.nowPlayPosition,0)
                }
            }
        }
    }

    /**
     * Applies EventBus messages from other pages; messages this presenter sent itself are filtered
     * by TAG where that matters.
     */
    fun event(eventMessage: EventMessage) {
        when (eventMessage.messageType) {
            EventType.BLACK_STATE_CHANGE, EventType.FOLLOW_STATE_CHANGE -> { // 黑名单／关注状态改变
                // Skips changes this presenter sent, so its own follow is not applied twice.
                if (this.TAG == eventMessage.messageFrom) {
                    return
                }
                val recycle = fragment.recycle
                val adapter = recycle.adapter as VideoRecycleAdapter
                model.videoList.data.items?.let {
                    // Matches the message's user against the current video's user, then copies the
                    // follow and block flags and redraws the follow button.
                    if (!it.isNullOrEmpty() && it[model.nowPlayPosition].user == eventMessage.message) {
                        it[model.nowPlayPosition].user?.apply {
                            this.isFollow = (eventMessage.message as UserEntity).isFollow
                        }
                        it[model.nowPlayPosition].user?.apply {
                            this.isBlack = (eventMessage.message as UserEntity).isBlack
                        }
                        (recycle.findViewHolderForAdapterPosition(model.nowPlayPosition) as? AceVideoHolder)?.setFollow((eventMessage.message as UserEntity).isFollow)
                    }
                }
            }
            // Likes made on other pages are copied onto the matching list item, found through the
            // item's equality, and its row is redrawn when laid out.
            EventType.LIKE_VIDEO -> {                   // 点赞状态变化
                if (eventMessage.messageFrom != this.TAG) { // 状态从其他页面改变过来的
                    val item = eventMessage.message
                    if (item is VideoListEntity.Item) {
                        val index = model.videoList.data.items.indexOf(item)
                        if (index >= 0) {
                            model.videoList.data.items[index].let {
                                it.isLike = item.isLike
                                model.videoList.data.items[index].countInfo = item.countInfo
                            }
                        }
                        val recycle = fragment.recycle
                        val adapter = recycle.adapter as VideoRecycleAdapter
                        val holder = recycle.findViewHolderForAdapterPosition(index)
                        (holder as? AceVideoHolder)?.updateView(model.videoList.data.items[index])
                    }
                }
            }

            EventType.PLAY_NEXT_VIDEO -> {  // 播放下一个视频
                (eventMessage.message as? UserVideoMessage)?.let {
                    // Only the user-video panel opened from this same source can change what this
                    // feed plays.
                    if (it.from == model.fragmentFrom.name) {
                        // nowPlayItem now points at the panel's item while nowPlayPosition stays
                        // unchanged, so the row keeps its index but shows the other video.
                        model.nowPlayItem = it.item
                        playRestNowPosition(it.item,it.isLooping)
                        val recycle = fragment.recycle
                        val adapter = recycle.adapter as VideoRecycleAdapter
                        (recycle.findViewHolderForAdapterPosition(model.nowPlayPosition) as? AceVideoHolder)?.updateView(it.item)
                    }
                }
            }

            EventType.COMMENT_NUM -> {     // 评论数
                (eventMessage.message as? CommentListEntity.Data)?.takeIf {
                    // Comment counts for any video other than the current one are ignored.
                    it.videoID == model.nowPlayItem?.videoID
                }?.let {
                    val recycle = fragment.recycle
                    val adapter = recycle.adapter as VideoRecycleAdapter
                    (recycle.findViewHolderForAdapterPosition(model.nowPlayPosition) as? AceVideoHolder)?.setCommentNum(it.commentNum)
                }
            }


            // Pure mode hides the separator line; switching back to normal also turns continuous
            // play off and updates the looper UI.
            EventType.CHANGE_PURE -> {
                model.isPure = true
                fragment.lineView.alpha = 0f
            }
            EventType.CHANGE_NORMAL -> {
                model.isPure = false
                model.isContinue = false
                fragment.lineView.alpha = 0.6f
                (fragment.recycle.findViewHolderForAdapterPosition(model.nowPlayPosition)  as? AceVideoHolder)?.setLooperWithUI(model.isContinue)
            }

            // Removes the disliked video at the current index. If another item slides into that
            // index it plays and becomes current, and fewer than 3 remaining items load another
            // page.
            EventType.UNLIKE_VIDEO -> { // 不喜欢
                model.unlikeVideo()
                if (model.nowPlayPosition < model.videoList.data.items.size && model.nowPlayPosition > -1) {
                    model.videoList.data.items.removeAt(model.nowPlayPosition)
                    fragment.recycle.adapter?.notifyItemRemoved(model.nowPlayPosition)
                    if (model.nowPlayPosition < model.videoList.data.items.size) {
                        playNowPosition(0, model.nowPlayPosition)
                        model.nowPlayItem = model.videoList.data.items[model.nowPlayPosition]
                        updatePersonal()
                        if (model.videoList.data.items.size < 3) {
                            requestVideoList(false)
                        }
                    } else {  // 无视频播放
                        // With 5 items and index 4 removed, 4 is no longer below the new size 4,
                        // so the position moves back to 3 and the list is refreshed.
                        updatePagerPosition(model.nowPlayPosition - 1)  // 最后一条播放的视频点击不喜欢时，重新刷新视频列表
                        requestVideoList(true)
                    }
                }
            }
            EventType.UNLIKE_SHOW -> {
                fragment.lineView.alpha = 0f
            }
            EventType.UNLIKE_HIDE -> {
                fragment.lineView.alpha = 0.6f
            }

            // Only comment taps coming from the main feed open the panel, and the message's extra
            // payload is passed through.
            EventType.CLICK_COMMENT -> {   // 在首页视频点击评论按钮
                if (eventMessage.messageFrom == ArgumentValue.MAIN.name) {
                    UmengProxy.onEvent(fragment.activity,UMengEventID.HOME_COMMENT.value)
                    model.nowPlayItem?.let {nowPlayItem ->
                        ReportRest.instance.report(EventURL.EVENT_UGC_ACTION, *arrayOf(
                                "action" to ActionID.CLICK_COMM.value,
                                "referpage" to EventPage.HOME_PAGE.value,
                                "param1" to nowPlayItem.videoID))
                        sendEvent(EventMessage(EventType.SHOW_COMMENT,nowPlayItem,model.fragmentFrom.name,eventMessage.message))
                    }
                }
            }
            // Restarts the comment overlay once the comment panel closes.
            EventType.COMMENT_HIDE_MAIN -> {    // 评论框隐藏了
                (fragment.recycle.findViewHolderForAdapterPosition(model.nowPlayPosition) as? AceVideoHolder)?.startComment()
            }
            // While the user panel is hidden the row loops and shows its title; while it is shown,
            // looping is off and the title is hidden.
            EventType.USER_VIDEO_HIDE -> {  // 用户消失
                (eventMessage.message as? UserVideoMessage)?.takeIf {
                    it.from == model.fragmentFrom.name
                }?.let {
                    val recycle = fragment.recycle
                    val adapter = recycle.adapter as VideoRecycleAdapter
                    (recycle.findViewHolderForAdapterPosition(model.nowPlayPosition) as? AceVideoHolder)?.setLooping(true)
                    (recycle.findViewHolderForAdapterPosition(model.nowPlayPosition) as? AceVideoHolder)?.hideTitle(false)
                }
            }
            EventType.USER_VIDEO_SHOW -> {  // 用户出现
                (eventMessage.message as? UserVideoMessage)?.takeIf {
                    it.from == model.fragmentFrom.name
                }?.let {
                    (fragment.recycle.findViewHolderForAdapterPosition(model.nowPlayPosition) as? AceVideoHolder)?.setLooping(false)
                    (fragment.recycle.findViewHolderForAdapterPosition(model.nowPlayPosition) as? AceVideoHolder)?.hideTitle(true)
                }
            }
            // Lets other pages pause or resume the feed as if the host lifecycle had changed.
            EventType.UPDATE_MAIN_PAUSE -> {
                this.onPause()
            }
            EventType.UPDATE_MAIN_RESUME -> {
                this.onResume()
            }

            // These cases record which page now covers the feed; isShow only allows play while the
            // value is NONE.
            EventType.CHANGE_MINE -> {  // 视频页面消失，跳转个人舞台
                model.nowFragmentShow = AceVideoModel.FragmentShow.MINE_FRAGMENT
            }
            EventType.CHANGE_FOLLOW -> {
                model.nowFragmentShow = AceVideoModel.FragmentShow.FOLLOW_FRAGMENT
            }
            EventType.CHANGE_VIDEO, EventType.CHANGE_HOME -> {
                model.nowFragmentShow = AceVideoModel.FragmentShow.NONE
            }

            EventType.JUMP_HOME -> {
                model.nowFragmentShow = AceVideoModel.FragmentShow.NONE
            }
            EventType.JUMP_MINE -> {
                model.nowFragmentShow = AceVideoModel.FragmentShow.MINE_FRAGMENT
            }
            EventType.JUMP_FOLLOW -> {
                model.nowFragmentShow = AceVideoModel.FragmentShow.MESSAGE_FRAGMENT
            }
            EventType.JUMP_MUSIC -> {
                // Music is recorded only when nothing else covers the feed, and MUSIC_BACK_HOME
                // clears only that value, so the music page never overwrites or clears another
                // page's state.
                if (model.nowFragmentShow == AceVideoModel.FragmentShow.NONE) {
                    model.nowFragmentShow = AceVideoModel.FragmentShow.MUSIC_FRAGMENT
                }
            }

            EventType.MUSIC_BACK_HOME -> {
                if (model.nowFragmentShow == AceVideoModel.FragmentShow.MUSIC_FRAGMENT) {
                    model.nowFragmentShow = AceVideoModel.FragmentShow.NONE
                }
            }
            else -> {
            }
        }
    }

    /**
     * Resumes when no page covers the feed and pauses for any other value.
     */
    fun updatePlayer(newValue: AceVideoModel.FragmentShow) {
        if (newValue == AceVideoModel.FragmentShow.NONE) {
            onResume()
        } else {
            onPause()
        }
    }

    /**
     * Pops one child fragment when the fragment is attached, visible and has a back stack, and
     * returns true to mean the back press was used.
     */
    fun onBackPress(): Boolean {
        if (fragment.isAdded && !fragment.isDetached && fragment.childFragmentManager.backStackEntryCount > 0) {
            if (fragment.isAdded && fragment.isVisible) {
                fragment.childFragmentManager.popBackStackImmediate()
                return true
            }
        }
        return false
    }

    fun deleteVideoOk() {
        showToast("删除成功")
    }

    /**
     * On completion it always notifies the user-video panel of this source; only pure mode goes
     * further.
     */
    fun onPlayerStateChange(state: PlayerState) {
        if (state == PlayerState.COMPLETE) {
            // The user-video panel of this source moves on to the next video.
            sendEvent(EventMessage(EventType.PLAY_COMPLETE, messageFrom = model.fragmentFrom.name))
            if (model.isPure) {
                // Pure mode scrolls to the next row; with 10 items, index 3 scrolls to 4.
                if (model.nowPlayPosition < model.videoList.data.items.size - 1) {
                    fragment.recycle.smoothScrollToPosition(model.nowPlayPosition + 1)
                } else if (model.nowPlayPosition == model.videoList.data.items.size - 1) {
                    val recycle = fragment.recycle
                    model.isContinue = false
                    (recycle.findViewHolderForAdapterPosition(model.nowPlayPosition)  as? AceVideoHolder)?.setLooperWithUI(model.isContinue)
                    model.nowPlayItem?.let {
                        playNowPosition(model.nowPlayPosition, model.nowPlayPosition)
                    }
                }
            }
        }
    }

    /**
     * Applies goods data only while the play position is inside the list.
     */
    fun updateGoodInfo(entity: GoodInfoEntity) {
        val size = model.videoList.data.items.size
        val index = model.nowPlayPosition
        if (index in 0 until size) {
            (fragment.recycle.findViewHolderForAdapterPosition(model.nowPlayPosition) as? AceVideoHolder)?.updateGood(entity)
        }
    }

    /**
     * Cancels and forgets the task, so a later cancel call does nothing.
     */
    fun cancelDownload() {
        downloadTask?.cancel()
        downloadTask = null
    }

    /**
     * Closes the idea dialog and opens the comment panel with the chosen idea; an index out of
     * range stops before any event is logged.
     */
    fun clickThink(index: Int) {
        fragment.thinkDialog.dismiss()
        val thinkItem = model.thinkEntity.data.items.getOrNull(index) ?: return
        UmengProxy.onEvent(fragment.activity,UMengEventID.IDEA_TYPE_CLICK.value, thinkItem.title)
        UmengProxy.onEvent(fragment.activity,UMengEventID.HOME_COMMENT.value)
        model.nowPlayItem?.let {nowPlayItem ->
            ReportRest.instance.report(EventURL.EVENT_UGC_ACTION, *arrayOf(
                    "action" to ActionID.CLICK_COMM.value,
                    "referpage" to EventPage.HOME_PAGE.value,
                    "param1" to nowPlayItem.videoID))
            EventBus.getDefault().post(EventMessage(EventType.SHOW_COMMENT,nowPlayItem, model.fragmentFrom.name,thinkItem))
            model.thinkClick(thinkItem.type,nowPlayItem.videoID)
        }
    }

    fun dismissNetDialog() {
        fragment.netDialog.dismiss()
    }

    /**
     * Confirming the mobile-data warning fetches the download URL for the current item.
     */
    fun goonDownload() {
        fragment.netDialog.dismiss()
        model.nowPlayItem?.let {
            model.getDownloadUrl(it.videoID)
        }
    }

    /**
     * Offers to open the notification settings at most once: the saved counter blocks the prompt
     * once it reaches 1.
     */
    fun checkNotifyPermission() {

        fragment.activity?.let { activity ->
            val num = activity.get(PreferenceKey.NOTIFY_PERMISSION_NUM, 0).toInt()
            if (num >= 1 ) { // 已弹过一次则不再弹
                return
            }
            val isNotify = NotificationManagerCompat.from(activity).areNotificationsEnabled()
            if (!isNotify) {
                activity.alert (Appcompat) {
                    titleResource = R.string.reminder
                    messageResource = R.string.notify_alert_message
                    // Both buttons raise the counter; closing the dialog another way leaves it
                    // unchanged, so the prompt can come back.
                    positiveButton(android.R.string.ok) {
                        fragment.activity?.let { context ->
                            (context.get(PreferenceKey.NOTIFY_PERMISSION_NUM, 0).toInt()).let {
                                context.put(PreferenceKey.NOTIFY_PERMISSION_NUM,it + 1)
                            }
                            // The package and uid extras serve older settings screens, and
                            // EXTRA_APP_PACKAGE serves Android 8 and later.
                            context.startActivity(Intent().apply {
                                action = "android.settings.APP_NOTIFICATION_SETTINGS"
                                putExtra("app_package", context.packageName)
                                putExtra("app_uid", context.applicationInfo.uid)
                                putExtra("android.provider.extra.APP_PACKAGE", context.packageName)
                            })
                        }
                    }
                    negativeButton(android.R.string.cancel) { dialog ->
                        (dialog as? Dialog)?.context?.let { context ->
                            (context.get(PreferenceKey.NOTIFY_PERMISSION_NUM, 0).toInt()).let {
                                context.put(PreferenceKey.NOTIFY_PERMISSION_NUM,it + 1)
                            }
                        }
                    }
                }.show()
            }
        }

    }

    /**
     * Passes game info to the current row, if laid out.
     */
    fun setGameInfo(timeGameInfo: TimeGameInfo) {
        val recycle = fragment.recycle
        val adapter = recycle.adapter as VideoRecycleAdapter
        (recycle.findViewHolderForAdapterPosition(model.nowPlayPosition) as? AceVideoHolder)?.setVideoGameInfo(timeGameInfo)
    }

    fun isPure(): Boolean {
        return model.isPure
    }

    fun isLooper(): Boolean {
        return model.isContinue
    }


    /**
     * Android 11 and later need all-files access, granted from a settings screen; Android 6 to 10
     * use the runtime read and write permissions; earlier versions grant them at install, so the
     * download goes ahead.
     */
    private fun requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) {
                shareDownloadContent()
            } else {
                // No system dialog here: the banner's action opens the settings screen, and the
                // answer comes back through onActivityResult.
                storageSnackbar = describeStoragePermissionWithAction(REQUEST_STORAGE_DOWNLOAD_CODE)
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(fragment.activity!!,Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(fragment.activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                shareDownloadContent()
                return
            }
            // The explanation banner is shown above the system permission dialog and stays until
            // the result callback.
            storageSnackbar = describeStoragePermission()
            ActivityCompat.requestPermissions(fragment.activity!!,
                    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_STORAGE_DOWNLOAD_CODE)
        } else {
            shareDownloadContent()
        }
    }

    /**
     * Checks the real permission state again instead of reading grantResults.
     */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == REQUEST_STORAGE_DOWNLOAD_CODE) {
            storageSnackbar?.let {
                it.dismiss()
            }
            if (ActivityCompat.checkSelfPermission(fragment.activity!!,Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(fragment.activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                shareDownloadContent()
            } else {
                showToast("存储权限获取失败")
            }
        }

    }

    /**
     * Only Android 11 and later get here from the all-files settings screen, so older versions are
     * ignored.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_STORAGE_DOWNLOAD_CODE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                storageSnackbar?.let {
                    it.dismiss()
                }
                if (Environment.isExternalStorageManager()) {
                    shareDownloadContent()
                } else {
                    showToast("存储权限获取失败")
                }
            }
        }
    }

    /**
     * Builds an indefinite grey top banner with a tall top padding, so it stays until dismissed in
     * code.
     */
    private fun describeStoragePermission(): TSnackbar {
        val tSnackbar = TSnackbar.make(fragment.activity!!.window.decorView, "外部存储权限说明: 用于读取外部存储媒体文件，如果拒绝将无法使用上述功能", TSnackbar.LENGTH_INDEFINITE)
        tSnackbar.setActionTextColor(Color.WHITE)
        val snackbarView = tSnackbar.view
        snackbarView.setPadding(10, 80, 10, 2)
        snackbarView.setBackgroundColor(Color.GRAY)
        val textView = snackbarView.findViewById<View>(R.id.snackbar_text) as TextView
        textView.setTextColor(Color.WHITE)
        tSnackbar.show()
        return tSnackbar
    }

    /**
     * Same banner with a red action that opens the all-files access screen for this package, using
     * the shared request code.
     */
    private fun describeStoragePermissionWithAction(requestStorageCode: Int): TSnackbar {
        val tSnackbar = TSnackbar.make(fragment.activity!!.window.decorView, "外部存储权限说明: 用于读取外部存储媒体文件，如果拒绝将无法使用上述功能", TSnackbar.LENGTH_INDEFINITE)
        tSnackbar.setActionTextColor(Color.RED)

        tSnackbar.setAction(
                "去设置"
        ) {
            val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
            intent.data = Uri.parse("package:" + fragment.activity?.packageName)
            fragment.activity?.startActivityForResult(intent, requestStorageCode)
        }

        val snackbarView = tSnackbar.view
        snackbarView.setPadding(10, 80, 10, 2)
        snackbarView.setBackgroundColor(Color.GRAY)
        val textView = snackbarView.findViewById<View>(R.id.snackbar_text) as TextView
        textView.setTextColor(Color.WHITE)
        tSnackbar.show()
        return tSnackbar
    }

    /**
     * Downloads over WiFi go ahead at once; mobile data, an unknown network or a missing activity
     * (the let gives null, which is != false) show the confirmation dialog, and goonDownload then
     * continues.
     */
    private fun shareDownloadContent() {
        // 非 WiFi 网络先弹框确认
        if (fragment.activity?.let {
                    getNetState(it)!= ConnectivityManager.TYPE_WIFI
                } != false) {
            fragment.netDialog.show()
        } else {
            val nowPlayItem = (model.nowPlayItem ?: model.videoList.data.items[model.nowPlayPosition])
            fragment.progressDialog.show()
            // The progress ring is reset to 0 so it does not show the previous download's
            // progress.
            fragment.progressView?.percent = 0
            model.getDownloadUrl(nowPlayItem.videoID)
        }
    }

}
