/*
 * Drives the follow feed screen, with a header of followed users above a scrolling list of videos.
 * It fills the adapters from the model's video and user lists, asks the model for more pages near
 * the bottom of the list, and redraws rows when the model reports new data. It picks the video
 * whose row covers the screen center as the one to play, and pauses the previous row when that
 * choice changes. Row positions in the list adapter are always the item index plus one, because
 * position 0 is the header. It also answers events from the bus for like, comment, follow and
 * block changes.
 */
package com.draralio.ace.main.follow

import android.net.ConnectivityManager
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.view.View

import com.lib.sharelib.ShareUtil
import com.draralio.ace.Ace
import com.draralio.ace.R
import com.draralio.ace.base.BaseActivity
import com.draralio.ace.base.BasePresenter
import com.draralio.ace.common.HeadFootRecycleAdapter
import com.draralio.ace.main.mine.mineActivity.MineActivity
import com.draralio.ace.poi.shop.VideoItemHolder
import com.draralio.ace.utils.ArgumentKey
import com.draralio.ace.utils.ArgumentValue
import com.draralio.ace.videoList.VideoListActivity
import com.draralio.common.AppConfig
import com.draralio.common.entity.ShareInfoEntity
import com.draralio.common.entity.UserEntity
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.EventType
import com.draralio.common.utils.getNetState
import com.draralio.net.entity.CommentListEntity
import com.draralio.net.entity.VideoListEntity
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
import org.jetbrains.anko.support.v4.startActivity

class FollowPresenter(private val fragment: FollowFragment) : BasePresenter(fragment.activity) {
    /**
     * Created on first use; the model calls back into this presenter, so it is built with this
     * instance.
     */
    private val model by lazy { FollowModel(this) }
    /**
     * Holds the absolute dy of the previous scroll callback; onScrolled compares the next dy with
     * it to decide whether to look for a centered video.
     */
    private var lastDy = 0//上次Y轴的滑动距离
    /**
     * Pending delayed change of nowPlayPosition; onScrolled cancels it before starting a new one,
     * so only the latest centered row wins.
     */
    private var job: Job? = null

