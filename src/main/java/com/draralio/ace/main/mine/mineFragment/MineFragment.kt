/*
 * Builds the personal ("mine") page as a full-screen three-column grid list, with a custom title
 * bar and a back button drawn on top of it. Data loading, header and tab clicks, permission
 * results and event messages all go to one MinePresenter. When the page is shown or hidden, either
 * through the user-visible hint or the hidden flag, the fragment asks the presenter to refresh. It
 * also calls attach or detach on every visible BaseViewHolder by hand. Dialogs are built lazily
 * the first time they are used.
 */
package com.draralio.ace.main.mine.mineFragment

import android.content.Context
import android.content.Intent
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.draralio.ace.R
import com.draralio.ace.base.BaseFragment
import com.draralio.ace.base.BaseViewHolder
import com.draralio.ace.common.HeadFootRecycleAdapter
import com.draralio.ace.common.SpaceItemDecoration
import com.draralio.ace.dialog.CommonDialog
import com.draralio.ace.dialog.FullScreenDialog
import com.draralio.ace.main.mine.MineHeadView
import com.draralio.ace.main.mine.MinePresenter
import com.draralio.ace.main.mine.SharePageDialog
import com.draralio.ace.widget.TitleView
import com.draralio.common.utils.EventMessage
import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.support.v4.UI
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.verticalLayout

//我的页面入口
class MineFragment : BaseFragment() {


    /**
     * Created on first access with this fragment; the same instance serves every callback and the
     * share dialog below.
     */
    val presenter: MinePresenter by lazy { MinePresenter(this) }



    /**
     * Assigned inside createView; reading it earlier throws, which is why the visibility callbacks
     * touch it only when isResumed is true.
     */
    lateinit var recycleView: RecyclerView

    /**
     * Built before the layout, with a callback that forwards header clicks to the presenter.
     */
    lateinit var headView: MineHeadView

    //列表item间距
    lateinit var itemDecoration: SpaceItemDecoration

    /**
     * Starts fully transparent and with its left image hidden, so only the separate back button
     * shows at first.
     */
    lateinit var titleView: TitleView

    lateinit var leftBack: ImageView //左标题

    lateinit var titleContainer: LinearLayout


    lateinit var imageShare: ImageView

    lateinit var avatar: ImageView  //头像

    /**
     * Holds the last value passed to setUserVisibleHint; it is false until that is first called.
     */
    var isVisibleToUser:Boolean = false

    override fun initData() {
        presenter.initData()
    }


    override fun createView(): View? {
        // activity!! throws if the fragment is not attached. The tab listener below is set on this
        // same header, so tab changes also reach the presenter.
        headView = MineHeadView(activity!!){
            presenter.clickHeadView(it)
        }
        //添加tab切换监听
        headView.tabLayout.onTabSelectAfter = { presenter.onTabSelect(it) }


        // In a RelativeLayout, children added later draw above earlier ones, so the title and back
        // button overlay the full-size list.
        return UI{
            relativeLayout {
                //中间列表
                recycleView = recyclerView {
                    // Converts 2 dp to pixels for the screen density; at density 3.0 this gives 6
                    // px of item spacing.
                    val itemOffset = dip(2)
                    itemDecoration = SpaceItemDecoration(itemOffset)

                    // The adapter combines the header factory, the item factory, the view-type
                    // selector and the item click handler.
                    val mineAdapter = HeadFootRecycleAdapter(
                            MineHeaderFactory(this@MineFragment),
                            MineAdapterFactory,
                            MineSelectTypeFunction,
                            clickItem = MineClickHandler(this@MineFragment))

                    // Three columns. Per-item width comes from MineSpanSizeLookup, which receives
                    // this same manager.
                    val manager = GridLayoutManager(activity, 3)
                    manager.spanSizeLookup = MineSpanSizeLookup(manager, this@MineFragment)
                    adapter = mineAdapter
                    layoutManager = manager
                    addItemDecoration(itemDecoration)
                    //添加滑动监听
                    addOnScrollListener(MineScrollListener(this@MineFragment))

                }.lparams(matchParent, matchParent)

                //自定义的标题
                titleContainer = verticalLayout {
                    //拦截标题区域的点击
                    onClick { }

                    // Theme id 0 means no extra theme; TitleView is created with the plain layout
                    // context.
                    titleView = ankoView({ TitleView(it) }, 0) {
                        topPadding = dip(resources.getDimension(R.dimen.titleViewTopMargin))
                        alpha = 0f
                        backgroundColorResource = R.color.black_Theme
                        imageLeft.visibility = View.GONE
                    }
                }

                // A 23 dp square back button with 3 dp padding, placed 35 dp from the top and 12
                // dp from the left over the list.
                leftBack = imageView {
                    setPadding(dip(3), dip(3), dip(3), dip(3))

                    //点击返回
                    onClick(MineBackClickHandler(this@MineFragment))
                    setImageResource(R.mipmap.back_left_white)
                }.lparams(width = dip(23), height = dip(23)) {
                    topMargin = dip(35)
                    leftMargin = dip(12)
                }

            }
        }.view
    }



