/*
 * Drives a shop detail screen: it reads a video item from the launching intent, loads the shop's
 * info, rating link and a paged video list for the item's region, and keeps the activity's header
 * and video list in sync with what the model returns. The model calls back into this presenter
 * (shareTo, updateShopInfo, updateVideoList, setDianping, setLoadingState, play), and the activity
 * forwards clicks, scrolls, lifecycle and event-bus messages to it. The list's adapter positions
 * run one ahead of the model's item indices, so every holder lookup adds 1. Playback is chosen by
 * the model's nowPlayPosition, which onScrolled sets after a short delay and the lifecycle methods
 * read.
 */
package com.draralio.ace.poi.shop

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.view.View
import com.amap.api.services.core.PoiItem
import com.lib.sharelib.ShareUtil
import com.draralio.ace.Ace
import com.draralio.ace.R
import com.draralio.ace.base.BasePresenter
import com.draralio.ace.comment.CommentFragment
import com.draralio.ace.common.WebActivity
import com.draralio.ace.main.mine.mineActivity.MineActivity
import com.draralio.ace.utils.ArgumentKey
import com.draralio.ace.utils.ArgumentValue
import com.draralio.ace.utils.setAceArguments
import com.draralio.ace.videoList.VideoListActivity
import com.draralio.ace.widget.LoadingState
import com.draralio.common.AppConfig
import com.draralio.common.checkAppExist
import com.draralio.common.entity.ShareInfoEntity
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.EventType
import com.draralio.common.utils.checkPermissionWithAlert
import com.draralio.common.utils.getNetState
import com.draralio.common.utils.toDistance
import com.draralio.net.entity.CommentEntity
import com.draralio.net.entity.CommentListEntity
import com.draralio.net.entity.VideoListEntity
import com.draralio.net.loadUrl
import com.draralio.net.report.ActionID
import com.draralio.net.report.EventPage
import com.draralio.net.report.EventURL
import com.draralio.net.rest.ReportRest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivity
import kotlin.math.abs

class ShopPresenter(val activity: ShopActivity) : BasePresenter(activity) {

    /**
     * Created lazily on first use and handed this presenter, so model callbacks can reach the view
     * through it.
     */
    val model by lazy { ShopModel(this) }

    /**
     * A single comment fragment reused for every video; showComment removes it before adding it
     * again with new arguments.
     */
    val comment = CommentFragment()

