/*
 * Shows a list of video items in a pull-to-refresh RecyclerView with a header view and a footer,
 * built with the Anko layout DSL. Nearly every event is handed to FollowPresenter: lifecycle,
 * visibility changes, scrolling, clicks and event-bus messages. When the fragment becomes visible
 * again, it compares the signed-in user ID with the one it last saw. That check, with
 * presenter.needRefresh(), picks a light refresh or a full one; the presenter is then resumed and
 * visible holders are told they were reattached. Hiding pauses the presenter and detaches the
 * holders.
 */
package com.draralio.ace.main.follow

import android.content.Context
import android.graphics.Color
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.draralio.ace.R
import com.draralio.ace.base.BaseFragment
import com.draralio.ace.base.BaseViewHolder
import com.draralio.ace.common.CommonViewHolder
import com.draralio.ace.common.HeadFootRecycleAdapter
import com.draralio.ace.dialog.CommonDialog
import com.draralio.ace.main.home.video.ShareDialog
import com.draralio.ace.poi.shop.VideoItemHolder
import com.draralio.common.AppConfig
import com.draralio.common.utils.EventMessage
import com.draralio.widget.LineView
import org.jetbrains.anko.*
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.support.v4.UI
import org.jetbrains.anko.support.v4.swipeRefreshLayout

class FollowFragment: BaseFragment() {

    /**
     * Created with this fragment on first access and shared by every callback below, so all list
     * state and decisions live in the presenter rather than here.
     */
    val presenter: FollowPresenter by lazy {
        FollowPresenter(this)
    }

    /**
     * User ID seen at the last load, first set in initData and updated on each show, so a change
     * of account can be detected by comparison.
     */
    private var lastUserID: String = ""

    override fun initData() {
        presenter.initData()
        // Recorded after the presenter's initial load, so the first later show compares against
        // the user that load was made for.
        lastUserID = AppConfig.userEntity.userID
    }

    override fun onPause() {
        super.onPause()
        presenter.onPause()
    }

    override fun onResume() {
        super.onResume()
        presenter.onResume()
    }

    /**
     * Called for show/hide transactions; when the fragment is not resumed, only the presenter
     * calls run and the holder loops are skipped.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!isHidden) {
            // Example: if user A was recorded and user B is now signed in, the IDs differ and a
            // full refresh runs; with the same user and needRefresh() false, only the user and
            // message data are reloaded.
            if (AppConfig.userEntity.userID == lastUserID && !presenter.needRefresh())  {
                presenter.refreshUserAndMessage()
            } else {
                presenter.refresh()
            }
            // Updated after the refresh is chosen, so the next show compares against the user just
            // loaded.
            lastUserID = AppConfig.userEntity.userID
            presenter.onResume()
            // Walks every adapter position from first to last visible; as? turns any missing
            // holder or one that is not a BaseViewHolder into null, and the safe call skips it.
            if (isResumed) {
                // notify the currently visible holders that they are shown again
                ((recycleView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()..
                        (recycleView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()).map {
                    recycleView.findViewHolderForAdapterPosition(it) as? BaseViewHolder
                }.forEach {
                    it?.onViewAttachedToWindow()
                }
            }
        } else {
            // Pausing the presenter and detaching holders are done together only while resumed,
            // undoing what the show branch did.
            if (isResumed) {
                presenter.onPause()
                // notify the currently visible holders that they are hidden
                ((recycleView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()..
                        (recycleView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()).map {
                    recycleView.findViewHolderForAdapterPosition(it) as? BaseViewHolder
                }.forEach {
                    it?.onViewDetachedFromWindow()
                }
            }
        }
    }

    /**
     * Same decision and holder notifications as onHiddenChanged, for containers that report
     * visibility through the user-visible hint; the holder loops run only behind isResumed.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            if (AppConfig.userEntity.userID == lastUserID && !presenter.needRefresh())  {
                presenter.refreshUserAndMessage()
            } else {
                presenter.refresh()
            }
            lastUserID = AppConfig.userEntity.userID
            presenter.onResume()
            if (isResumed) {
                ((recycleView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()..
                        (recycleView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()).map {
                    recycleView.findViewHolderForAdapterPosition(it) as? BaseViewHolder
                }.forEach {
                    it?.onViewAttachedToWindow()
                }
            }
        } else {
            if (isResumed) {
                presenter.onPause()
                ((recycleView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()..
                        (recycleView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()).map {
                    recycleView.findViewHolderForAdapterPosition(it) as? BaseViewHolder
                }.forEach {
                    it?.onViewDetachedFromWindow()
                }
            }
        }
    }

    /**
     * Assigned in createView; reading any of these earlier throws
     * UninitializedPropertyAccessException, which the isResumed guards above avoid for
     * recycleView.
     */
    lateinit var headView: FollowHeadView
    lateinit var nullText: TextView
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    lateinit var recycleView: RecyclerView
    /**
     * Lives in the footer and starts GONE.
     */
    lateinit var noMoreText: TextView

