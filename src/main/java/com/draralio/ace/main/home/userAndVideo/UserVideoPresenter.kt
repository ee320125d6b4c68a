/*
 * Fills a screen showing one user's profile and that user's video list, built around the video
 * passed in the fragment's arguments. initData resets the list and reads the arguments, then asks
 * UserVideoModel for the user, stats and the page of videos around the chosen one; the model's
 * results come back through updateHead, updateStat, updateVideoList and updateVideoListMid.
 * model.nowSelectPosition marks the playing item and changes on clicks, on playback completion and
 * when items are prepended. Playback requests go out as PLAY_NEXT_VIDEO events through sendEvent,
 * and follow or block changes from elsewhere arrive through message.
 */
package com.draralio.ace.main.home.userAndVideo

import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.view.View
import com.draralio.ace.R
import com.draralio.ace.base.BasePresenter
import com.draralio.ace.common.CommonRecycleAdapter
import com.draralio.ace.main.mine.mineActivity.MineActivity
import com.draralio.ace.umeng.UmengProxy
import com.draralio.ace.utils.ArgumentKey
import com.draralio.ace.utils.ArgumentValue
import com.draralio.common.AppConfig
import com.draralio.common.entity.UserEntity
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.EventType
import com.draralio.common.utils.UMengEventID
import com.draralio.net.loadUrlCircle
import com.draralio.net.entity.StatEntity
import com.draralio.net.entity.VideoListEntity
import com.draralio.net.report.ActionID
import com.draralio.net.report.EventPage
import com.draralio.net.report.EventURL
import com.draralio.net.rest.ReportRest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textResource

/**
 * Bound to a single UserVideoFragment and hands its activity, which may be null if the fragment is
 * detached, to BasePresenter.
 */
class UserVideoPresenter(private val fragment: UserVideoFragment) : BasePresenter(fragment.activity) {

    /**
     * Created on first use; it owns the video list, the user, the selected position and the
     * arguments read in initData.
     */
    private val model by lazy { UserVideoModel(this) }

    /**
     * Coroutine started by updateVideoListMid, cancelled before a new one starts, in initData and
     * in onDestroyView, so at most one pending select-and-listen step is kept here.
     */
    private var scrollJob: Job? = null

    /**
     * Reports the back press as handled by returning true even when the fragment has no activity
     * and nothing happens.
     */
    fun onBackPress(): Boolean {
        fragment.activity?.onBackPressed()
        return true
    }

    fun initData() {
        // Falls back to the MAIN name when the argument is missing or is not a String.
        model.fragmentFrom = fragment.arguments?.get(ArgumentKey.USER_VIDEO_FROM.value) as? String ?: ArgumentValue.MAIN.name
        // The reset order matters: old scroll listeners would keep paging for the previous user,
        // and the adapter is given the emptied list before the page counters return to 0.
        scrollJob?.cancel()
        fragment.recycle.clearOnScrollListeners()
        model.videoList.data.items.clear()
        (fragment.recycle.adapter as? CommonRecycleAdapter)?.setNewData(model.videoList.data.items)
        model.videoList.data.lastPage = 0
        model.videoList.data.firstPage = 0
        fragment.arguments?.apply {
            // Stays null when the argument is missing, in which case no request below is made;
            // videoType keeps its current value unless an ArgumentValue is supplied.
            model.videoItem = this.getSerializable(ArgumentKey.VIDEO_ENTITY.value) as? VideoListEntity.Item
            (this.getSerializable(ArgumentKey.VIDEO_ENTITY_TYPE.value) as? ArgumentValue)?.let {
                model.videoType = it
            }

        }
        model.videoItem?.let {
            // Three requests for the same user; their results come back through updateHead,
            // updateStat and updateVideoListMid.
            model.requestUserInfo(it.userID)
            model.getStat(it.userID)
            model.requestVideoListMid(it.userID, it.videoID)
            // The placeholder is set first and replaced only by a non-empty signature, so a null
            // or empty signature shows no_signature.
            fragment.signature.textResource = R.string.no_signature
            it.user?.signature?.run {
                if (this.isNotEmpty()) {
                    fragment.signature.text = this
                }
            }
        }
    }