    fun initData() {
        // The adapter is bound to the model's own item list, so later appends to that list only
        // need a range-inserted notification (see updateVideoList).
        activity.videoAdapter.setNewData(model.videoList.data.items)
        activity.headView.requestFocus()
        val videoItem = activity.intent.getSerializableExtra(ArgumentKey.VIDEO_ITEM.value)
        // Anything other than a VideoListEntity.Item leaves the item null, which later leads to
        // the error toast and finish.
        model.item = if (videoItem is VideoListEntity.Item)
            videoItem
        else null

        // Stays false unless a non-empty regionID is found; it is the only thing that stops the
        // screen from closing at the end.
        var parseFlag = false
        model.item?.regionID?.let {
            if (it.isEmpty()) return@let
            parseFlag = true
            model.item?.run {
                // A negative distance hides the label instead of showing it.
                if (distance < 0) {
                    activity.distance.visibility = View.GONE
                } else {
                    activity.distance.text = "距离 ${distance.toDistance()}"
                }
            }
            model.getShopInfo(activity)

            model.getDianping()

            // The first page of videos is requested here with the region ID; the scroll listener
            // below asks for later pages with the same ID.
            model.requestVideoList(it)
            /*
            recyclerview 添加onscroll 监听器  预加载下一页

             */

            activity.recycle.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // Ignores the zero-offset callbacks, such as those sent after a layout pass,
                    // so only real scrolling can trigger a page request.
                    if (dx == 0 && dy == 0) return
                    val layoutManager = activity.recycle.layoutManager

                    layoutManager?.run {
                        when (layoutManager) {
                            is LinearLayoutManager -> {
                                // For a linear list the next page is requested once the last
                                // visible position passes itemCount - 3; with 20 items, position
                                // 17 returns early but 18 goes on to request.
                                if (layoutManager.findLastVisibleItemPosition() <=
                                    layoutManager.itemCount - 3
                                ) return
                            }
                            is GridLayoutManager -> {
                                // A grid waits until the last visible position is within two rows
                                // of the end, counting a row as spanCount items.
                                if (layoutManager.findLastVisibleItemPosition() <=
                                    layoutManager.itemCount - layoutManager.spanCount * 2
                                ) return
                            }
                            is StaggeredGridLayoutManager -> {
                                // Staggered grids report one last position per span, so the
                                // largest of them is used as the list's end.
                                val lastPositions = IntArray(layoutManager.spanCount)
                                layoutManager.findLastVisibleItemPositions(lastPositions)
                                val index = lastPositions.maxOrNull()
                                if (index == null ||
                                    index <= layoutManager.itemCount -
                                    layoutManager.spanCount * 2
                                ) return
                            }
                            else -> return
                        }
                        model.requestVideoList(it)
                    }
                }
            })
        }

        if (!parseFlag) {
            showToast("信息错误，暂无法显示店铺信息")
            activity.finish()
        }


    }

    //处理recyclerview子View点击
    fun clickItem(view: View, position: Int) {
        // An out-of-range position gives null and the click is ignored.
        model.videoList.data.items.getOrNull(position)?.let { videoItem ->
            when (view.id) {
                R.id.shop_item_video -> {
                    //跳转video list
                    (activity.application as Ace).run {
                        // The full list is copied into the application object for the video list
                        // screen to read; only an empty VideoListEntity goes through the intent,
                        // along with the selected position.
                        videoList = model.videoList.copyInstance()
                    }
                    activity.startActivity<VideoListActivity>(
                        ArgumentKey.VIDEO_ENTITY.value to VideoListEntity(),
                        ArgumentKey.VIDEO_ENTITY_TYPE.value to ArgumentValue.VIDEO_TYPE_SHOP,
                        ArgumentKey.VIDEO_SELECT_POSITION.value to position,
                        ArgumentKey.REPORT_PAGE.value to EventPage.POI_DETAIL_PAGE.value
                    )
                }

                R.id.shop_item_comment_image, R.id.shop_item_comment_text -> {
                    showComment(videoItem.videoID, videoItem.userID)
                }

                R.id.shop_item_like_image, R.id.shop_item_like_text -> {
                    likeVideo(videoItem, position)
                }

                R.id.shop_item_share_image, R.id.shop_item_share_text -> {
                    showShare(videoItem)
                }

                R.id.shop_item_user -> {
                    // Users without an ID do not open a profile screen.
                    if (videoItem.userID.isNotEmpty()) {
                        activity.startActivity<MineActivity>(ArgumentKey.USER_ID.value to videoItem.userID)
                    }
                }
            }
        }
    }

    //显示分享
    private fun showShare(item: VideoListEntity.Item) {
        // Deleted videos are refused before any share info is requested.
        if (item.statusInfo?.isDeleted == true) {
            showToast("视频已删除")
            return
        }
        activity.showLoading("正在获取分享信息")
        // The reply arrives later in shareTo, which closes the loading dialog opened above.
        model.getShareInfo(item.videoID, item.cover)
    }

    //显示获取到的shareInfo
    fun shareTo(data: ShareInfoEntity, cover: String) {
        // Closes the loading dialog that showShare opened before the model was asked for share
        // info.
        activity.dismissLoading()
        val entity = ShareUtil.ShareEntity()
        entity.desc = data.desc
        entity.title = data.title
        entity.shareUrl = data.url
        entity.shareImg = cover
        // The dialog is shown first and then given its data, with the link option hidden.
        activity.shareDialog.run {
            show()
            setShareData(entity)
            hideLink(true)
            isShare(true)
        }
    }

    //显示评论
    private fun showComment(videoID: String, userID: String, extra: Any? = null) {
        // The deleted check below uses the item with the given videoID, falling back to the
        // now-playing item when the list has none.
        val nowPlayItem = model.videoList.data.items.firstOrNull { it.videoID == videoID } ?: model.nowPlayItem
        if (nowPlayItem?.statusInfo?.isDeleted == true) {
            showToast("视频已删除")
            return
        }
        // A fragment instance can be added only once, so a visible comment panel is removed before
        // being added again with the new video's arguments.
        if (comment.isAdded) {
            activity.supportFragmentManager.beginTransaction().run {
                remove(comment)
                commitAllowingStateLoss()
            }
        }

        activity.supportFragmentManager.beginTransaction().run {
            // Only a CommentEntity passed in as extra is added to the arguments as the comment
            // item; any other extra is dropped.
            if (extra is CommentEntity)
                comment.setAceArguments(
                    ArgumentKey.VIDEO_ID.value to videoID,
                    ArgumentKey.USER_ID.value to userID,
                    ArgumentKey.REPORT_PAGE.value to EventPage.POI_DETAIL_PAGE.value,
                    ArgumentKey.COMMENT_ITEM.value to extra
                )
            else
                comment.setAceArguments(
                    ArgumentKey.VIDEO_ID.value to videoID,
                    ArgumentKey.USER_ID.value to userID,
                    ArgumentKey.REPORT_PAGE.value to EventPage.POI_DETAIL_PAGE.value
                )

            // Putting it on the back stack lets onBackPressed close the panel by popping it.
            add(R.id.container, comment, comment.fragmentTag)
            addToBackStack(comment.fragmentTag)
            // commitAllowingStateLoss lets the transaction run even after the activity state has
            // been saved, at the cost of that change not being restored.
            commitAllowingStateLoss()
        }
    }

    //点赞
    private fun likeVideo(item: VideoListEntity.Item, position: Int) {
        // Without a login, a JUMP_LOGIN event is posted and nothing changes.
        if (!AppConfig.isLogin) {
            EventBus.getDefault().post(EventMessage(EventType.JUMP_LOGIN))
            return
        }
        //直接刷新 然后向服务器请求
        if (item.isLike == 0) {
            // The UI is updated at once and the server is told afterwards, so a toggle flips
            // isLike and moves the count by one in the matching direction.
            item.countInfo.run {
                numLike += 1
            }
            item.isLike = 1
        } else {
            item.isLike = 0
            item.countInfo.run {
                numLike -= 1
            }
        }
        // Keeps the count from going negative when an unlike arrives on an item whose count is
        // already 0.
        if (item.countInfo.numLike < 0) item.countInfo.numLike = 0
        (activity.recycle.findViewHolderForAdapterPosition(position + 1) as? VideoItemHolder)?.run {
            setLike(item.isLike)
            setCount(item.countInfo)
        }
        // Sends the new isLike state, not the old one, to the server.
        model.likeVideo(item, item.isLike)
    }


    //设置新的loading status
    fun setLoadingState(loadingState: LoadingState) {
        activity.loadView.state = loadingState
    }

    //更新下一页数据
    fun updateVideoList(start: Int, size: Int) {
        // Shifts by one to turn the model's item index into an adapter position; items added at
        // index 10 are inserted from adapter position 11.
        activity.videoAdapter.notifyItemRangeInserted(start + 1, size)
    }

    /*
    暂停
     */
    override fun onPause() {
        (activity.recycle.findViewHolderForAdapterPosition(model.nowPlayPosition + 1) as? VideoItemHolder)?.pause()
    }

    /*
     继续播放
      */
    override fun onResume() {
        val size = model.videoList.data.items.size

        // An out-of-range position, including -1 when no item is centred, does nothing.
        if (model.nowPlayPosition < 0 || model.nowPlayPosition >= size) {

        } else {
            (activity.recycle.findViewHolderForAdapterPosition(model.nowPlayPosition + 1) as? VideoItemHolder)?.run {
                // If the holder cannot resume, the URL is requested again; -1 as the old value
                // skips the pause step.
                if (!continuePlay())
                    playNowViewHolder(model.nowPlayPosition, -1)
            }
        }
    }

    /*
      播放nowPlayItem
       */
    fun playNowViewHolder(newValue: Int, oldValue: Int) {
        // Pauses the old holder first so two videos do not play together.
        if (oldValue > -1)
            (activity.recycle.findViewHolderForAdapterPosition(oldValue + 1) as? VideoItemHolder)?.pause()

        // A negative new position stops before any URL is requested.
        if (newValue < 0) return
        model.nowPlayItem?.videoID?.let {
            if (it.isNotEmpty())
                // The URL comes back from the model later and is played through play().
                model.requestVideoURL(it)
        }
    }

    /*
    播放
     */
    fun play(url: String, looping: Boolean, taskID: String?) {
        //网络检测
        if (getNetState(activity) == 0) {
            // A network state of 0 blocks playback with a toast.
            showToast("当前无网络，请检查网络")
            return
        } else if (getNetState(activity) != 1 && !AppConfig.canPlay) {
            // Any state other than 0 or 1 needs AppConfig.canPlay; without it a dialog is shown
            // and playback waits.
            activity.dialog.show()
            return
        }
        (activity.recycle.findViewHolderForAdapterPosition(model.nowPlayPosition + 1) as? VideoItemHolder)?.play(url, looping, taskID)
    }

    /*
    dismis net dialog
     */
    fun dismissNetDialog() {
        activity.dialog.dismiss()
    }

    /**
     * Plays the stored URL of the current item with looping on, without checking the network
     * first.
     */
    fun goToPlay() {
        model.nowPlayItem?.run {
            if (playUrl.isNotEmpty()) {
                (activity.recycle.findViewHolderForAdapterPosition(model.nowPlayPosition + 1) as? VideoItemHolder)?.play(playUrl, true, taskID)
            }
        }
    }

    /*
    滑动张开
     */
    private var lastDy = 0
    /**
     * The pending delayed update of nowPlayPosition; each new one cancels the last, and onDestroy
     * cancels it too.
     */
    private var job: Job? = null
    /**
     * With no argument it reuses the last scroll step, so it can be called just to recompute the
     * header and the playing item.
     */
    fun onScrolled(dy: Int = lastDy) {
        //head top 计算

        val headTop = activity.headView.top + activity.dip(260) - activity.shopNameTop.bottom
        // Top bar title opacity follows how far the header has scrolled; if dip(260) is 780px and
        // the title's bottom is 180, the range is 600, so a header top of -300 gives headTop 300,
        // a ratio of 0.5 and alpha 0.5, and a top of -600 or less gives full opacity.
        if (headTop <= 0) {
            activity.shopNameTop.alpha = 1f
        } else {
            var alpha = headTop.toFloat() / (activity.dip(260) - activity.shopNameTop.bottom)
            if (alpha > 1) alpha = 1f
            activity.shopNameTop.alpha = 1 - alpha
        }

        // The playing item is only chosen again when the scroll step has changed by under 2px
        // since the last call, meaning the scroll is steady or settling; a jump from 10 to 11
        // passes, one from 10 to 30 does not.
        if (abs(abs(dy) - lastDy) < 2) {
            //播放item 计算中心点
            val layoutManager = activity.recycle.layoutManager as LinearLayoutManager
            val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
            val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
            for (position in firstVisibleItemPosition..lastVisibleItemPosition) {
                val index = position - 1
                // Position 0 is skipped, and positions past the list, so only video items count.
                if (position > 0 && index < model.videoList.data.items.size) {
                    val view = layoutManager.findViewByPosition(position) ?: continue
                    val centerY = AppConfig.screenHeight / 2
                    // The item whose view spans the vertical centre of the screen becomes the one
                    // to play.
                    if (centerY in view.top..view.bottom) {
                        job?.cancel()
                        // The 100ms delay on the main thread means quick passes over an item do
                        // not start it; a newer call cancels the pending one.
                        job = GlobalScope.launch(Dispatchers.Main) {
                            delay(100)
                            if (isActive)
                                model.nowPlayPosition = position - 1
                        }
                        lastDy = abs(dy)
                        return
                    }
                }
            }
            // When no visible item covers the centre, any pending change is cancelled and playback
            // is cleared to -1.
            job?.cancel()
            model.nowPlayPosition = -1
        }
        // Stored as an absolute value, so scroll direction does not affect the steadiness test
        // above.
        lastDy = abs(dy)
    }

    fun updateShopInfo(item: PoiItem) {
        //更新信息
        activity.shopNameTop.text = item.title
        activity.shopName.text = item.title
        activity.address.text = item.snippet
        // Only the first photo is loaded, and only when the list is non-null and not empty.
        item.photos?.let {
            if (it.isNotEmpty())
                activity.shopImage.loadUrl(it.first().url)
        }
        item.poiExtension.getmRating()?.toDoubleOrNull()?.let {
            // The rating is doubled for both the stars and the score text; a rating string of
            // "4.5" gives percent 9.0 and "9.0分".
            activity.shopStarView.percent = it.toFloat() * 2
            activity.shopScore.text = "${it * 2}分"
        }
        // The hours row is hidden unless non-empty opening hours are present.
        var timeFlag = false
        item.poiExtension.opentime?.let {
            if (it.isNotEmpty()) {
                timeFlag = true
                activity.shopTime.text = "营业时间：$it"
                activity.shopTimeContainer.visibility = View.VISIBLE
            }
        }
        if (!timeFlag) {
            activity.shopTimeContainer.visibility = View.GONE
        }

        // A null or empty rating hides the stars and score; a non-empty one that fails to parse as
        // a number keeps them visible but leaves their values unchanged.
        item.poiExtension.getmRating().let {
            if (it.isNullOrEmpty()) {
                activity.shopStarView.visibility = View.GONE
                activity.shopScore.visibility = View.GONE
            }
        }
    }

    fun callPhone() {
        // An empty or missing phone field falls through to the "no contact" toast.
        model.poiItem?.tel?.takeIf { it.isNotEmpty() }?.run {

            // The field may hold several numbers separated by ";", and only the first is dialled;
            // "A;B" dials A.
            val numbers = split(";")
            // ACTION_CALL dials straight away, so the CALL_PHONE permission is checked before the
            // intent is built.
            activity.checkPermissionWithAlert(
                "没有拨打电话的权限，请授权",
                success = {
                    val intent = Intent(Intent.ACTION_CALL)
                    val url = "tel:" + numbers.first()
                    intent.data = Uri.parse(url)
                    activity.startActivity(intent)
                },
                permission = Manifest.permission.CALL_PHONE
            )
        } ?: showToast("暂无联系方式")

    }

    fun jumpToGaoDe() {
        model.poiItem?.run {
            val context = activity
            val pointName = title
            val latitude = latLonPoint.latitude
            val longitude = latLonPoint.longitude
            // When the map app is not installed, the web marker page opens inside WebActivity;
            // otherwise its own URI scheme is used.
            if (!context.checkAppExist("com.autonavi.minimap")) {
                //h5
                context.startActivity<WebActivity>(
                    ArgumentKey.URL.value to "https://uri.amap.com/marker?position=($longitude),($latitude)&name=$pointName",
                    ArgumentKey.TITLE.value to "高德"
                )
            } else {
                val uri = Uri.parse("androidamap://viewMap?sourceApplication=高手&poiname=$pointName&lat=${latitude}&lon=${longitude}&dev=0")  //"&"转义字符可用 "%26"
                val intent = Intent(Intent.ACTION_VIEW, uri)
                // NEW_TASK starts the map app in its own task.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(intent)

            }
        }
    }


    fun goToDaZhong() {
        // Nothing happens until the model has a non-empty rating-site ID, which setDianping
        // signals by showing its button.
        if (model.dianPingID.isNotEmpty()) {
            val context = activity
            val dianPingID = model.dianPingID
            try {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("dianping://shopinfo?id=" + dianPingID)))
            } catch (e: Exception) {
                context.startActivity<WebActivity>(
                    ArgumentKey.URL.value to "https://m.dianping.com/shop/$dianPingID",
                    ArgumentKey.TITLE.value to "大众点评"
                )
            }
        }
    }

    fun setDianping() {
        activity.dianPing.visibility = View.VISIBLE
    }


    fun onBackPressed(): Boolean {
        // Any back-stack entry here is taken to be the comment panel added in showComment; it is
        // popped at once and the current video holder's startComment is called.
        if (activity.supportFragmentManager.backStackEntryCount > 0) {
            activity.supportFragmentManager.popBackStackImmediate()
            if (model.nowPlayPosition >= 0) {
                (activity.recycle.findViewHolderForAdapterPosition(model.nowPlayPosition + 1) as? VideoItemHolder)?.startComment()
            }
            return true
        }
        // False tells the activity to do its normal back handling.
        return false
    }

    fun message(eventMessage: EventMessage) {
        when (eventMessage.messageType) {

            EventType.COMMENT_NUM -> {
                val message = eventMessage.message
                if (message is CommentListEntity.Data) {
                    val layoutManager = activity.recycle.layoutManager as LinearLayoutManager
                    val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
                    val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
                    // Only the first and last visible items are checked for the commented video; a
                    // match elsewhere leaves selectP at 0 and nothing is updated.
                    var selectP = 0
                    if (model.videoList.data.items.getOrNull(firstVisibleItemPosition - 1)?.videoID == message.videoID) {
                        selectP = firstVisibleItemPosition
                    } else if (model.videoList.data.items.getOrNull(lastVisibleItemPosition - 1)?.videoID == message.videoID) {
                        selectP = lastVisibleItemPosition
                    }

                    // selectP is an adapter position, so the item index is selectP - 1, and
                    // position 0 is never updated.
                    if (selectP > 0) {

                        model.videoList.data.items[selectP - 1].run {
                            countInfo.numComment = message.commentNum
                        }
                        val viewHolder = activity.recycle.findViewHolderForAdapterPosition(selectP) as? VideoItemHolder
                        if (viewHolder == null) return
                        viewHolder.setCount(model.videoList.data.items[selectP - 1].countInfo)
                    }
                }
            }

            EventType.LIKE_VIDEO -> {
                val message = eventMessage.message
                if (message is VideoListEntity.Item) { // like
                    // indexOf uses the item's equals, so the list entry matching the posted item
                    // gets its like state copied.
                    val index = model.videoList.data.items.indexOf(message)
                    if (index >= 0) {
                        model.videoList.data.items[index].let {
                            it.isLike = message.isLike
                            val holder = activity.recycle.findViewHolderForAdapterPosition(index + 1) as? VideoItemHolder
                            if (holder == null) return
                            // The count shown comes from the list's own item, which may differ
                            // from the posted one.
                            holder.setCount(model.videoList.data.items[index].countInfo)
                            holder.setLike(message.isLike)
                        }
                    }
                }
            }

            EventType.CLICK_COMMENT_HORIZONTAL -> {

                // With no current item the event is ignored and nothing is reported.
                model.nowPlayItem?.let {
                    ReportRest.instance.report(
                        EventURL.EVENT_UGC_ACTION,
                        "action" to ActionID.CLICK_COMM.value,
                        "referpage" to EventPage.POI_DETAIL_PAGE.value,
                        "param1" to it.videoID
                    )
                    // The event's message is passed on as extra, so a CommentEntity in it is added
                    // to the panel's arguments.
                    showComment(it.videoID, it.userID, eventMessage.message)
                }
            }
            else -> {}
        }
    }

    fun onDestroy() {
        // Cancels the delayed position update so it cannot run after the screen is gone.
        job?.cancel()
        job = null
    }


}
