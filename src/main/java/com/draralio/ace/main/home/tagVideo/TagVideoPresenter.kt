/*
 * Shows a paged video list for one of three sources picked from the launching intent: a tag, a
 * think item whose type is above zero, or a challenge. initData sets the title, requests the first
 * page from TagVideoModel and adds a scroll listener that asks for more near the list end.
 * setVideoList, updateList, hasNoMore, requestNow and netError apply load results to the adapter,
 * refresh spinner and footer. Taps open a profile or the video list screen, and event messages
 * patch like, follow and black flags in the model's list.
 */
package com.draralio.ace.main.home.tagVideo

import android.content.Intent
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.view.View
import com.draralio.ace.Ace
import com.draralio.ace.R
import com.draralio.ace.base.BasePresenter
import com.draralio.ace.main.mine.mineActivity.MineActivity
import com.draralio.ace.umeng.UmengProxy
import com.draralio.ace.utils.ArgumentKey
import com.draralio.ace.utils.ArgumentValue
import com.draralio.ace.videoList.VideoListActivity
import com.draralio.common.entity.ThinkEntity
import com.draralio.common.entity.UserEntity
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.EventType
import com.draralio.common.utils.UMengEventID
import com.draralio.net.entity.ChallengeListEntity
import com.draralio.net.entity.VideoListEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.jetbrains.anko.setTextResource
import org.jetbrains.anko.startActivity

/**
* 类描述: 标签分页逻辑处理
*/

class TagVideoPresenter(private val activity: TagVideoActivity) : BasePresenter(activity) {

    /**
     * Built on first use and given this presenter, so later reads of tagInfo, thinkItem and
     * videoList all go to one shared model.
     */
    private val model by lazy { TagVideoModel(this) }