    fun updateStat(stat: StatEntity) {
        // For example fanNum 12 and videoNum 3 give "12位粉丝" and "3条视频".
        fragment.fansText.text = "${stat.data.fanNum}位粉丝"
        fragment.videoNum.text = "${stat.data.videoNum}条视频"
    }

    fun setFollow(isFollow: Int) {
        if (isFollow == 1) {
            fragment.follow.visibility = View.GONE
        } else {
            fragment.follow.visibility = View.GONE
        }
    }

    fun updateHead(userEntity: UserEntity) {
        fragment.nickname.text = userEntity.nickName.toString()
        // Only the first avatar URL is used; an empty or null list leaves the current image in
        // place.
        userEntity.avatarUrls?.apply {
            if (this.isNotEmpty()) {
                fragment.avatar.loadUrlCircle(this.first(), false, R.mipmap.icon_avatar_defult)
            }
        }
        if (userEntity.isFollow == 0 && AppConfig.userEntity.userID != userEntity.userID) {
            fragment.follow.visibility = View.GONE
        } else {
            fragment.follow.visibility = View.GONE
        }
        // Levels 1 to 4 show the matching badge and 0 hides it; any other level leaves the badge's
        // visibility and image unchanged.
        when (userEntity.awardInfo.labelLevel) {
            0 -> {
                fragment.vipImage.visibility = View.GONE
            }
            1 -> {
                fragment.vipImage.visibility = View.VISIBLE
                fragment.vipImage.imageResource = R.mipmap.icon_vip_1
            }
            2 -> {
                fragment.vipImage.visibility = View.VISIBLE
                fragment.vipImage.imageResource = R.mipmap.icon_vip_2
            }
            3 -> {
                fragment.vipImage.visibility = View.VISIBLE
                fragment.vipImage.imageResource = R.mipmap.icon_vip_3
            }
            4 -> {
                fragment.vipImage.visibility = View.VISIBLE
                fragment.vipImage.imageResource = R.mipmap.icon_vip_4
            }
        }
    }

    /**
     * The model has already put the items into the shared list; this only tells the adapter, and
     * does nothing while the fragment is not resumed.
     */
    fun updateVideoList(start: Int, size: Int) {
        if (fragment.isResumed) {
            (fragment.recycle.adapter as? CommonRecycleAdapter)?.apply {
                this.notifyItemRangeInserted(start, size)
                // Example: selection at 5 and 10 items prepended at start 0 moves the selection to
                // 15.
                if (start == 0) {
                    // items were inserted in front, so the selection moves down
                    model.nowSelectPosition += size
                }
            }
        }
    }

