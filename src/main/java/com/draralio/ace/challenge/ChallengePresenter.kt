/*
 * Runs the challenge detail screen of ChallengeActivity. It reads the intent extras into
 * ChallengeModel, binds the model's video lists to challengeAdapter, and loads more rows as the
 * list nears its end. Model callbacks such as notifyList, updateChallengeInfo, shareTo and play
 * come back here to update views, while clicks, scrolls, lifecycle calls and EventBus messages go
 * the other way into the model. Two list orders share one adapter: order 1 (the plaza list)
 * autoplays the row that crosses the screen's middle, tracked in model.nowPlayPosition, and order
 * 2 shows the hot list without playback. Adapter positions are data indexes plus one, because row
 * 0 is the header.
 */
package com.draralio.ace.challenge

import android.Manifest
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.graphics.Bitmap
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.lib.sharelib.ShareUtil
import com.draralio.ace.Ace
import com.draralio.ace.R
import com.draralio.ace.base.BasePresenter
import com.draralio.ace.buildVideo.DraftInfo
import com.draralio.ace.buildVideo.TimeGameInfo
import com.draralio.ace.buildVideo.record.RecordActivity
import com.draralio.ace.comment.CommentFragment
import com.draralio.ace.main.mine.mineActivity.MineActivity
import com.draralio.ace.main.uploadVideo.UploadService
import com.draralio.ace.poi.shop.VideoItemHolder
import com.draralio.ace.umeng.UmengProxy
import com.draralio.ace.utils.ArgumentKey
import com.draralio.ace.utils.ArgumentValue
import com.draralio.ace.utils.saveViewToJpg
import com.draralio.ace.utils.setAceArguments
import com.draralio.ace.videoList.VideoListActivity
import com.draralio.common.AppConfig
import com.draralio.common.entity.ShareInfoEntity
import com.draralio.common.entity.UserEntity
import com.draralio.common.gsonInstance
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.EventType
import com.draralio.common.utils.UMengEventID
import com.draralio.common.utils.checkPermissionWithAlert
import com.draralio.common.utils.getNetState
import com.draralio.common.utils.toRoundString
import com.draralio.net.entity.ChallengeInfoEntity
import com.draralio.net.entity.CommentEntity
import com.draralio.net.entity.CommentListEntity
import com.draralio.net.entity.SampleVideoEntity
import com.draralio.net.entity.VideoListEntity
import com.draralio.net.report.ActionID
import com.draralio.net.report.EventPage
import com.draralio.net.report.EventURL
import com.draralio.net.rest.ReportRest
import com.draralio.qrCode.BarcodeEncoder

import java.util.Hashtable

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivity

class ChallengePresenter(val activity: ChallengeActivity) : BasePresenter(activity) {

    /**
     * Created on first use, so the model and its lists exist by the time initData binds
     * challengeVideoList to the adapter.
     */
    private val model by lazy { ChallengeModel(this) }

    /**
     * One fragment instance is reused for every comment list. showComment removes it if it is
     * already added and then adds it again with new arguments.
     */
    val comment = CommentFragment()

    /**
     * The three flags are set by the avatar, cover and QR-code steps of initShare. saveShare only
     * builds the share image once all three are true, and initShare resets them to false at the
     * start of each attempt.
     */
    var avatarOk = false
    var coverOk = false
    var codeOk = false


    /**
     * 初始化数据
     *
     *
     *
     */

