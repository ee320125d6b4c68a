/*
 * Builds a full-screen, vertically paged video feed with the Anko DSL and hands its logic to a
 * presenter that is created with this fragment, so the presenter can reach the public views and
 * dialogs. The layout stacks a swipe-to-refresh list, a hidden no-network prompt, a hidden back
 * button, a divider above the bottom bar and a fragment container, in that drawing order. Each
 * dialog is built lazily on first access and sends its button actions back to the presenter.
 * Lifecycle, visibility, event, back, permission and activity-result callbacks are forwarded to
 * the presenter, so it receives its pause and resume signals from several paths.
 */
package com.draralio.ace.main.home.video

import android.content.Intent
import android.graphics.Color
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.PagerSnapHelper
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.draralio.ace.R
import com.draralio.ace.base.BaseFragment
import com.draralio.ace.dialog.CommonDialog
import com.draralio.common.utils.EventMessage
import com.draralio.widget.CycleProgressBar
import com.draralio.widget.LineView

import org.jetbrains.anko.button
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.textColor
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.support.v4.UI
import org.jetbrains.anko.support.v4.swipeRefreshLayout

import android.support.v4.content.ContextCompat

/**
 * Acts as the view layer only: each override either builds views or passes its arguments straight
 * to the presenter.
 */
class VideoFragment: BaseFragment() {

    /**
     * Assigned inside createView, so reading it before the view exists throws
     * UninitializedPropertyAccessException.
     */
    lateinit var recycle: RecyclerView
    /**
     * Stays null until progressDialog is first accessed, because it is assigned only inside that
     * lazy builder.
     */
    var progressView: CycleProgressBar? = null
    lateinit var refresh: SwipeRefreshLayout
    lateinit var noNetView: LinearLayout

    /**
     * Created on first use and bound to this fragment, so the first lifecycle callback that
     * reaches it also builds it.
     */
    internal val presenter : AceVideoPresenter  by lazy {
        AceVideoPresenter(this)
    }

    lateinit var backImage: ImageView
    lateinit var lineView: View

    /**
     * Uses activity!!, so first access while the fragment is detached throws; item taps go to
     * clickShareItem and the more action goes to clickReport.
     */
    val shareDialog: ShareDialog by lazy {
        ShareDialog(activity!! , clickItem = {
            presenter.clickShareItem(it)
        }, clickMore = {
            presenter.clickReport(it)
        })
    }

    val thinkDialog: ThinkDialog by lazy {
        ThinkDialog(activity!!) {
            presenter.clickThink(it)
        }
    }

    /**
     * Grows a view from 1.0 to 1.12 on both axes around its own centre (pivot 0.5 relative to
     * self), which is a 12% enlargement.
     */
    val animator : ScaleAnimation = ScaleAnimation(1.0f, 1.12f, 1.0f,1.12f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)

    /**
     * Any dismissal of this dialog, whether by the user or by code, calls cancelDownload, so
     * closing it also stops the download.
     */
    val progressDialog: CommonDialog by lazy {
        val dialog =  CommonDialog(UI {
            relativeLayout() {
                verticalLayout() {
                    gravity = Gravity.CENTER_HORIZONTAL
                    verticalPadding = dip(14)
                    backgroundResource = R.drawable.background_black_transparent_round9

                    // The bar is kept in a field so code outside this builder can change its
                    // percent after the dialog exists.
                    progressView = ankoView({ CycleProgressBar(it) }, 0) {
                        id = R.id.music_dialog_progress
                        percent = 0
                        textSize = 10f
                        progressColor = ContextCompat.getColor(context, R.color.white)
                        progressWith = context.dip(3)
                    }.lparams(context.dip(40), context.dip(40))
                    textView {
                        text = "正在保存到相册"
                        textSize = 12f
                        textColor = Color.WHITE
                    }.lparams {
                        topMargin = context.dip(10)
                    }
                }.lparams(context.dip(120), wrapContent) {
                    addRule(RelativeLayout.CENTER_IN_PARENT)
                }
            }
        }.view, R.style.AlertDialogTransparent, false  , true)
        dialog.setOnDismissListener { presenter.cancelDownload() }
        dialog
    }