    /**
     * Binds the model's lists to the list adapter and header, then installs the load-more
     * listener. The first request runs only for a logged-in user.
     */
    fun initData() {
        (fragment.recycleView.adapter as? HeadFootRecycleAdapter)?.setNewData(model.videoListEntity.data.items)
        fragment.headView.setData(model.userListEntity.data.items)

        fragment.recycleView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // A zero delta is a layout pass, not a user scroll, so it must not trigger a page
                // request.
                if (dx == 0 && dy == 0) return
                fragment.recycleView.layoutManager?.apply {
                    when (this) {
                        is LinearLayoutManager -> {
                            // Returns until the last visible row is one of the final two
                            // positions: with itemCount 20, position 17 returns and position 18
                            // requests the next page.
                            if (findLastVisibleItemPosition() <= itemCount - 1 - 2)
                                return
                        }
                        is GridLayoutManager -> {
                            if (findLastVisibleItemPosition() <= itemCount - spanCount * 2)
                                return
                        }
                        is StaggeredGridLayoutManager -> {
                            // The array receives the last visible position of each span; only the
                            // largest one counts.
                            val lastVisibleItems = IntArray(spanCount)
                            findLastVisibleItemPositions(lastVisibleItems)
                            // With spanCount 2 and itemCount 30, positions up to 26 return and 27
                            // or above request more. A zero span count gives an empty array and
                            // also returns.
                            if ((lastVisibleItems.maxOrNull() ?: return) <= itemCount - spanCount * 2)
                                return
                        }
                        else -> return
                    }
                    // Called with no argument, so the next page is appended rather than replacing
                    // the list.
                    model.requestVideoUpdateList()
                }
            }
        })

        if (!AppConfig.isLogin)
            return

        refresh()
    }

    /**
     * Positions outside the video list are ignored by getOrNull, and ids that match no branch do
     * nothing.
     */
    fun clickItem(view: View, position: Int) {
        model.videoListEntity.data.items.getOrNull(position)?.apply {
            when (view.id) {
                R.id.shop_item_comment_image, R.id.shop_item_comment_text ->
                    EventBus.getDefault().post(EventMessage(EventType.SHOW_COMMENT, this))
                R.id.shop_item_like_image, R.id.shop_item_like_text ->
                    likeVideo(this, position)
                R.id.shop_item_share_image, R.id.shop_item_share_text ->
                    showShare(this)
                R.id.shop_item_user -> {
                    // An empty userID would open a profile with no user, so the click is dropped.
                    if (userID.isNotEmpty()) {
                        fragment.startActivity<MineActivity>(ArgumentKey.USER_ID.value to userID)
                    }
                }
                R.id.shop_item_video -> {
                    (fragment.activity?.application as? Ace)?.videoList = model.videoListEntity.copyInstance()
                    fragment.startActivity<VideoListActivity>(ArgumentKey.VIDEO_ENTITY.value to VideoListEntity(), ArgumentKey.VIDEO_ENTITY_TYPE.value to ArgumentValue.VIDEO_TYPE_FOLLOW, ArgumentKey.VIDEO_SELECT_POSITION.value to position, ArgumentKey.REPORT_PAGE.value to EventPage.FOLLOW_PAGE.value)
                }
            }
        }
    }

    /**
     * Reports the click, opens the user's page with the whole entity, then resets that user's
     * lastTime to 0 and redraws only its header cell.
     */
    fun clickHead(view: View, position: Int) {
        model.userListEntity.data.items.getOrNull(position)?.apply {
            //点击用户
            ReportRest.instance.report(EventURL.EVENT_UGC_ACTION, *arrayOf("action" to ActionID.CLICK_USER.value, "referpage" to EventPage.FOLLOW_PAGE.value, "param2" to userID))
            fragment.startActivity<MineActivity>(ArgumentKey.USER_ENTITY.value to this)

            lastTime = 0
            fragment.headView.notifyItem(position)
        }
    }

    /**
     * A refresh redraws the whole header; a page append inserts size items at start, with no
     * header offset here.
     */
    fun updateUserList(refresh: Boolean, start: Int, size: Int) {
        fragment.headView.userAdapter.apply {
            if (refresh) {
                notifyDataSetChanged()
            } else {
                notifyItemRangeInserted(start, size)
            }
        }
    }

    /**
     * For appends, start is shifted by one to skip the header row: items 10 to 19 become adapter
     * positions 11 to 20.
     */
    fun updateList(refresh: Boolean, start: Int, size: Int) {
        (fragment.recycleView.adapter as? HeadFootRecycleAdapter)?.apply {
            if (refresh) {
                notifyDataSetChanged()
                GlobalScope.launch(Dispatchers.Main) {
                    // The short wait lets the adapter lay out the new rows before the playing
                    // position is set.
                    delay(50)
                    if (!isActive)
                        return@launch
                    // Going through -1 first makes the assignment a change even when the value was
                    // already 0, so the first video is picked again after a refresh.
                    model.nowPlayPosition = -1
                    model.nowPlayPosition = 0
                }
            } else {
                notifyItemRangeInserted(start + 1, size)
            }
        }
    }

    fun lastTimeUpdate(userFollowUpdateTime: Int) {
        fragment.headView.lastTime = userFollowUpdateTime
    }

    /**
     * A failed load returns at once, so the refresh spinner is cleared only on success.
     */
    fun completeRefresh(loadOk: Boolean) {
        if (!loadOk) return
        fragment.swipeRefreshLayout.isRefreshing = !loadOk

        // lastPage == 1 together with a non-empty list shows the end-of-list text.
        if (model.videoListEntity.data.items.isNotEmpty() && model.videoListEntity.data.lastPage == 1)
            fragment.noMoreText.visibility = View.VISIBLE
        else
            fragment.noMoreText.visibility = View.GONE

        // The empty-text view is driven by the user list, not by the video list.
        if (model.userListEntity.data.items.isEmpty()) {
            showNullText(true)
        } else {
            showNullText(false)
        }
    }

    /**
     * Resets the user paging to 0 after asking the model for counts.
     */
    fun refreshUserAndMessage() {
        model.requestCount()
        model.userListEntity.data.lastPage = 0
    }

    /**
     * Resets both lists to page 0 and asks for a full replacement of the video list.
     */
    fun refresh() {
        refreshUserAndMessage()
        model.videoListEntity.data.lastPage = 0
        model.requestVideoUpdateList(true)
    }

    /**
     * When showing, both adapters are redrawn so rows from the old data are not left on screen.
     */
    private fun showNullText(show: Boolean) {
        if (show) {
            fragment.nullText.visibility = View.VISIBLE
            (fragment.recycleView.adapter as? HeadFootRecycleAdapter)?.apply {
                notifyDataSetChanged()
            }
            fragment.headView.userAdapter.notifyDataSetChanged()
        } else
            fragment.nullText.visibility = View.GONE
    }

    fun message(eventMessage: EventMessage) {
        when (eventMessage.messageType) {
            EventType.FOLLOW_STATE_CHANGE, EventType.BLACK_STATE_CHANGE -> {
                if (!fragment.isAdded) return
                val userInfo = eventMessage.message
                // Events this presenter posted itself carry TAG as their sender and are skipped to
                // avoid reacting twice.
                if (userInfo !is UserEntity || eventMessage.messageFrom == TAG) return

                // An unfollow removes the user by equality and reloads the video list from page 0.
                // Any other state reloads the user list and counts.
                if (userInfo.isFollow == 0) {
                    model.userListEntity.data.items.indexOf(userInfo).apply {
                        if (this >= 0) {
                            model.userListEntity.data.items.removeAt(this)
                            model.videoListEntity.data.lastPage = 0
                            fragment.headView.userAdapter.notifyDataSetChanged()
                            model.requestVideoUpdateList(true)
                        }
                    }
                } else {
                    refreshUserAndMessage()
                }
            }
            EventType.LIKE_VIDEO -> {
                val message = eventMessage.message as? VideoListEntity.Item
                val data = model.videoListEntity.data
                message?.apply {
                    // The item is found by equality; an item not in this list is ignored.
                    val index = data.items.indexOf(message)
                    if (index < 0) return
                    data.items[index].isLike = isLike
                    (fragment.recycleView.findViewHolderForAdapterPosition(index + 1) as? VideoItemHolder)?.apply {
                        setCount(countInfo)
                        setLike(isLike)
                    }
                }
            }
            EventType.COMMENT_NUM -> {
                val data = eventMessage.message as? CommentListEntity.Data
                data?.apply {
                    (fragment.recycleView.layoutManager as LinearLayoutManager).apply {
                        val firstVisibleItemPosition = findFirstVisibleItemPosition()
                        val lastVisibleItemPosition = findLastVisibleItemPosition()
                        var needUpdatePosition = 0
                        // the header and footer rows have no video item
                        when {
                            model.videoListEntity.data.items.getOrNull(firstVisibleItemPosition - 1)?.videoID == videoID -> needUpdatePosition = firstVisibleItemPosition
                            model.videoListEntity.data.items.getOrNull(lastVisibleItemPosition - 1)?.videoID == videoID -> needUpdatePosition = lastVisibleItemPosition
                        }
                        // Position 0 is the header, so a value of 0 means no visible row matched
                        // and nothing is updated.
                        if (needUpdatePosition > 0) {
                            model.videoListEntity.data.items[needUpdatePosition - 1].countInfo.numComment = commentNum
                            (fragment.recycleView.findViewHolderForAdapterPosition(needUpdatePosition) as? VideoItemHolder)?.setCount(model.videoListEntity.data.items[needUpdatePosition - 1].countInfo)
                        }
                    }
                }
            }
            EventType.CLICK_COMMENT_HORIZONTAL -> {
                // With nothing playing the event is dropped; otherwise it is reported and reposted
                // as SHOW_COMMENT with the original message as extra.
                val item = model.nowPlayItem ?: return
                ReportRest.instance.report(EventURL.EVENT_UGC_ACTION, *arrayOf("action" to ActionID.CLICK_COMM.value, "referpage" to EventPage.CHALLENGE_VIDEO_PAGE.value, "param1" to item.videoID))
                EventBus.getDefault().post(EventMessage(EventType.SHOW_COMMENT, item, extra = eventMessage.message))
            }
            EventType.COMMENT_HIDE_MAIN -> {
                // The comment view restarts only when this fragment is shown and resumed.
                if (fragment.isHidden || !fragment.isResumed)
                    return
                (fragment.recycleView.findViewHolderForAdapterPosition(model.nowPlayPosition + 1) as? VideoItemHolder)?.startComment()
            }
            else -> {
            }
        }
    }

    /**
     * With no argument dy equals lastDy, the difference is 0, and the centered row is always
     * checked. Otherwise the check runs only for a steady scroll: lastDy 10 and dy -11 give 1 and
     * check, while dy 30 gives 20 and skips.
     */
    fun onScrolled(dy: Int = lastDy) {
        if (Math.abs(Math.abs(dy) - lastDy) < 2) {
            (fragment.recycleView.layoutManager as LinearLayoutManager).apply {
                val screenCenter = AppConfig.screenHeight / 2
                for (position in findFirstVisibleItemPosition()..findLastVisibleItemPosition()) {
                    // Skips the header (position 0) and any row past the end of the video list.
                    if (position <= 0 || position - 1 >= model.videoListEntity.data.items.size)
                        continue // if is headview or null data
                    val view = findViewByPosition(position) ?: continue
                    if (screenCenter in view.top..view.bottom) {//检测view是否屏幕中央
                        job?.cancel()
                        job = GlobalScope.launch(Dispatchers.Main) {
                            // The 100 ms wait drops rows that pass the center only briefly; the
                            // change is applied only if the fragment is still visible.
                            delay(100)
                            if (!isActive || fragment.isHidden || !fragment.userVisibleHint)
                                return@launch
                            model.nowPlayPosition = position - 1
                        }
                        lastDy = Math.abs(dy)
                        return
                    }
                }
                // No video row covers the center, so any pending change is cancelled and playback
                // is cleared with -1.
                job?.cancel()
                model.nowPlayPosition = -1
            }
        }
        lastDy = Math.abs(dy)
    }

    /**
     * Pauses the row of the old index, then asks the model for the new item's video URL; playback
     * starts later through play.
     */
    fun playNowViewHolder(newValue: Int, oldValue: Int) {
        if (oldValue > -1)
            (fragment.recycleView.findViewHolderForAdapterPosition(oldValue + 1) as? VideoItemHolder)?.pause()

        if (newValue >= 0) {
            val item = model.nowPlayItem
            val videoID = item?.videoID
            if (!videoID.isNullOrEmpty()) {
                model.requestVideoURL(videoID)
            }
        }
    }

    fun play(url: String, looping: Boolean, taskID: String?) {
        // A network state of 0 stops playback with a no-network toast.
        if (fragment.activity?.let { getNetState(it) } == 0) {
            showToast("当前无网络，请检查网络")
            return
        }
        // Off Wi-Fi, playback waits for the user to allow it through the dialog unless
        // AppConfig.canPlay is already set.
        if (fragment.activity?.let { getNetState(it) } != ConnectivityManager.TYPE_WIFI && !AppConfig.canPlay) {
            fragment.recycleView.post {
                fragment.dialog.show()
            }
            return
        }
        (fragment.recycleView.findViewHolderForAdapterPosition(model.nowPlayPosition + 1) as? VideoItemHolder)?.play(url, looping, taskID.orEmpty())
    }

    override fun onPause() {
        (fragment.recycleView.findViewHolderForAdapterPosition(model.nowPlayPosition + 1) as? VideoItemHolder)?.pause()
    }

    override fun onResume() {
        val size = model.videoListEntity.data.items.size
        // Resumes only for a valid index while the fragment is visible. If the row cannot
        // continue, the URL is requested again with -1 as old value so nothing is paused.
        if (model.nowPlayPosition in 0 until size && !fragment.isHidden && fragment.isResumed && fragment.userVisibleHint) {
            val viewHolder = fragment.recycleView.findViewHolderForAdapterPosition(model.nowPlayPosition + 1) as? VideoItemHolder
            if (viewHolder?.continuePlay() == false)
                playNowViewHolder(model.nowPlayPosition, -1)
        }
    }

    /**
     * Needs a login; without one the app is asked to show the login screen.
     */
    private fun likeVideo(item: VideoListEntity.Item, position: Int) {
        if (!AppConfig.isLogin) {
            EventBus.getDefault().post(EventMessage(EventType.JUMP_LOGIN))
            return
        }
        // The toggle is applied locally before the model call, so the row updates at once.
        if (item.isLike == 0) {
            item.countInfo.numLike += 1
            item.isLike = 1
        } else {
            item.isLike = 0
            item.countInfo.numLike -= 1
        }
        // Keeps the count from going negative: numLike 0 with isLike 1 would drop to -1 and is set
        // back to 0.
        if (item.countInfo.numLike < 0) {
            item.countInfo.numLike = 0
        }

        (fragment.recycleView.findViewHolderForAdapterPosition(position + 1) as? VideoItemHolder)?.apply {
            setLike(item.isLike)
            setCount(item.countInfo)
        }
        model.likeVideo(item, item.isLike)
    }

    private fun showShare(item: VideoListEntity.Item) {
        // Deleted videos show a toast instead of fetching share data.
        if (item.statusInfo?.isDeleted == true) {
            showToast("视频已删除")
            return
        }
        (fragment.activity as? BaseActivity)?.showLoading("正在获取分享信息")
        model.getShareInfo(item.videoID, item.cover)
    }

    fun dismissNetDialog() {
        fragment.dialog.dismiss()
    }

    /**
     * Called with the model's share result; the loading view opened in showShare is closed here.
     * The cover image comes from the item, not from the share data.
     */
    fun shareTo(data: ShareInfoEntity, cover: String) {
        (fragment.activity as? BaseActivity)?.dismissLoading()
        val shareEntity = ShareUtil.ShareEntity()
        shareEntity.desc = data.desc
        shareEntity.title = data.title
        shareEntity.shareUrl = data.url
        shareEntity.shareImg = cover
        fragment.shareDialog.show()
        fragment.shareDialog.setShareData(shareEntity)
        fragment.shareDialog.hideLink(true)
        fragment.shareDialog.isShare(true)
    }

    /**
     * Plays the stored URL of the current item on a loop without asking the model again; an empty
     * URL does nothing.
     */
    fun goToPlay() {
        val item = model.nowPlayItem ?: return

        if (item.playUrl.isNotEmpty())
            (fragment.recycleView.findViewHolderForAdapterPosition(model.nowPlayPosition + 1) as? VideoItemHolder)?.play(item.playUrl, true, item.taskID)
    }

    /**
     * An empty video list means the screen has never loaded or has nothing to show.
     */
    fun needRefresh(): Boolean {
        return model.videoListEntity.data.items.isEmpty()
    }
}