    /**
     * Runs after the page around the chosen video arrives: it marks and scrolls to that video,
     * then after a pause attaches the listener that pages forward and backward. If the videoID is
     * not found nothing is selected, but the listener is still attached.
     */
    fun updateVideoListMid(userID: String) {
        if (fragment.isResumed) {
            (fragment.recycle.adapter as? CommonRecycleAdapter)?.apply {
                scrollJob?.cancel()
                // Runs on the main thread in GlobalScope, which is not tied to the fragment, so
                // the scrollJob cancellations are what stop it.
                scrollJob = GlobalScope.launch(Dispatchers.Main) {
                    val size: Int = model.videoList.data.items.size
                    if (size > 0) {
                        for (position in 0 until size) {
                            if (model.videoList.data.items[position].videoID == model.videoItem?.videoID) {
                                model.nowSelectPosition = position
                                model.videoList.data.items[position].isSelect = true
                                // Giving the adapter the same list again redraws it with the new
                                // isSelect flag; the loop stops at the first matching videoID.
                                this@apply.setNewData(model.videoList.data.items)
                                fragment.recycle.smoothScrollToPosition(position)
                                break
                            }
                        }
                    }
                    // Scroll callbacks in the first second after the smooth scroll starts reach no
                    // listener, since it is added only after this wait.
                    delay(1000L)
                    val loadMorePre = { model.requestVideoListPre(userID) }
                    fragment.recycle.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                            val layoutManager = fragment.recycle.layoutManager
                            if (layoutManager != null) {
                                // GridLayoutManager is a subclass of LinearLayoutManager, so it is
                                // excluded here and handled in its own branch.
                                if (layoutManager is LinearLayoutManager && layoutManager !is GridLayoutManager) {
                                    // Loads the next page near the end, e.g. 20 items and last
                                    // visible 18 gives 18 > 17; both requests fire on every scroll
                                    // callback while their condition holds.
                                    if (layoutManager.findLastVisibleItemPosition() > layoutManager.itemCount - 3)
                                        model.requestVideoList(userID)
                                    if (layoutManager.findFirstVisibleItemPosition() < 3)
                                        loadMorePre()
                                } else if (layoutManager is GridLayoutManager) {
                                    // Threshold is two rows: spanCount 3 with 30 items requests
                                    // more once the last visible position passes 24.
                                    if (layoutManager.findLastVisibleItemPosition() > layoutManager.itemCount - layoutManager.spanCount * 2)
                                        model.requestVideoList(userID)
                                    if (layoutManager.findFirstVisibleItemPosition() < layoutManager.spanCount * 2)
                                        loadMorePre()
                                } else if (layoutManager is StaggeredGridLayoutManager) {
                                    // Staggered grids report one position per span; taking the
                                    // largest first position means earlier items load only once
                                    // every span's first visible item is under two rows.
                                    val lastPositions = IntArray(layoutManager.spanCount)
                                    val firstPositions = IntArray(layoutManager.spanCount)
                                    layoutManager.findLastVisibleItemPositions(lastPositions)
                                    layoutManager.findFirstVisibleItemPositions(firstPositions)
                                    val maxLastPosition = lastPositions.maxOrNull()
                                    val maxFirstPosition = firstPositions.maxOrNull()
                                    if (maxLastPosition != null && maxLastPosition > layoutManager.itemCount - layoutManager.spanCount * 2)
                                        model.requestVideoList(userID)
                                    if (maxFirstPosition != null && maxFirstPosition < layoutManager.spanCount * 2)
                                        loadMorePre()
                                }
                            }
                        }
                    })
                }
            }
        }
    }

    fun clickItem(view: View, position: Int) {
        // Ignores a click on the playing item or past the end; a click on the last item marks the
        // message as looping.
        if (model.nowSelectPosition != position && position <= model.videoList.data.items.size - 1) {
            model.nowSelectPosition = position
            val itemData = model.videoList.data.items[position]
            val message = UserVideoMessage(itemData, model.fragmentFrom, false)
            if (position == model.videoList.data.items.lastIndex) {
                message.isLooping = true
            }
            sendEvent(EventMessage(EventType.PLAY_NEXT_VIDEO, message))
        }
    }

    /**
     * Clears the old item's flag and sets the new one; a bound UserVideoViewHolder is refreshed in
     * place, otherwise notifyItemChanged rebinds the row. Out-of-range values such as -1 are
     * skipped.
     */
    fun notifyPositionSelect(oldValue: Int, newValue: Int) {
        (fragment.recycle.adapter as? CommonRecycleAdapter)?.apply {
            if (oldValue > -1 && oldValue < model.videoList.data.items.size) {
                model.videoList.data.items[oldValue].isSelect = false
                val holder = fragment.recycle.findViewHolderForAdapterPosition(oldValue)
                if (holder is UserVideoViewHolder) {
                    holder.updateSelect()
                } else {
                    this.notifyItemChanged(oldValue)
                }
            }
            if (newValue > -1 && newValue < model.videoList.data.items.size) {
                model.videoList.data.items[newValue].isSelect = true
                val holder = fragment.recycle.findViewHolderForAdapterPosition(newValue)
                if (holder is UserVideoViewHolder) {
                    holder.updateSelect()
                } else {
                    this.notifyItemChanged(newValue)
                }
            }
        }
    }

    fun message(eventMessage: EventMessage) {
        when (eventMessage.messageType) {
            EventType.PLAY_COMPLETE -> {
                // Advances to the next video when there is one, e.g. 10 items at position 3 moves
                // to 4; at position 9 the same item is sent again with the third argument true.
                if (model.nowSelectPosition + 1 < model.videoList.data.items.size) {
                    model.nowSelectPosition++
                    if (fragment.recycle.scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                        fragment.recycle.smoothScrollToPosition(model.nowSelectPosition)
                    }
                    model.apply {
                        val itemData = videoList.data.items[model.nowSelectPosition]
                        val message =
                                UserVideoMessage(itemData, eventMessage.messageFrom, false)
                        sendEvent(EventMessage(EventType.PLAY_NEXT_VIDEO, message))
                    }
                } else if (model.nowSelectPosition in model.videoList.data.items.indices) {
                    model.apply {
                        val itemData = videoList.data.items[model.nowSelectPosition]
                        val message = UserVideoMessage(itemData, eventMessage.messageFrom, true)
                        sendEvent(EventMessage(EventType.PLAY_NEXT_VIDEO, message))
                    }
                }
            }
            // Handled only when the message equals the shown user; any other user is ignored.
            EventType.FOLLOW_STATE_CHANGE, EventType.BLACK_STATE_CHANGE -> {
                //关注状态改变
                val message = eventMessage.message
                if (message is UserEntity && message == model.user) {
                    // When the event came from this presenter the header and stats are not
                    // reloaded, but list items are updated in either case.
                    if (this@UserVideoPresenter.TAG != eventMessage.messageFrom) {
                        this@UserVideoPresenter.model.user?.apply {
                            this.isFollow = message.isFollow
                            this.isBlack = message.isBlack
                            this@UserVideoPresenter.updateHead(this)
                            this@UserVideoPresenter.model.getStat(this.userID)
                        }
                    }
                    // Copies the new follow and block flags into every list item whose user equals
                    // the changed one.
                    GlobalScope.launch(Dispatchers.Main) {
                        model.videoList.data.items.forEach { item ->
                            if (item.user == message) {
                                item.user?.isFollow = message.isFollow
                                item.user?.isBlack = message.isBlack
                            }
                        }
                    }
                }
            }
            else -> {

            }
        }
    }

    /**
     * Always posts USER_VIDEO_HIDE, using an empty Item when no video was passed in.
     */
    fun onDestroyView() {
        scrollJob?.cancel()
        val message = UserVideoMessage(model.videoItem
                ?: VideoListEntity.Item(), model.fragmentFrom, false)
        sendEvent(EventMessage(EventType.USER_VIDEO_HIDE, message))
    }

    fun clickFollow() {
        // Without login only a JUMP_LOGIN event is posted; with no loaded user nothing happens.
        if (AppConfig.isLogin.not()) {
            EventBus.getDefault().post(EventMessage(EventType.JUMP_LOGIN))
            return
        }
        model.user?.apply {
            // Passes 1 to followUser and records the follow with UmengProxy.
            model.followUser(this, 1)
            UmengProxy.onEvent(fragment.activity, UMengEventID.USER_FOLLOW.value)
        }
    }

    fun jumpToMine() {
        // From the main page a click report is sent only when the selection is a valid index, and
        // CHANGE_TO_MINE is sent either way.
        if (model.fragmentFrom == ArgumentValue.MAIN.name) {
            if (model.nowSelectPosition >= 0 && model.nowSelectPosition < model.videoList.data.items.size) {
                //点击头像栏
                ReportRest.instance.report(EventURL.EVENT_UGC_ACTION, "action" to ActionID.CLICK_USER.value,
                        "referpage" to EventPage.HOME_PAGE.value, "param1" to model.videoList.data.items[model.nowSelectPosition].videoID,
                        "param2" to model.videoList.data.items[model.nowSelectPosition].userID, "param3" to "0"
                )
            }
            sendEvent(EventMessage(EventType.CHANGE_TO_MINE))
        } else {
            // When this list was opened as the user's own videos the activity is closed; otherwise
            // MineActivity opens with the loaded user.
            if (model.videoType == ArgumentValue.VIDEO_TYPE_MINE) {
                fragment.activity?.finish()
                return
            }
            model.user?.apply {
                fragment.requireActivity().startActivity<MineActivity>(ArgumentKey.USER_ENTITY.value to this)
            }
        }
    }
}