    /**
     * Becoming visible starts four presenter requests; becoming invisible only detaches rows.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        this.isVisibleToUser = isVisibleToUser

        if (isVisibleToUser){
            presenter.requestMyVideoList()
            presenter.requestLikeVideoList()
            presenter.requestBadge()
            presenter.refreshState()

            // Attach is re-sent only to on-screen rows. If the list is empty, both find calls
            // return RecyclerView.NO_POSITION (-1). The range is then -1..-1, the lookup gives
            // null, and the filter drops it.
            if (isResumed){
                val lastVisibleItemPosition = (recycleView.layoutManager as GridLayoutManager).findLastVisibleItemPosition()
                val firstVisibleItemPosition = (recycleView.layoutManager as GridLayoutManager).findFirstVisibleItemPosition()

                (firstVisibleItemPosition..lastVisibleItemPosition).map { recycleView.findViewHolderForAdapterPosition(it) }
                        .filter { it is BaseViewHolder }
                        .forEach { (it as BaseViewHolder).onViewAttachedToWindow() }
            }

        }else{
            // Mirrors the visible branch, so holders on screen can stop work while the page is not
            // shown.
            if (isResumed){
                val lastVisibleItemPosition = (recycleView.layoutManager as GridLayoutManager).findLastVisibleItemPosition()
                val firstVisibleItemPosition = (recycleView.layoutManager as GridLayoutManager).findFirstVisibleItemPosition()

                (firstVisibleItemPosition..lastVisibleItemPosition).map { recycleView.findViewHolderForAdapterPosition(it) }
                        .filter { it is BaseViewHolder }
                        .forEach { (it as BaseViewHolder).onViewDetachedFromWindow() }
            }
        }
    }

    /**
     * Event bus messages are handled wholly by the presenter.
     */
    override fun message(eventMessage: EventMessage) {
        presenter.message(eventMessage)

    }

    /**
     * This fires when a fragment transaction shows or hides the fragment. Showing calls
     * refreshData instead of the four separate requests used by setUserVisibleHint.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden){
            presenter.refreshData()

            if (isResumed){
                val lastVisibleItemPosition = (recycleView.layoutManager as GridLayoutManager).findLastVisibleItemPosition()
                val firstVisibleItemPosition = (recycleView.layoutManager as GridLayoutManager).findFirstVisibleItemPosition()

                (firstVisibleItemPosition..lastVisibleItemPosition).map { recycleView.findViewHolderForAdapterPosition(it) }
                        .filter { it is BaseViewHolder }
                        .forEach { (it as BaseViewHolder).onViewAttachedToWindow() }
            }

        }else{
            if (isResumed){
              val lastVisibleItemPosition = (recycleView.layoutManager as GridLayoutManager).findLastVisibleItemPosition()
              val firstVisibleItemPosition = (recycleView.layoutManager as GridLayoutManager).findFirstVisibleItemPosition()

              (firstVisibleItemPosition..lastVisibleItemPosition).map { recycleView.findViewHolderForAdapterPosition(it) }
                      .filter { it is BaseViewHolder }
                      .forEach { (it as BaseViewHolder).onViewDetachedFromWindow() }
            }
        }
    }

    /**
     * The presenter sees the permission result before the base class does.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        presenter.onRequestPermissionsResult(requestCode, permissions, grantResults)
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Here the base class runs first and the presenter after, the reverse of the permission
     * callback.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter.onActivityResult(requestCode, resultCode, data)
    }

    /*****************************************************/

    val settingDialog: CommonDialog by lazy { CommonDialog(UI { SettingDialogUi(this@MineFragment).init(this) }.view) }

    /**
     * The content is built only on first access; later accesses reuse the same dialog.
     */
    val moreDialog: CommonDialog by lazy { CommonDialog(UI(MoreDialogContent(this)).view) }

    /**
     * Gets the presenter so its actions are handled there; activity!! means the first access must
     * happen while the fragment is attached.
     */
    val shareDialog: SharePageDialog by lazy { SharePageDialog(activity!!, R.style.Dialog_Bottom, presenter) }

    /**
     * 大图页面弹窗
     */
    val imageDialog: FullScreenDialog by lazy { FullScreenDialog(activity!!, createContent = ImageDialogLayout(this)) }

    /**
     * 完善用户信息的弹窗
     */
    val avatarDialog: FullScreenDialog by lazy { FullScreenDialog(activity!!, theme = R.style.FullScreenTheme, createContent = AvatarDialogLayout(this)) }

}