    /**
     * Uses the bottom-sheet style; its single callback goes to clickGoodShare.
     */
    val goodDialog : GoodDialog by lazy{
        GoodDialog(activity!! , R.style.Dialog_Bottom){
            presenter.clickGoodShare()
        }
    }

    /**
     * A 245x185dp card placed 65dp down, with an icon drawn at the top centre.
     */
    val netDialog : CommonDialog by lazy {
        CommonDialog(UI {
            relativeLayout {
                relativeLayout {
                    backgroundResource = R.drawable.background_white_round3
                    textView("当前为非WIFI环境,是否使用流量下载视频") {
                        horizontalPadding = dip(40)
                        gravity = Gravity.CENTER
                        textColorResource = R.color.color_515253
                        textSize = 15f
                    }.lparams {
                        addRule(RelativeLayout.CENTER_IN_PARENT)
                    }
                    ankoView({ LineView(it) }, 0) {
                        backgroundResource = R.color.color_E5E5E5
                    }.lparams(matchParent, dip(1)) {
                        addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                        // 49dp equals the 48dp button row plus this 1dp line, so the divider sits
                        // directly on top of the buttons.
                        bottomMargin = dip(49)
                    }
                    linearLayout {
                        button {
                            text = "取消"
                            textSize = 16f
                            textColorResource = R.color.color_666
                            backgroundDrawable = null

                            // This dialog closes only through the presenter; the button never
                            // dismisses it directly.
                            onClick { presenter.dismissNetDialog() }
                        }.lparams {
                            // Zero width with weight 1 on both buttons splits the row equally
                            // around the 1dp separator.
                            width = 0
                            height = dip(48)
                            weight = 1.0f
                        }
                        ankoView({ LineView(it) }, 0) {
                            backgroundResource = R.color.color_E5E5E5
                        }.lparams(width = dip(1), height = dip(48))
                        button {
                            text = "继续"
                            textSize = 16f
                            textColor = Color.BLACK
                            backgroundDrawable = null

                            // Lets the presenter resume the download after the user accepts the
                            // warning.
                            onClick { presenter.goonDownload() }
                        }.lparams {
                            width = 0
                            height = dip(48)
                            weight = 1.0f
                        }
                    }.lparams(matchParent, wrapContent) {
                        addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                    }
                }.lparams(dip(245), dip(185)){
                    topMargin = dip(65)
                    addRule(RelativeLayout.CENTER_HORIZONTAL)
                }

                // The icon is 106dp tall and the card starts at 65dp, so the icon overlaps the top
                // 41dp of the card.
                imageView {
                    imageResource = R.mipmap.icon_wifi_state
                }.lparams(dip(114), dip(106)){
                    addRule(RelativeLayout.CENTER_HORIZONTAL)
                }
            }
        }.view, R.style.AlertDialogTransparent)
    }

    override fun initData() {
        presenter.initData()
    }

    override fun onResume() {
        super.onResume()
        presenter.onResume()
    }

    override fun onPause() {
        super.onPause()
        presenter.onPause()
    }

    /**
     * presenter.onPause is reached from both onPause and onStop, so a normal stop calls it twice
     * and it has to handle repeated calls.
     */
    override fun onStop() {
        super.onStop()
        presenter.onPause()
    }

    /**
     * Handles show and hide through fragment transactions; when the fragment is not resumed,
     * onResume and onPause already cover the state, so it returns early.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!isResumed) return
        if (!hidden) {
            presenter.onResume()
        } else {
            presenter.onPause()
        }
    }

    /**
     * Pager adapters may call this before the fragment is resumed; the isResumed check keeps the
     * presenter from being toggled then.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isResumed){
            if (isVisibleToUser) presenter.onResume() else presenter.onPause()
        }
    }

    /**
     * Also triggered by tapping the no-network prompt.
     */
    fun refresh(){
        presenter.onRefresh()
    }