    fun initData() {

        // A missing extra becomes an empty string. clickJoin uses an empty value to choose
        // recording a new video over returning the challenge.
        model.from = activity.intent.getStringExtra(ArgumentKey.CHALLENGE_FROM.value) ?: ""

        // Anything that is not an ArgumentValue, including a missing extra, is treated as
        // CHALLENGE_GAME.
        model.challengeType = activity.intent.getSerializableExtra(ArgumentKey.CHALLENGE_TYPE.value) as? ArgumentValue
                ?: ArgumentValue.CHALLENGE_GAME


        if (model.challengeType == ArgumentValue.CHALLENGE_LABORATORY) {
            activity.laboratoryView.visibility = View.VISIBLE
        }
        // The adapter is given the model's own item list, so rows the model appends later show up
        // once notifyList reports them.
        activity.challengeAdapter.setNewData(model.challengeVideoList.data.items)

        model.challengeID = activity.intent.getStringExtra(ArgumentKey.CHALLENGE_ID.value) ?: ""
        // With no challenge ID nothing is requested and no paging listener is attached, so the
        // screen keeps only its empty bound list.
        if (model.challengeID.isNotEmpty()) {
            model.requestSample() //请求挑战分享
            if (model.challengeType == ArgumentValue.CHALLENGE_LABORATORY) {
                model.loadOption() //请求数据状态
            }
            // The ID is copied into challengeInfo before the first list request, so later reads of
            // challengeInfo.data.challengeID (clickJoin, the record report) see it even before the
            // info response arrives.
            model.challengeInfo.data.challengeID = model.challengeID
            model.loadChallengeVideoList()

            activity.recycleView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // Returns early on the zero-offset onScrolled call the RecyclerView makes
                    // after layout, so a layout pass alone does not trigger paging.
                    if (dx == 0 && dy == 0) return
                    val layoutManager = activity.recycleView.layoutManager ?: return
                    // GridLayoutManager is a subclass of LinearLayoutManager, so the grid branch
                    // has to come first or grids would use the linear threshold.
                    when (layoutManager) {
                        is GridLayoutManager -> {
                            // Loads the next page when the last visible row falls within two rows
                            // of the end. Example: itemCount 20 and spanCount 2 give a threshold
                            // of 16, so a last visible position of 17 loads more. Order 1 pages
                            // the challenge list; any other order pages the hot list.
                            if (layoutManager.findLastVisibleItemPosition() > layoutManager.itemCount - layoutManager.spanCount * 2) {
                                if (model.order == 1) model.loadChallengeVideoList()
                                else model.loadHotVideoList()
                            }
                        }
                        is LinearLayoutManager -> {
                            // Linear lists page when the last visible position is past itemCount -
                            // 3, so with 20 items a last position of 18 triggers a load.
                            if (layoutManager.findLastVisibleItemPosition() > layoutManager.itemCount - 3) {
                                if (model.order == 1) model.loadChallengeVideoList()
                                else model.loadHotVideoList()
                            }
                        }
                        is StaggeredGridLayoutManager -> {
                            // A staggered grid reports one last position per span, and the largest
                            // of them is compared against the same two-row threshold used for
                            // grids.
                            val lastPositions = IntArray(layoutManager.spanCount)
                            layoutManager.findLastVisibleItemPositions(lastPositions)
                            val last = lastPositions.maxOrNull() ?: return
                            if (last > layoutManager.itemCount - layoutManager.spanCount * 2) {
                                if (model.order == 1) model.loadChallengeVideoList()
                                else model.loadHotVideoList()
                            }
                        }
                    }
                }
            })
        }


    }


    fun updateFrom() {
        // Only laboratory challenges re-show the vote panel and refetch the user's option. Game
        // challenges do nothing here.
        if (model.challengeType == ArgumentValue.CHALLENGE_LABORATORY) {
            activity.laboratoryView.visibility = View.VISIBLE
            model.loadOption() //请求数据状态
        }

    }


    /**
     * 分享分案
     *
     */

    private fun showShare(path: String) {
        // Hands the saved image path and the sample's share info to the activity's share dialog.
        // saveShare calls this only after writing the image succeeds.
        activity.shareDialog.challengeID = model.challengeID
        activity.shareDialog.image = path
        activity.shareDialog.shareInfo = model.samples.data.shareInfo
        activity.shareDialog.show()
    }


    private fun initShare() {
        // Everything in the lambda runs only once the write-storage permission is granted.
        // Otherwise checkPermissionWithAlert shows the given alert text.
        activity.checkPermissionWithAlert("您没有开启读写权限，无法分享挑战\uD83D\uDE22", 0, {
            coverOk = false
            codeOk = false
            avatarOk = false
            // Builds a ChallengeShareView off-screen with the viewer's nickname, or a fixed name
            // when logged out, plus the challenge title and description. saveShare later renders
            // it to a JPEG.
            val view = activity.recycleView.context.ankoView({ ChallengeShareView(it) }, 0) {
                name.text = if (AppConfig.isLogin) AppConfig.userEntity.nickName else "高手小助手"
                title.text = model.challengeInfo.data.title
                des.text = model.challengeInfo.data.desc
            }

            val avatarUrl = if (AppConfig.isLogin) AppConfig.userEntity.avatar else "https://img.example/avatar/default_avatar.png"
            // The avatar is loaded as a circle-cropped bitmap. Its callback sets avatarOk and
            // tries saveShare, which proceeds only if the other two parts are already done.
            Glide.with(view.context).asBitmap()
                    .load(avatarUrl)
                    .apply(RequestOptions.bitmapTransform(CircleCrop()))
                    .into(object : SimpleTarget<Bitmap>() {
                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                            view.avatar.setImageBitmap(resource)
                            avatarOk = true
                            saveShare(view)
                        }
                    })

            // When the sample has no cover, coverOk is set at once, so the share image waits only
            // for the avatar and the QR code.
            if (model.samples.data.cover.isEmpty().not()) {
                // With a cover but no challenge ID, the loading dialog is dismissed and coverOk
                // stays false, so saveShare never gets past its check for this attempt.
                if (model.challengeID.isNotEmpty()) {
                    val options = RequestOptions().apply(RequestOptions().skipMemoryCache(false))
                    Glide.with(view.context).asBitmap()
                            .load(model.samples.data.cover)
                            .apply(options)
                            .into(object : SimpleTarget<Bitmap>() {
                                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                                    view.challengeImage.setImageBitmap(resource)
                                    coverOk = true
                                    saveShare(view)
                                }
                            })
                } else {
                    activity.dismissLoading()
                }
            } else {
                coverOk = true
            }

            val url = model.samples.data.shareInfo.url
            // Encodes the sample's share URL as a 400 by 400 QR code with UTF-8 text, error
            // correction level M and a one-module margin. It runs on the main dispatcher so the
            // bitmap can be set straight onto view.code.
            GlobalScope.launch(Dispatchers.Main) {
                val writer = MultiFormatWriter()
                val hints = Hashtable<EncodeHintType, Any>()
                hints[EncodeHintType.CHARACTER_SET] = "utf-8"
                hints[EncodeHintType.ERROR_CORRECTION] = ErrorCorrectionLevel.M
                hints[EncodeHintType.MARGIN] = 1

                try {
                    val matrix = writer.encode(url, BarcodeFormat.QR_CODE, 400, 400, hints)
                    val encoder = BarcodeEncoder()
                    val bitmap = encoder.createBitmap(matrix)
                    view.code.setImageBitmap(bitmap)
                    codeOk = true
                    saveShare(view)
                } catch (e: WriterException) {
                    e.printStackTrace()
                    activity.dismissLoading()
                    showToast("分享初始化失败")
                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                    activity.dismissLoading()
                    showToast("分享初始化失败")
                }
            }


        }, null, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    fun saveShare(view: View) {
        // Every completion callback in initShare calls this, and only the call that finds all
        // three flags true goes on. Example: if the QR code finishes first and the avatar last,
        // only the avatar's call builds the image.
        if (codeOk && coverOk && avatarOk) {
            // The file is named after the challenge ID, so sharing the same challenge again reuses
            // the same file name.
            val fileName = "${model.challengeID}.jpg"
            // Runs after the JPEG write: success with a path opens the share dialog, failure shows
            // a toast, and the loading dialog is dismissed in both cases.
            val shareImage: (Boolean, String?) -> Unit = { result, path ->
                if (result) {
                    path?.apply { showShare(this) }
                } else {
                    showToast("分享初始化失败")
                }
                activity.dismissLoading()
            }

            view.isDrawingCacheEnabled = true
            // The view was never attached to a window, so it is measured at exactly the screen
            // size and laid out at the origin by hand. Without this it would have zero size when
            // rendered.
            view.measure(View.MeasureSpec.makeMeasureSpec(AppConfig.screenWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(AppConfig.screenHeight, View.MeasureSpec.EXACTLY))
            view.layout(0, 0, view.measuredWidth, view.measuredHeight)
            val bitmap = view.drawingCache
            // Writes the image on the IO dispatcher and reports the result through the callback
            view.saveViewToJpg(fileName, shareImage)
        }
    }


    /**
     * 点击事件
     *
     *
     *
     */

    /**
     * 头部点击事件
     *
     */

    fun clickHead(view: View) {
        // Routes clicks on the header and title bar by view ID. The right title image starts a
        // share, the avatar opens the owner's profile, the follow button follows the owner, and
        // join goes to clickJoin.
        when (view.id) {
            R.id.title_view_leftImage -> activity.onBackPressed()
            R.id.title_view_rightImage -> {
                // The loading dialog stays up until saveShare's callback or one of initShare's
                // failure paths dismisses it.
                activity.showLoading()
                initShare()
                if (model.challengeType == ArgumentValue.CHALLENGE_GAME) {
                    UmengProxy.onEvent(activity, UMengEventID.CHALLENGE_SHARE.value)
                } else {
                    UmengProxy.onEvent(activity, UMengEventID.LAB_SHARE.value)
                }
            }
            R.id.challenge_head_avatar -> {
                val user = model.challengeInfo.data.user
                activity.startActivity<MineActivity>(ArgumentKey.USER_ID.value to user.userID)
            }
            // Following needs a login. If the owner's UserEntity has not loaded, or isFollow is
            // already non-zero, the click does nothing, so a second tap cannot send another follow
            // request.
            R.id.challenge_head_follow -> {
                if (!AppConfig.isLogin) {
                    EventBus.getDefault().post(EventMessage(EventType.JUMP_LOGIN))
                    return
                }
                val user = model.userEntity ?: return
                if (user.isFollow != 0) {
                    return
                }
                // The follow is shown before the server answers. The button fades out and back in
                // over 200 ms each, and 500 ms later it collapses horizontally over 200 ms, about
                // 1.1 s in all.
                model.followUser(user, 1)
                UmengProxy.onEvent(activity, UMengEventID.USER_FOLLOW.value)
                val animatorSet = AnimatorSet()

                val fadeOut = ObjectAnimator.ofFloat(view, "alpha", 1.0f, 0.0f).apply {
                    duration = 200
                }


                val fadeIn = ObjectAnimator.ofFloat(view, "alpha", 0.0f, 1.0f).apply {
                    duration = 200
                }

                val collapse = ObjectAnimator.ofFloat(view, "scaleX", 1.0f, 0.0f).apply {
                    duration = 200
                    startDelay = 500
                }
                // The icon is swapped once the fade-out reports an alpha of 0, so the change
                // happens while the button is invisible.
                fadeOut.addUpdateListener {
                    if (it.animatedValue == 0f) {
                        (view as ImageView).setImageResource(R.mipmap.icon_follow_ok)
                    }
                }
                animatorSet.playSequentially(fadeOut, fadeIn, collapse)
                animatorSet.start()
            }
            R.id.challenge_head_join -> clickJoin()
        }
    }

    /**
     * 列表点击事件
     *
     */

    fun clickItem(view: View, position: Int) {

        // Only the plaza list tells apart the parts of a row (user, comment, like, share, video).
        // In the hot list any click on a row opens the video list at that position.
        if (isPlazaList()) {
            // The item is looked up by data index, so an index past the end of the list ends the
            // click quietly.
            val item = model.challengeVideoList.data.items.getOrNull(position) ?: return
            when (view.id) {
                R.id.shop_item_user -> {
                    if (item.userID.isNotEmpty()) {
                        activity.startActivity<MineActivity>(ArgumentKey.USER_ID.value to item.userID)
                    }
                }
                R.id.shop_item_comment_image, R.id.shop_item_comment_text -> {
                    showComment(item.videoID, item.userID)
                }
                R.id.shop_item_like_image, R.id.shop_item_like_text -> {
                    likeVideo(item, position)
                }
                R.id.shop_item_share_image, R.id.shop_item_share_text -> {
                    showShare(item)
                }
                R.id.shop_item_video -> {
                    val page: EventPage
                    if (model.challengeType == ArgumentValue.CHALLENGE_GAME) {
                        UmengProxy.onEvent(activity, UMengEventID.CHALLENGE_VIDEO_CLICK.value)
                        page = EventPage.CHALLENGE_VIDEO_PAGE
                    } else {
                        UmengProxy.onEvent(activity, UMengEventID.LAB_VIDEO_CLICK.value)
                        page = EventPage.LAB_VIDEO_PAGE
                    }
                    // Copies whichever list is showing (order 1 is the challenge list) with its
                    // page and last-page state. The copy goes to VideoListActivity through the Ace
                    // application object, while the intent carries a new empty VideoListEntity and
                    // the clicked position.
                    val entity = if (model.order == 1) model.challengeVideoList else model.hotVideoList

                    val list = VideoListEntity().apply {
                        data.lastPage = entity.data.lastPg
                        this.page = entity.page
                        data.items.addAll(entity.data.items)
                    }
                    (activity.application as Ace).videoList = list.copyInstance()
                    activity.startActivity<VideoListActivity>(ArgumentKey.VIDEO_ENTITY.value to VideoListEntity(),
                            ArgumentKey.VIDEO_ENTITY_TYPE.value to ArgumentValue.VIDEO_TYPE_CHALLENGE,
                            ArgumentKey.VIDEO_SELECT_POSITION.value to position,
                            ArgumentKey.REPORT_PAGE.value to page.value)
                }
            }
        } else {
            val page: EventPage
            if (model.challengeType == ArgumentValue.CHALLENGE_GAME) {
                UmengProxy.onEvent(activity, UMengEventID.CHALLENGE_VIDEO_CLICK.value)
                page = EventPage.CHALLENGE_VIDEO_PAGE
            } else {
                UmengProxy.onEvent(activity, UMengEventID.LAB_VIDEO_CLICK.value)
                page = EventPage.LAB_VIDEO_PAGE
            }

            // Same hand-off as the plaza video click: the current list goes to the application
            // object and the position to the intent.
            val entity = if (model.order == 1) model.challengeVideoList else model.hotVideoList

            val list = VideoListEntity().apply {
                data.lastPage = entity.data.lastPg
                this.page = entity.page
                data.items.addAll(entity.data.items)
            }
            (activity.application as Ace).videoList = list.copyInstance()
            activity.startActivity<VideoListActivity>(ArgumentKey.VIDEO_ENTITY.value to VideoListEntity(),
                    ArgumentKey.VIDEO_ENTITY_TYPE.value to ArgumentValue.VIDEO_TYPE_CHALLENGE,
                    ArgumentKey.VIDEO_SELECT_POSITION.value to position,
                    ArgumentKey.REPORT_PAGE.value to page.value)
        }

    }


    /**
     * 展示评论列表页
     *
     */

    private fun showComment(videoID: String, userID: String, item: Any? = null) {
        // Does nothing unless nowPlayPosition is a valid index into the challenge list, so with
        // nothing playing (-1) no comment page opens.
        if (model.nowPlayPosition in 0 until model.challengeVideoList.data.items.size) {
            // The deleted check reads the playing item (nowPlayItem, or else the row at
            // nowPlayPosition), while the fragment gets the videoID and userID passed in.
            val nowItem = model.nowPlayItem ?: model.challengeVideoList.data.items[model.nowPlayPosition]

            if (nowItem.statusInfo?.isDeleted == true) {
                showToast("视频已删除")
                return
            }
            // Removing the fragment first lets the same instance be added again with fresh
            // arguments.
            if (comment.isAdded) {
                activity.supportFragmentManager.beginTransaction().remove(comment).commitAllowingStateLoss()
            }
            val transaction = activity.supportFragmentManager.beginTransaction()

            // When called from a CLICK_COMMENT_HORIZONTAL message that carries a CommentEntity,
            // that comment is passed along as COMMENT_ITEM as well.
            if (item is CommentEntity) {
                comment.setAceArguments(ArgumentKey.VIDEO_ID.value to videoID,
                        ArgumentKey.USER_ID.value to userID,
                        ArgumentKey.REPORT_PAGE.value to EventPage.CHALLENGE_VIDEO_PAGE.value,
                        ArgumentKey.COMMENT_ITEM.value to item)
            } else {
                comment.setAceArguments(ArgumentKey.VIDEO_ID.value to videoID,
                        ArgumentKey.USER_ID.value to userID,
                        ArgumentKey.REPORT_PAGE.value to EventPage.CHALLENGE_VIDEO_PAGE.value)
            }


            transaction.add(R.id.container, comment, comment.fragmentTag)
            // Putting it on the back stack lets onBackPressed pop it and resume the row's comment
            // state.
            transaction.addToBackStack(comment.fragmentTag)
            transaction.commitAllowingStateLoss()
        }
    }


    /**
     * 展示分享
     *
     */

    private fun showShare(item: VideoListEntity.Item) {
        // Deleted videos only show a toast. Otherwise the model fetches share info, and its
        // success calls shareTo, which dismisses this loading dialog.
        if (item.statusInfo?.isDeleted == true) {
            showToast("视频已删除")
        } else {
            activity.showLoading("正在获取分享信息")
            model.getShareInfo(item.videoID, item.cover)
        }
    }

    /**
     * 请求分享信息成功回调，进行分享
     *
     */

    fun shareTo(data: ShareInfoEntity, cover: String) {
        // Called by the model once share info arrives. It maps the server's title, description and
        // URL into a ShareUtil entity, with the video cover as the share image.
        activity.dismissLoading()
        val shareData = ShareUtil.ShareEntity().apply {
            desc = data.desc
            title = data.title
            shareUrl = data.url
            shareImg = cover
        }

        // The dialog is shown before the data is set, and the calls after it hide the link option
        // and mark it as a share.
        activity.videoShareDialog.apply {
            show()
            setShareData(shareData)
            hideLink(true)
            isShare(true)
        }
    }


    /**
     * 喜欢视频
     *
     */

    private fun likeVideo(item: VideoListEntity.Item, position: Int) {
        // Liking needs a login. Logged-out users are sent to login and nothing changes.
        if (!AppConfig.isLogin) {
            EventBus.getDefault().post(EventMessage(EventType.JUMP_LOGIN))
            return
        }

        // The item and its row are updated before the model's request is sent, so the heart and
        // count change at once.
        if (item.isLike == 0) {
            item.countInfo.numLike++
            item.isLike = 1
        } else {
            item.isLike = 0
            item.countInfo.numLike--
        }

        // Keeps the count from going negative. Example: numLike 0 with isLike 1, then unliked,
        // gives -1, which is set back to 0.
        if (item.countInfo.numLike < 0) item.countInfo.numLike = 0

        // The adapter position is the data index plus one because of the header row. A row that is
        // off-screen has no holder and only the data is changed.
        val viewHolder = activity.recycleView.findViewHolderForAdapterPosition(position + 1) as? VideoItemHolder
        if (viewHolder != null) {
            viewHolder.setLike(item.isLike)
            viewHolder.setCount(item.countInfo)
        }

        model.likeVideo(item, item.isLike)
    }


    /**
     * 参加挑战
     *
     */

    fun clickJoin() {
        // The laboratory vote dialog may be the caller (it also leads here), so it is closed
        // before going on.
        if (activity.laboratory.isShowing) {
            activity.laboratory.dismiss()
        }

        if (model.challengeType == ArgumentValue.CHALLENGE_GAME) {
            UmengProxy.onEvent(activity, UMengEventID.CHALLENGE_DETAIL_JOIN.value)
        } else {
            UmengProxy.onEvent(activity, UMengEventID.LAB_DETAIL_JOIN.value)
        }

        if (!AppConfig.isLogin) {
            EventBus.getDefault().post(EventMessage(EventType.JUMP_LOGIN))
            return
        }

        // A join is refused while UploadService reports an upload in progress.
        if (UploadService.isUploading) {
            showToast("正在发布中，请发布完成后再拍摄")
            return
        }

        // A laboratory challenge needs a vote first. With option 0 the vote dialog is shown
        // instead of the recorder.
        if (model.challengeType == ArgumentValue.CHALLENGE_LABORATORY && model.option == 0) {
            activity.laboratory.show()
            return
        }


        // An empty from means the screen was opened to browse, so joining records a new video. Any
        // other value means a caller wants a challenge picked, and the else branch returns it.
        if (model.from.isEmpty()) {
            // The draft carries category "0" and the full challenge info, so the recorder knows
            // which challenge it belongs to.
            val draft = DraftInfo().apply {
                categoryID = "0"
                challengeInfo = model.challengeInfo
            }

            val gameInfoEntity = model.gameInfoEntity
            // A timed game is attached only when the model has non-empty params JSON that parses
            // to a TimeGameInfo.Param with a non-zero type. It is attached with isAble false.
            if (gameInfoEntity.data.params.isNotEmpty()) {
                val timeGameInfo = TimeGameInfo().apply {
                    action = gameInfoEntity.data.action
                    params = gsonInstance.fromJson(gameInfoEntity.data.params, TimeGameInfo.Param::class.java)
                }
                if (timeGameInfo.params.type != 0) {
                    draft.recordInfo.timeGameInfo = timeGameInfo
                    draft.recordInfo.timeGameInfo.isAble = false
                }
            }

            if (!AppConfig.isLogin) {
                EventBus.getDefault().post(EventMessage(EventType.JUMP_LOGIN))
                return
            }

            //正在上传草稿时不允许拍摄
            if (UploadService.isUploading) {
                showToast("有视频正在上传，无法拍摄")
                return
            }

            val list = arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO)


            activity.checkPermissionWithAlert("主人您没有开启权限，无法使用拍摄功能\uD83D\uDE22", 0, { //需要动态申请权限
                // maxRecordSec from the app config gates recording: negative values show a toast
                // instead of opening RecordActivity. Two report events are sent before the
                // recorder starts.
                if (AppConfig.initConfig.maxRecordSec >= 0) { // 能够拍摄
                    ReportRest.instance.report(EventURL.UGC_PATH, "action" to "inshot", "referpage" to EventPage.CHALLENGE_VIDEO_PAGE.value, "draft" to draft.isDraft, "taskid" to draft.draftID, "audioid" to draft.musicInfo.musicID)
                    ReportRest.instance.report(EventURL.EVENT_UGC_ACTION, "referpage" to EventPage.CHALLENGE_VIDEO_PAGE.value, "action" to "clickechallenge", "param1" to draft.challengeInfo.data.challengeID)
                    activity.startActivity<RecordActivity>(ArgumentKey.DRAFT.value to draft)
                } else {
                    showToast("暂不支持拍摄")
                }

            }, null, *list)

        } else {
            // With no challenge ID the pick is refused. Otherwise ADD_CHALLENGE is posted with the
            // full challenge info and the screen closes.
            if (model.challengeInfo.data.challengeID.isEmpty()) {
                showToast("该挑战不存在")
            } else {
                sendEvent(EventMessage(EventType.ADD_CHALLENGE, model.challengeInfo))
                activity.finish()
            }
        }

    }


    /**
     * Recycler view 滚动响应
     *
     */
    var isHide = false
    /**
     * Scrolling down slides the bottom bar away and scrolling up brings it back. isHide keeps each
     * animation from restarting while it is already in that state.
     */
    fun onScrolled(dy: Int) {
        if (dy > 0) {
            downHide()
        } else if (dy < 0) {
            upShow()
        }

        //计算透明的渐变值
        val range = activity.headView.height - activity.headView.tabContainer.height - activity.dip(50)
        val alpha = 1 - (activity.headView.bottom - activity.headView.tabContainer.height - activity.dip(49)).toFloat() / range
        activity.titleBack.alpha = alpha
        //动态切换TAB位置
        if (activity.headView.bottom <= activity.headView.tabContainer.height + activity.dip(50)) {
            if (activity.headView.tabContainer.childCount > 0) {
                activity.headView.tabContainer.removeViewAt(0)
                activity.titleContainer.addView(activity.headView.tabLayout)
            }
        } else {
            if (activity.titleContainer.childCount > 0) {
                activity.titleContainer.removeViewAt(0)
                activity.headView.tabContainer.addView(activity.headView.tabLayout)
            }
        }
    }

    /**
     * Holds the last absolute scroll delta. onVideoScroll compares it with the new delta to act
     * only while the scroll speed is steady.
     */
    private var lastDy = 0
    /**
     * The pending delayed selection of a playing row. Each new selection cancels the previous one,
     * so only the last within 100 ms takes effect.
     */
    private var job: Job? = null

    /**
     * Picks the plaza row that covers the vertical middle of the screen as the one to play.
     * Calling it with no argument uses lastDy, which always passes the speed check.
     */
    fun onVideoScroll(dy: Int = lastDy) {

        if (!isPlazaList()) return

        // Runs only when the absolute delta differs from the last one by less than 2. Example:
        // lastDy 9 and dy -10 pass; lastDy 10 and dy 30 skip the search but store 30.
        if (Math.abs(Math.abs(dy) - lastDy) < 2) {
            val middleY = AppConfig.screenHeight / 2

            val lm = activity.recycleView.layoutManager as LinearLayoutManager
            var begin = lm.findFirstVisibleItemPosition()
            val end = lm.findLastVisibleItemPosition()

            for (i in begin..end) {
                // Position 0 is the header and is skipped. Position i maps to data index i - 1,
                // which has to exist in the challenge list.
                if (i > 0 && i - 1 < model.challengeVideoList.data.items.size) {
                    val item = lm.findViewByPosition(i) ?: continue
                    if (middleY in item.top..item.bottom) {
                        job?.cancel()
                        // The new play position is set after a 100 ms delay and only if the job
                        // was not cancelled by a later scroll, so fast flings do not start each
                        // row they pass.
                        job = GlobalScope.launch(Dispatchers.Main) {
                            delay(100)
                            if (isActive) model.nowPlayPosition = i - 1
                        }
                        lastDy = Math.abs(dy)
                        return
                    }
                }
            }
            // No row covers the screen middle, so playback is cleared with -1.
            model.nowPlayPosition = -1
        }
        lastDy = Math.abs(dy)
    }

    /**
     * Called with the new and previous play index. It pauses the previous row's holder and asks
     * the model for the new item's video URL, and the model's reply then reaches play.
     */
    fun playNowViewHolder(newValue: Int, oldValue: Int) {

        //暂停之前的
        if (oldValue > -1) {
            var viewHolder = activity.recycleView.findViewHolderForAdapterPosition(oldValue + 1)
            if (viewHolder is VideoItemHolder) {
                viewHolder.pause()
            }
        }
        //播放当前的
        if (newValue >= 0) {
            val videoId = model.nowPlayItem?.videoID
            if (!videoId.isNullOrEmpty()) {
                model.requestVideoURL(videoId)
            }
        }
    }

    /**
     * Plays only in the plaza list. Network state 0 shows a no-network toast, and state 1 or
     * AppConfig.canPlay plays in the current row. Any other state shows activity.dialog, which
     * dismissNetDialog closes.
     */
    fun play(url: String, looping: Boolean, taskID: String?) {
        if (!isPlazaList()) return
        when {
            getNetState(activity) == 0 -> showToast("当前无网络，请检查网络")
            getNetState(activity) == 1 || AppConfig.canPlay -> {
                // The row is found at nowPlayPosition + 1 because of the header. If it has
                // scrolled off, there is no holder and nothing plays.
                val holder = activity.recycleView.findViewHolderForAdapterPosition(model.nowPlayPosition + 1)
                if (holder is VideoItemHolder) {
                    holder.play(url, looping, taskID)
                }
            }
            else -> activity.dialog.show()
        }
    }

    fun dismissNetDialog() {
        activity.dialog.dismiss()
    }

    /**
     * Replays the current item from its known playUrl, looping, without asking the model for a URL
     * again.
     */
    fun goToPlay() {
        if (!isPlazaList()) return
        val nowPlayItem = model.nowPlayItem
        if (nowPlayItem != null && nowPlayItem.playUrl.isNotEmpty()) {
            val holder = activity.recycleView.findViewHolderForAdapterPosition(model.nowPlayPosition + 1)
            if (holder is VideoItemHolder) {
                holder.play(nowPlayItem.playUrl, true, nowPlayItem.taskID)
            }
        }
    }

    /**
     * Pauses the playing row when the screen goes to the background, and only for the plaza list.
     */
    override fun onPause() {
        if (isPlazaList()) {
            val holder = activity.recycleView.findViewHolderForAdapterPosition(model.nowPlayPosition + 1)
            (holder as? VideoItemHolder)?.pause()
        }
    }

    override fun onResume() {
        if (isPlazaList()) {
            val count = model.challengeVideoList.data.items.size
            if (model.nowPlayPosition in 0 until count) {
                var holder = activity.recycleView.findViewHolderForAdapterPosition(model.nowPlayPosition + 1)
                // If the holder cannot continue its playback, the current row is started again
                // through playNowViewHolder. Passing -1 as the old value skips the pause step.
                if (holder is VideoItemHolder && holder.continuePlay().not()) playNowViewHolder(model.nowPlayPosition, -1)
            }
        }
    }

    fun onScrollStateChanged(state: Int) {
        // When scrolling stops, the bottom bar is brought back and a slide event is logged under
        // the game or laboratory event ID.
        if (state == RecyclerView.SCROLL_STATE_IDLE) {
            upShow()
            if (model.challengeType == ArgumentValue.CHALLENGE_GAME) {
                UmengProxy.onEvent(activity, UMengEventID.CHALLENGE_DETAIL_SLIDE.value)
            } else {
                UmengProxy.onEvent(activity, UMengEventID.LAB_DETAIL_SLIDE.value)
            }
        }
    }

    fun notifyList(lastItemCount: Int, size: Int) {
        // The first page triggers a full refresh. Later pages insert after the header offset: with
        // 10 rows loaded and 5 new ones, positions 11 to 15 are inserted.
        if (lastItemCount == 0) activity.challengeAdapter.notifyDataSetChanged()
        else activity.challengeAdapter.notifyItemRangeInserted(lastItemCount + 1, size)
    }

    fun updateChallengeInfo(entity: ChallengeInfoEntity) {
        activity.headView.setData(entity)
        activity.title.text = "#${entity.data.title}"
        // The header shows the challenge first. The owner's details (follow state, and so on) come
        // from a second request whose result reaches updateUser.
        model.requestUserInfo(entity.data.user.userID)
    }

    fun updateUser(userEntity: UserEntity) {
        activity.headView.setUserEntity(userEntity)
    }


    private fun downHide() {
        if (!isHide) {
            isHide = true
            val animator = ObjectAnimator.ofFloat(activity.bottomContainer, "translationY", activity.bottomContainer.translationY, AppConfig.screenHeight.toFloat() - activity.bottomContainer.top).apply {
                duration = 100
                interpolator = AccelerateInterpolator()
            }
            animator.start()
        }
    }

    private fun upShow() {
        if (isHide) {
            isHide = false
            val animator = ObjectAnimator.ofFloat(activity.bottomContainer, "translationY", activity.bottomContainer.translationY, 0f).apply {
                duration = 100
                interpolator = AccelerateInterpolator()
            }

            animator.start()
        }

    }

    /**
     * Voting needs a login. It is reported only while model.option is still 0; once an option is
     * set, later taps show a toast instead.
     */
    fun clickLaboratory(option: Int, isDialog: Boolean = false) {
        UmengProxy.onEvent(activity, UMengEventID.LAB_OPTION.value)
        if (!AppConfig.isLogin) {
            EventBus.getDefault().post(EventMessage(EventType.JUMP_LOGIN))
            return
        }

        if (model.option == 0) {
            model.reportOption(option, isDialog)
        } else {
            showToast("您已经做出选择，可以直接发布观点")
        }
    }

    fun updateLaboratoryText(entity: SampleVideoEntity) {
        // Shows the correct and incorrect vote counts as rounded strings.
        activity.trueText.text = entity.data.correctNum.toRoundString()
        activity.falseText.text = entity.data.incorrectNum.toRoundString()
    }


    fun updateLaboratoryImage() {
        // Option 1 highlights the true side and -1 the false side. Option 0, not yet voted, leaves
        // both backgrounds as they are.
        if (model.option == 1) {
            activity.trueImg.setBackgroundResource(R.drawable.background_layer_color_ffd200)
            activity.falseImg.setBackgroundResource(R.drawable.background_layer_color_4b4b75)
        } else if (model.option == -1) {
            activity.falseImg.setBackgroundResource(R.drawable.background_layer_color_ffd200)
            activity.trueImg.setBackgroundResource(R.drawable.background_layer_color_4b4b75)
        }
    }


    /**
     * 点击切换Tab状态
     *
     */

    fun onTabChanged(position: Int) {
        // Tab index 0 maps to order 1 (the plaza list) and index 1 to order 2 (the hot list). The
        // adapter is switched to that list's items.
        model.order = position + 1
        if (model.order == 2) {
            activity.challengeAdapter.setNewData(model.hotVideoList.data.items)
            // The hot list loads its first page only while its page counter is still 1, so
            // switching back and forth does not reload it. Setting -1 stops playback, which only
            // the plaza list uses.
            if (model.hotVideoList.page == 1) model.loadHotVideoList()
            model.nowPlayPosition = -1
        } else {
            activity.challengeAdapter.setNewData(model.challengeVideoList.data.items)
            // Posted so the scroll and the choice of the first row as playing happen after the
            // adapter has laid out the new data.
            activity.recycleView.post {
                activity.recycleView.scrollToPosition(0)
                model.nowPlayPosition = 0
            }
        }

    }

    /**
     *
     *       *********************     消息     *********************
     *
     */

    fun message(eventMessage: EventMessage) {
        when (eventMessage.messageType) {
            EventType.FOLLOW_STATE_CHANGE -> {
                // Events this presenter posted itself (messageFrom equals TAG) are ignored.
                // Otherwise a follow change for the challenge owner is copied into
                // model.userEntity and the header.
                if (eventMessage.messageFrom == TAG) return
                eventMessage.message?.let {
                    if (it is UserEntity && it.userID == model.challengeInfo.data.user.userID) {
                        model.userEntity?.isFollow = it.isFollow
                        model.userEntity?.let { activity.headView.setUserEntity(it) }
                    }
                }
            }
            EventType.BLACK_STATE_CHANGE -> {
                // Handled in the same way as a follow change: only isFollow is copied for the
                // challenge owner.
                if (eventMessage.messageFrom == TAG) return
                eventMessage.message?.let {
                    if (it is UserEntity && it.userID == model.challengeInfo.data.user.userID) {
                        model.userEntity?.isFollow = it.isFollow
                        model.userEntity?.let { activity.headView.setUserEntity(it) }
                    }
                }
            }
            // Updates a row's comment count after the comment page changes it. Only the first and
            // last visible rows are checked for a matching videoID.
            EventType.COMMENT_NUM -> {
                eventMessage.message?.let {
                    if (it is CommentListEntity.Data) {
                        val lm = activity.recycleView.layoutManager as LinearLayoutManager
                        var begin = lm.findFirstVisibleItemPosition()
                        val end = lm.findLastVisibleItemPosition()
                        var position = 0
                        // Adapter position 0 is the header, so skip it
                        if (begin == 0) begin++
                        if (begin > 0 && model.challengeVideoList.data.items.getOrNull(begin - 1)?.videoID == it.videoID) {
                            position = begin
                        } else if (end > 0 && model.challengeVideoList.data.items.getOrNull(end - 1)?.videoID == it.videoID) {
                            position = end
                        }

                        // position is an adapter position, so the item is at position - 1. A value
                        // of 0 means no match, and nothing changes.
                        if (position > 0) {
                            val item = model.challengeVideoList.data.items[position - 1]
                            item.countInfo.numComment = it.commentNum
                            val viewHolder = activity.recycleView.findViewHolderForAdapterPosition(position)
                            (viewHolder as? VideoItemHolder)?.setCount(item.countInfo)
                        }

                    }
                }

            }
            // Copies isLike from a like made on another screen into the matching challenge-list
            // item and refreshes its row at index + 1.
            EventType.LIKE_VIDEO -> { //喜欢视频
                eventMessage.message?.let {
                    if (it is VideoListEntity.Item) {
                        val items = model.challengeVideoList.data.items
                        val index = items.indexOf(it)
                        if (index >= 0) {
                            items[index].isLike = it.isLike
                            val viewHolder = activity.recycleView.findViewHolderForAdapterPosition(index + 1)
                            (viewHolder as? VideoItemHolder)?.setCount(items[index].countInfo)
                            (viewHolder as? VideoItemHolder)?.setLike(it.isLike)
                        }
                    }
                }
            }

            EventType.CLICK_COMMENT_HORIZONTAL -> {
                // Opens the comment page for the playing item. The message may be a CommentEntity,
                // which showComment passes on to the fragment.
                val item = model.nowPlayItem ?: return
                ReportRest.instance.report(EventURL.EVENT_UGC_ACTION, "action" to ActionID.CLICK_COMM.value, "referpage" to EventPage.CHALLENGE_VIDEO_PAGE.value, "param1" to item.videoID)
                showComment(item.videoID, item.userID, eventMessage.message)
            }
            // A "@user" or "#challenge" link in a row's text (VideoItemHolder); only the screen in front opens it.
            EventType.CLICK_USER -> if (activity.isResume) activity.startActivity<MineActivity>(ArgumentKey.USER_ID.value to eventMessage.message)
            EventType.CLICK_CHALLENGE -> if (activity.isResume) activity.startActivity<ChallengeActivity>(ArgumentKey.CHALLENGE_ID.value to eventMessage.message)
            else -> {}
        }

    }

    fun isPlazaList(): Boolean {
        // True only for order 1, the plaza list; video playback code runs only then.
        return model.order == 1
    }

    /**
     * Only a non-empty cover URL is used. A resize-to-height-320 processing query is appended
     * before the header loads it.
     */
    fun setCover(cover: String) {
        if (cover.isEmpty().not()) {
            activity.headView.setCover("$cover?x-oss-process=image/resize,h_320")
        }
    }


    /**
     * A comment page on the back stack is closed first and the playing plaza row gets
     * startComment. Returning true tells the activity the back press was consumed; false lets it
     * handle the press itself.
     */
    fun onBackPressed(): Boolean {
        if (activity.supportFragmentManager.backStackEntryCount > 0) {
            activity.supportFragmentManager.popBackStackImmediate()
            if (model.nowPlayPosition >= 0 && isPlazaList()) {
                val holder = activity.recycleView.findViewHolderForAdapterPosition(model.nowPlayPosition + 1)
                if (holder is VideoItemHolder) holder.startComment()
            }
            return true
        }
        return false
    }

}
