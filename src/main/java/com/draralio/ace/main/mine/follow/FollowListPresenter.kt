/*
 * Drives a screen that lists users (followings, fans or a block list). It reads intent extras into
 * a FollowListModel, asks the model to load pages, and hands the model's items to the activity's
 * CommonRecycleAdapter. Taps on a row's follow button follow, unfollow or unblock that user and
 * restyle the button here; other taps open the user's MineActivity. A scroll listener asks for
 * more pages near the end of the list, and message copies follow or block changes from events not
 * tagged with this presenter's TAG. initData sets the model's user, from and path, which initUI
 * and onRestart then read.
 */
package com.draralio.ace.main.mine.follow

import android.graphics.Color
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.view.View
import android.widget.Button
import android.widget.TextView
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
import com.draralio.net.PathNet
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textResource

class FollowListPresenter(private val activity: FollowListActivity) : BasePresenter(activity) {

    /**
     * Created on first use, with this presenter passed to the model.
     */
    private val listModel: FollowListModel by lazy { FollowListModel(this) }

    /**
     * Only the title bar's left image is handled, and it acts as the back key.
     */
    fun clickView(view: View) {
        if (view.id == R.id.title_view_leftImage) {
            activity.onBackPressed()
        }
    }

    fun clickItem(view: View, position: Int) {

        // position must index into items.
        val user = listModel.entity.data.items[position]

        if (view.id == R.id.follow_button) {

            // Guests are sent to login through EventBus, and nothing else changes.
            if (!AppConfig.isLogin) {
                EventBus.getDefault().post(EventMessage(EventType.JUMP_LOGIN))
                return
            }

            // On the signed-in user's own row, the button opens their page instead of following.
            if (AppConfig.userEntity.userID != user.userID) {

                // A blocked user's button unblocks them (second argument 0) and then shows the
                // plain follow style. For example, isBlack 1 leads to blackUser(user, 0) and white
                // "follow" text.
                if (user.isBlack == 1) {
                    this.listModel.blackUser(user, 0)
                    view.backgroundResource = R.drawable.background_coloraccent_round3
                    (view as Button).textResource = R.string.follow
                    (view as TextView).textColor = Color.WHITE
                } else {
                    // Acts as a toggle: a followed user (isFollow 1) is unfollowed with 0, and
                    // anyone else is followed with 1. Both cases send the same USER_FOLLOW
                    // analytics event. The button's look is set here from the old flag, not read
                    // back from the model.
                    if (user.isFollow == 1) {
                        this.listModel.followUser(user, 0)
                        UmengProxy.onEvent(this.activity, UMengEventID.USER_FOLLOW.value)
                        view.backgroundResource = R.drawable.background_coloraccent_round3
                        (view as Button).textResource = R.string.follow
                        (view as TextView).textColor = Color.WHITE

                    } else {
                        this.listModel.followUser(user, 1)
                        UmengProxy.onEvent(this.activity, UMengEventID.USER_FOLLOW.value)
                        view.backgroundResource = R.drawable.background_color434358_round3
                        (view as Button).textResource = R.string.follow_already
                        (view as TextView).textColorResource = R.color.color_BDBDCA
                    }
                }
            } else {
                val user = listModel.entity.data.items[position]
                activity.startActivity<MineActivity>(Pair(ArgumentKey.USER_ID.value, user.userID))
            }
        } else {
            // Any other view in the row opens that user's MineActivity, keyed by their userID.
            val user = listModel.entity.data.items[position]
            activity.startActivity<MineActivity>(Pair(ArgumentKey.USER_ID.value, user.userID))
        }
    }