    override fun createView(): View {
        // activity!! throws if the fragment is not attached when the view is built.
        headView = FollowHeadView(activity!!)
        // Built before the adapter so the adapter's footer factory can wrap this single view.
        val footView = UI {
            relativeLayout {
                val padding = dip(3)
                setPadding(padding, padding, padding, padding)
                noMoreText = textView {
                    textSize = 12f
                    visibility = View.GONE
                    textColor = Color.WHITE
                    alpha = 0.5f
                    setText(R.string.have_no_more_content)
                }.lparams { centerHorizontally() }
            }
        }.view
        // Header clicks reach the presenter with the clicked view and an index.
        headView.clickItem = { view: View, i: Int ->
            presenter.clickHead(view, i)
        }

        // The header factory wraps the one shared headView and the footer factory wraps footView,
        // while each list row gets a new VideoItemHolder whatever its position; row clicks go to
        // presenter.clickItem.
        val followAdapter by lazy {
            HeadFootRecycleAdapter({ _: Context -> CommonViewHolder(headView) }, { context: Context, pos: Int ->
                VideoItemHolder(context)
            }, createFootHolder = { CommonViewHolder(footView) }, clickItem = { view, i ->
                presenter.clickItem(view, i)
            })
        }

        return UI {
            relativeLayout {
                verticalLayout {
                    val padding = dip(30)
                    topPadding = padding
                    // Bottom padding is the mainBottomViewHeight dimension converted to whole
                    // pixels.
                    bottomPadding = resources.getDimension(R.dimen.mainBottomViewHeight).toInt()
                    relativeLayout {
                        nullText = textView {
                            text = "关注列表为空"
                            textSize = 20f
                            textColorResource = R.color.color_73747B
                            visibility = View.GONE
                        }.lparams { centerInParent() }
                        swipeRefreshLayout = swipeRefreshLayout {
                            // Pull-to-refresh always takes the full-refresh path, with no user-ID
                            // check.
                            setOnRefreshListener {
                                presenter.refresh()
                            }
                            recycleView = recyclerView {
                                adapter = followAdapter
                                val manager = LinearLayoutManager(activity)
                                manager.initialPrefetchItemCount = 3
                                layoutManager = manager
                                manager.isItemPrefetchEnabled = true
                                addOnScrollListener(object : RecyclerView.OnScrollListener() {
                                    // Every scroll step passes its vertical delta to the
                                    // presenter.
                                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                                        presenter.onScrolled(dy)
                                    }

                                    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                                        // Once scrolling settles to idle, the presenter is called
                                        // again with no delta.
                                        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                                            presenter.onScrolled()
                                        }
                                    }
                                })
                            }
                        }.lparams { width = matchParent; height = matchParent }
                    }
                }
            }
        }.view
    }

    /**
     * Built on first access. A 245x185dp white card sits 65dp from the top; a 1dp divider 49dp
     * from its bottom separates the 48dp button row. The image is added last, so it is drawn above
     * the card's top edge.
     */
    val dialog: CommonDialog by lazy {
        CommonDialog(UI {
            relativeLayout {
                relativeLayout {
                    backgroundResource = R.drawable.background_white_round3
                    textView {
                        text = "当前为非WIFI环境,是否使用流量观看视频"
                        horizontalPadding = dip(40)
                        gravity = Gravity.CENTER
                        textColorResource = R.color.color_515253
                        textSize = 15f
                    }.lparams { centerInParent() }
                    ankoView({ LineView(it) }, 0) {
                        backgroundResource = R.color.color_E5E5E5
                    }.lparams { width = matchParent; height = dip(1); alignParentBottom(); bottomMargin = dip(49) }
                    linearLayout {
                        button {
                            text = "暂停播放"
                            textSize = 16f
                            textColorResource = R.color.color_666
                            backgroundDrawable = null
                            // This button only closes the dialog.
                            onClick {
                                presenter.dismissNetDialog()
                            }
                        }.lparams { width = 0; height = dip(48); weight = 1f }
                        ankoView({ LineView(it) }, 0) {
                            backgroundResource = R.color.color_E5E5E5
                        }.lparams { width= dip(1); height = dip(48) }
                        button {
                            text = "继续播放"
                            textSize = 16f
                            textColor = Color.BLACK
                            backgroundDrawable = null
                            // Closes the dialog, sets the global AppConfig.canPlay flag and then
                            // starts playback; the flag is set before goToPlay so that call sees
                            // it.
                            onClick {
                                presenter.dismissNetDialog()
                                AppConfig.canPlay = true
                                presenter.goToPlay()
                            }
                        }.lparams { width = 0; height = dip(48); weight = 1f }
                    }.lparams { width = matchParent; height = wrapContent; alignParentBottom() }
                }.lparams { width = dip(245); height = dip(185); topMargin = dip(65); centerHorizontally() }
                imageView(R.mipmap.icon_wifi_state)
                        .lparams { width = dip(114); height = dip(106); centerHorizontally() }
            }
        }.view, R.style.AlertDialogTransparent)
    }

    /**
     * Created on first access and needs an attached activity, since activity!! throws otherwise.
     */
    val shareDialog: ShareDialog by lazy {
        ShareDialog(activity!!)
    }


    /**
     * Event-bus messages are passed to the presenter unchanged.
     */
    override fun message(eventMessage: EventMessage) {
        presenter.message(eventMessage)
    }

}