    /**
     * Fills the lateinit fields recycle, refresh, noNetView, backImage and lineView while building
     * the tree, so the presenter must not touch them before this runs.
     */
    override fun createView(): View {
        return UI{
            relativeLayout {
                swipeRefreshLayout {
                    id = R.id.video_refresh
                    setOnRefreshListener { presenter.onRefresh() }
                    recycle = recyclerView {
                        layoutParams = RecyclerView.LayoutParams(matchParent, matchParent)
                        id = R.id.video_recycle
                        val manager = LinearLayoutManager(activity)
                        setHasFixedSize(true)
                        manager.isItemPrefetchEnabled = true
                        manager.initialPrefetchItemCount = 3
                        layoutManager = manager
                        // The factory ignores its second argument and gives each holder closures,
                        // so isPure and isLooper are read from the presenter every time, not
                        // copied; player state changes and item clicks also go to the presenter.
                        adapter = VideoRecycleAdapter({ context, _ ->
                            AceVideoHolder(context,{ presenter.isPure() }, {presenter.isLooper()}).also { it.onStateChange = { state-> presenter.onPlayerStateChange(state) } }
                        }){ view, position ->
                            presenter.clickItem(view, position)
                        }
                        // Makes each fling stop on exactly one item, so the list behaves like
                        // full-screen pages.
                        PagerSnapHelper().attachToRecyclerView(this)
                        addOnScrollListener(object : RecyclerView.OnScrollListener() {
                            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                                // Once scrolling settles, report the page that is now fully shown
                                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                                    // After snapping from item 2 to item 3 this returns 3; if no
                                    // item is fully visible it returns RecyclerView.NO_POSITION
                                    // (-1), which is passed on unchanged.
                                    val position = (this@recyclerView.layoutManager as LinearLayoutManager).findLastCompletelyVisibleItemPosition()
                                    presenter.updatePagerPosition(position)
                                }
                            }
                        })
                    }
                    // Captured after the list is added, so this is the SwipeRefreshLayout that
                    // wraps it.
                    refresh = this
                }.lparams(matchParent, matchParent)

                verticalLayout {
                    gravity = Gravity.CENTER_HORIZONTAL
                    onClick {
                        refresh()
                    }
                    imageView {
                        scaleType = ImageView.ScaleType.FIT_CENTER
                        imageResource = R.mipmap.icon_main_no_net
                    }.lparams(dip(200), dip(111))
                    // Hidden at start; the whole column is the tap target for a retry.
                    visibility = View.GONE
                    textView {
                        text = "网络异常，点击重新加载"
                        textSize = 15f
                        alpha = 0.3f
                        textColor = Color.WHITE
                    }.lparams {
                        topMargin = dip(10)
                    }
                    // Exposed so the presenter can show this prompt when loading fails.
                    noNetView = this
                }.lparams{
                    addRule(RelativeLayout.CENTER_IN_PARENT)
                }

                // Hidden at start and positioned 30dp from the top, 8dp from the right; a tap goes
                // through the activity's own back handling.
                backImage = imageView {
                    setPadding(dip(3), dip(3), dip(3), dip(3))
                    visibility = View.GONE
                    onClick {
                        activity?.onBackPressed()
                    }
                    imageResource = R.mipmap.back_right_white
                }.lparams(dip(23), dip(23)) {
                    addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                    rightMargin = dip(8)
                    topMargin = dip(30)
                }

                // One pixel high (not dip), lifted by the bottom bar's height so it lies along
                // that bar's top edge.
                lineView = ankoView({ LineView(it) }, 0) {
                    alpha = 0.5f
                    backgroundResource = R.color.color_A2
                }.lparams(matchParent, 1) {
                    addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                    bottomMargin = resources.getDimension(R.dimen.mainBottomViewHeight).toInt()
                }

                // Declared last, so anything placed in it is drawn above the feed and every other
                // overlay.
                frameLayout {
                    id = R.id.video_fragment_container
                }.lparams(matchParent, matchParent)
            }
        }.view
    }

    override fun message(eventMessage: EventMessage) {
        presenter.event(eventMessage)
    }

    /**
     * The result comes entirely from the presenter.
     */
    override fun onBackPress(): Boolean {
        return presenter.onBackPress()
    }

    /**
     * The presenter sees the result before the base class does.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        presenter.onRequestPermissionsResult(requestCode, permissions, grantResults)
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Here the base class runs first and the presenter runs second, the reverse of the permission
     * callback.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter.onActivityResult(requestCode, resultCode, data)
    }
}