    fun initData() {
        // user may be null. When the from or path extra is missing or of another type, it falls
        // back to MAIN or FOLLOW.
        this.listModel.user = activity.intent.getSerializableExtra(ArgumentKey.USER_ENTITY.value) as UserEntity?
        this.listModel.from = activity.intent.getSerializableExtra(ArgumentKey.FRAGMENT_MINE_FROM.value) as? ArgumentValue ?: ArgumentValue.MAIN
        this.listModel.path = activity.intent.getSerializableExtra(ArgumentKey.PATH_NET.value) as? PathNet ?: PathNet.FOLLOW

        // The first page is requested only for a user with a non-empty id. Without one, the list
        // shows whatever items the model already holds.
        if (this.listModel.user?.userID?.isNotEmpty() == true) {
            this.listModel.requestList()
        }

        (this.activity.recycleView.adapter as? CommonRecycleAdapter)?.setNewData(listModel.entity.data.items)

        // Once bound, the adapter is kept current by updateList, message and onRestart.
        val recycleView = activity.recycleView
        // Load the next page when the list is scrolled close to its end
        recycleView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Passes with no movement (dx and dy both 0) are ignored, so loading starts only
                // from a real scroll.
                if (dx == 0 && dy == 0) {
                    return
                }
                if (recycleView.layoutManager != null) {
                    when (recycleView.layoutManager) {
                        is LinearLayoutManager -> {
                            // Fires once the last visible position is above itemCount - 3. With 20
                            // items, that means position 18 or 19 is visible. It can fire on every
                            // scroll event while inside that zone.
                            if ((recycleView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition() > (recycleView.layoutManager as LinearLayoutManager).itemCount - 3 && listModel.user?.userID?.isNotEmpty() == true) {
                                listModel.requestList()
                            }
                        }
                        is GridLayoutManager -> {
                            // The threshold is two rows of spans from the end. With 3 spans and 30
                            // items, positions above 24 trigger it.
                            if ((recycleView.layoutManager as GridLayoutManager).findLastVisibleItemPosition() > (recycleView.layoutManager as GridLayoutManager).itemCount - (recycleView.layoutManager as GridLayoutManager).spanCount * 2 && listModel.user?.userID?.isNotEmpty() == true) {
                                listModel.requestList()
                            }
                        }
                        is StaggeredGridLayoutManager -> {
                            // Each span reports its own last visible position, and the largest one
                            // is tested. With 2 spans and 30 items, the threshold is 26.
                            val lastPositions = IntArray((recycleView.layoutManager as StaggeredGridLayoutManager).spanCount)
                            (recycleView.layoutManager as StaggeredGridLayoutManager).findLastVisibleItemPositions(lastPositions)
                            // The result is null only when spanCount is 0, which leaves the array
                            // empty.
                            val last = lastPositions.maxOrNull()
                            if (last != null && last > (recycleView.layoutManager as StaggeredGridLayoutManager).itemCount - (recycleView.layoutManager as StaggeredGridLayoutManager).spanCount * 2 && listModel.user?.userID?.isNotEmpty() == true) {
                                listModel.requestList()
                            }
                        }
                    }
                }
            }
        })

        // Runs after from and path are read, because the titles depend on both.
        initUI()
    }

    private fun initUI() {
        // MAIN shows the "my" titles. Any other source shows the other-user texts and empties the
        // content text.
        if (this.listModel.from == ArgumentValue.MAIN) {
            if (this.listModel.path == PathNet.FOLLOW) {
                this.activity.titleView.titleText.textResource = R.string.my_following
                this.activity.nullText.textResource = R.string.have_no_follow
                this.activity.nullContentText.textResource = R.string.have_no_follow_content
            } else {
                this.activity.titleView.titleText.textResource = R.string.my_fans
                this.activity.nullText.textResource = R.string.have_no_fans
            }
        } else {
            if (this.listModel.path == PathNet.FOLLOW) {
                this.activity.titleView.titleText.textResource = R.string.ta_follow
                this.activity.nullText.textResource = R.string.ta_have_no_follow
                this.activity.nullContentText.text = ""
            } else {
                this.activity.titleView.titleText.textResource = R.string.ta_fans
                this.activity.nullText.textResource = R.string.ta_have_no_fans
                this.activity.nullContentText.text = ""
            }
        }

        // The block list overrides whatever title and empty texts the earlier branches set.
        if (this.listModel.path == PathNet.BLACK_LIST) {
            this.activity.titleView.titleText.textResource = R.string.black_list_setting
            this.activity.nullText.textResource = R.string.has_no_black_List
            this.activity.nullContentText.text = ""
        }
    }

    /**
     * Does nothing until an adapter exists. Without isRefresh, start and itemCount mark a block of
     * newly added items to announce. With isRefresh, the whole items list is rebound.
     */
    fun updateList(isRefresh: Boolean = false, start: Int, itemCount: Int) {

        if (activity.recycleView.adapter == null) {
            return
        }

        if (!isRefresh) {
            (activity.recycleView.adapter as? CommonRecycleAdapter)?.notifyItemRangeInserted(start, itemCount)
        } else {
            (activity.recycleView.adapter as? CommonRecycleAdapter)?.setNewData(listModel.entity.data.items)

        }
    }

    /**
     * Resetting lastPage to 0 points the model back at its first page before requestList is called
     * with true.
     */
    fun refresh() {
        this.listModel.entity.data.lastPage = 0
        this.listModel.requestList(true)
    }

    fun message(eventMessage: EventMessage) {
        when (eventMessage.messageType) {
            EventType.FOLLOW_STATE_CHANGE, EventType.BLACK_STATE_CHANGE -> {
                val message = eventMessage.message
                // Events whose messageFrom equals TAG are skipped. The row is found with indexOf,
                // so a match depends on UserEntity equality.
                if (message is UserEntity && eventMessage.messageFrom != TAG) {
                    val items = listModel.entity.data.items
                    val index = items.indexOf(message)
                    if (index >= 0) {
                        // Only the follow and block flags are copied into the list's entry, and
                        // then just that row is redrawn.
                        listModel.entity.data.items[index].isFollow = message.isFollow
                        listModel.entity.data.items[index].isBlack = message.isBlack
                        (activity.recycleView.adapter as? CommonRecycleAdapter)?.notifyItemChanged(index)
                    }
                }
            }

            else -> {
            }
        }
    }

    fun showNullText(isShow: Boolean) {
        // The pull-to-refresh spinner is stopped in both cases, whether or not the empty text is
        // shown.
        this.activity.refresh.isRefreshing = false
        if (isShow) {
            this.activity.nullTextContainer.visibility = View.VISIBLE
        } else {
            this.activity.nullTextContainer.visibility = View.GONE
        }
    }

    fun onRestart() {
        // Only the block list is pruned. Users whose isBlack is 0, for example unblocked
        // elsewhere, are removed and the list rebound. A null or empty list returns early.
        if (this.listModel.path == PathNet.BLACK_LIST) {
            val items = this.listModel.entity.data.items
            if (items == null || items.isEmpty()) {
                return
            }
            items.removeAll { t -> t.isBlack == 0 }
            (this.activity.recycleView.adapter as? CommonRecycleAdapter)?.setNewData(items)
        }
    }

}