    fun initData(intent: Intent) {
        // The type check comes before the cast, so a missing extra or one of another type leaves
        // tagInfo unset.
        if (intent.getSerializableExtra(ArgumentKey.TAG.value) is VideoListEntity.TagInfo) {
            val tagInfo = intent.getSerializableExtra(ArgumentKey.TAG.value) as VideoListEntity.TagInfo?
            if (tagInfo != null) {
                model.tagInfo = tagInfo
                activity.titleView.titleText.text = tagInfo.title
            }
        }

        // Title assignments run in order, so a think title wins over a challenge title, which wins
        // over a tag title.
        model.challengeInfo = intent.getSerializableExtra(ArgumentKey.CHALLENGE_INFO.value) as? ChallengeListEntity.Item
        val challengeInfo = model.challengeInfo
        if (challengeInfo != null) {
            activity.titleView.titleText.text = challengeInfo.title
        }

        // Falls back to a default Item, so thinkItem is never null and the type check below needs
        // no null handling.
        model.thinkItem = intent.getSerializableExtra(ArgumentKey.THINK_TYPE.value) as? ThinkEntity.Item ?: ThinkEntity.Item()
        if (model.thinkItem.type > 0) {
            activity.titleView.titleText.text = model.thinkItem.title
        }

        requestVideo()

        // 滑动到接近列表底部时加载更多
        activity.recycle.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Zero deltas come from layout passes, not from the user scrolling, so they do not
                // trigger a load.
                if (dx == 0 && dy == 0) return
                val layoutManager = activity.recycle.layoutManager ?: return
                when (layoutManager) {
                    is GridLayoutManager -> {
                        // The threshold is two rows from the end. With spanCount 2 and 20 items,
                        // nothing loads until the last visible position passes 16.
                        if (layoutManager.findLastVisibleItemPosition() <= layoutManager.itemCount - layoutManager.spanCount * 2)
                            return
                    }
                    is LinearLayoutManager -> {
                        // A linear list loads more once the last visible position is within three
                        // items of the end.
                        if (layoutManager.findLastVisibleItemPosition() <= layoutManager.itemCount - 3)
                            return
                    }
                    is StaggeredGridLayoutManager -> {
                        val lastPositions = IntArray(layoutManager.spanCount)
                        layoutManager.findLastVisibleItemPositions(lastPositions)
                        // Each span reports its own last position, and the largest one decides.
                        // With no spans, maxOrNull gives null and the listener returns.
                        val lastVisibleItemPosition = lastPositions.maxOrNull()
                        if (lastVisibleItemPosition == null || lastVisibleItemPosition <= layoutManager.itemCount - layoutManager.spanCount * 2)
                            return
                    }
                    else -> return
                }
                // Reached only when the last visible item is close to the end.
                requestVideo()
            }
        })
    }

    /**
     * Picks the source in a fixed order: tag first, then a think type above zero, then a challenge
     * with a non-empty ID. If none applies, nothing is requested.
     */
    private fun requestVideo(isRefresh: Boolean = false) {
        if (model.tagInfo != null)
            model.requestTagVideo(isRefresh)
        else if (model.thinkItem.type > 0) {
            model.getThinkVideo(model.thinkItem.type, isRefresh = isRefresh)
        } else {
            val challengeInfo = model.challengeInfo
            // A null challengeInfo makes isNullOrEmpty true, so the negated check skips the
            // request.
            if (!challengeInfo?.challengeID.isNullOrEmpty()) {
                model.getChallengeVideo(isRefresh)
            }
        }

    }

    /**
     * Replaces all adapter data. The swap is posted so it runs on the view's message queue after
     * the current frame's work.
     */
    fun setVideoList() {
        activity.swipeRefreshLayout.isRefreshing = false
        activity.footView?.visibility = View.GONE
        activity.footProgress?.visibility = View.GONE
        activity.recycle.post {
            activity.videoAdapter.setNewData(model.videoList.data.items)
        }
    }

    /**
     * The items are appended and the inserted range is announced in the same posted block. start
     * should equal the old list size and count the collection size, or the adapter's positions
     * drift.
     */
    fun updateList(start: Int, count: Int, collection: Collection<VideoListEntity.Item>) {
        activity.recycle.post {
            model.videoList.data.items.addAll(collection)
            activity.videoAdapter.notifyItemRangeInserted(start, count)
            activity.footView?.visibility = View.GONE
            activity.footProgress?.visibility = View.GONE
        }
    }

    /**
     * Stops the spinner and leaves the footer showing the no-more text with its progress bar
     * hidden.
     */
    fun hasNoMore() {
        activity.swipeRefreshLayout.isRefreshing = false
        activity.footView?.visibility = View.VISIBLE
        activity.footView?.setTextResource(R.string.has_no_more)
        activity.footProgress?.visibility = View.GONE
    }

    /**
     * Shows the loading footer only when items are already listed, so the first page load shows no
     * footer.
     */
    fun requestNow() {
        if (model.videoList.data.items.isNotEmpty()) {
            activity.footView?.visibility = View.VISIBLE
            activity.footProgress?.visibility = View.VISIBLE
            activity.footView?.setTextResource(R.string.loading_more)
        }
    }

    fun clickItem(view: View, position: Int) {
        // Ignores positions past the end of the list, such as a header or footer view or a
        // position left over from old data.
        if (position >= model.videoList.data.items.size) return
        val item = model.videoList.data.items[position]
        when (view.id) {
            R.id.tag_item_avatar,
            R.id.tag_item_nickname -> {
                activity.startActivity<MineActivity>(ArgumentKey.USER_ID.value to item.userID)
            }
            else -> {
                (activity.application as? Ace)?.videoList = model.videoList.copyInstance()
                activity.startActivity<VideoListActivity>(
                        ArgumentKey.VIDEO_ENTITY_TYPE.value to ArgumentValue.VIDEO_TYPE_TAG,
                        ArgumentKey.VIDEO_ENTITY.value to VideoListEntity(),
                        ArgumentKey.VIDEO_SELECT_POSITION.value to position,
                        ArgumentKey.VIDEO_TAG.value to (model.tagInfo ?: VideoListEntity.TagInfo())
                )
            }
        }
    }

    fun message(eventMessage: EventMessage) {
        when (eventMessage.messageType) {
            EventType.LIKE_VIDEO -> {
                // Flags are changed on the main thread, the same thread the adapter reads them on.
                GlobalScope.launch(Dispatchers.Main) {
                    val item = eventMessage.message
                    if (item is VideoListEntity.Item) {
                        model.videoList.data.items
                                .filter { it.videoID == item.videoID }
                                .forEach { it.isLike = item.isLike }
                    }
                }

            }
            EventType.FOLLOW_STATE_CHANGE, EventType.BLACK_STATE_CHANGE -> {
                GlobalScope.launch(Dispatchers.Main) {
                    val item = eventMessage.message
                    if (item is UserEntity) {
                        model.videoList.data.items
                                .filter { it.userID == item.userID }.forEach {
                                    // Items without a user are skipped. Both lookups read it.user,
                                    // so follow and black are set on the same object.
                                    val user = it.user ?: return@forEach
                                    user.isFollow = item.isFollow
                                    val videoUser = it.user ?: return@forEach
                                    videoUser.isBlack = item.isBlack
                                }
                    }
                }
            }
            else -> {
            }
        }
    }

    /**
     * Requests from the chosen source with isRefresh set to true.
     */
    fun onRefresh() {
        requestVideo(true)
    }

    fun getType(): Int {
        return model.thinkItem.type
    }

    /**
     * Each time scrolling stops, a show event is logged: the idea event for think types and the
     * tag event otherwise.
     */
    fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
        when (newState) {
            RecyclerView.SCROLL_STATE_IDLE -> {
                if (model.thinkItem.type > 0) {
                    UmengProxy.onEvent(activity, UMengEventID.IDEA_VIDEO_SHOW.value)
                } else {
                    UmengProxy.onEvent(activity, UMengEventID.TAG_VIDEO_SHOW.value)
                }
            }
        }
    }

    fun netError() {
        activity.swipeRefreshLayout.isRefreshing = false
        // Waits 200 ms on the main thread, then shows the network error text in the footer and
        // hides its progress bar.
        GlobalScope.launch(Dispatchers.Main) {
            delay(200)
            if (coroutineContext.isActive) {
                activity.footView?.visibility = View.VISIBLE
                activity.footView?.setTextResource(R.string.net_error)
                activity.footProgress?.visibility = View.GONE
            }
        }

    }
}
