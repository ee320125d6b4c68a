/*
 * Screen that lists followed users. It builds a title bar, an empty-state message and a
 * pull-to-refresh list with Anko, and hands data loading, restarts, clicks, refreshes and messages
 * to FollowListPresenter. The views are kept in public lateinit fields that are only assigned
 * inside createView, so reading them before that throws.
 */
package com.draralio.ace.main.mine.follow

import android.graphics.Color
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.draralio.ace.R
import com.draralio.ace.base.BaseActivity
import com.draralio.ace.common.CommonRecycleAdapter
import com.draralio.ace.common.SpaceItemDecoration
import com.draralio.ace.widget.TitleView
import com.draralio.common.utils.EventMessage
import org.jetbrains.anko.centerInParent
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.support.v4.onRefresh
import org.jetbrains.anko.support.v4.swipeRefreshLayout

class FollowListActivity : BaseActivity() {
    /**
     * Lazy, so one presenter is created on first use and shared by the adapter callbacks and every
     * lifecycle hook below.
     */
    private val presenter: FollowListPresenter by lazy { FollowListPresenter(this) }

    /**
     * Every row gets the same FollowListViewHolder, and the view-type argument is ignored. A row
     * click sends the clicked view and its adapter position to the presenter.
     */
    private val followAdapter: CommonRecycleAdapter by lazy {
        CommonRecycleAdapter(
                //创建视图,第二个参数是viewtype
                { context, _ ->
                    FollowListViewHolder.createHolder(context)
                }, { view, position ->
            //单击事件
            presenter.clickItem(view, position)
        })
    }


    override fun initData() {
        presenter.initData()

    }

    /**
     * Lets the presenter react each time the activity comes back from being stopped, after the
     * base class has done its own restart work.
     */
    override fun onRestart() {
        super.onRestart()
        presenter.onRestart()
    }

    override fun createView() {
        verticalLayout {

            // An Anko theme of 0 means TitleView is built with the activity's own context and no
            // theme wrapper.
            titleView = ankoView({ TitleView(it) }, theme = 0) {
                id = R.id.title
                titleText.textResource = R.string.my_following
                // Title bar clicks pass the clicked view on, so the presenter can tell which part
                // of the title bar was pressed.
                click = { presenter.clickView(it) }
            }.lparams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT) {
                topMargin = dip(resources.getDimension(R.dimen.titleViewTopMargin))
            }

            relativeLayout {
                // The empty-state block is centred in the relative layout that also holds the
                // list.
                nullTextContainer = verticalLayout {
                        gravity = Gravity.CENTER_HORIZONTAL
                        nullText = textView {
                            textResource = R.string.have_no_fans
                            textSize = 15f
                            textColor = Color.WHITE
                            // The heading is drawn at 0.7 opacity and the detail line at 0.3, so
                            // the second line reads dimmer.
                            alpha = 0.7f
                            gravity = Gravity.CENTER
                        }.lparams(matchParent, wrapContent)

                        nullContentText = textView {
                            textResource = R.string.have_no_fans_content
                            textSize = 14f
                            textColor = Color.WHITE
                            alpha = 0.3f
                            gravity = Gravity.CENTER
                        }.lparams(wrapContent, wrapContent) {
                            topMargin = dip(10)
                        }
                }.lparams(matchParent, wrapContent) {
                    centerInParent()
                }

                // Added after the empty-state block, so it is drawn above it. A pull calls
                // presenter.refresh, and the spinner keeps showing until refresh.isRefreshing is
                // set back to false.
                refresh = swipeRefreshLayout {
                    onRefresh { presenter.refresh() }
                    recycleView = recyclerView {
                        adapter = followAdapter

                        layoutManager= LinearLayoutManager(this@FollowListActivity)

                        // The 1 value is converted from dp to pixels with the recycler view's
                        // context before it is passed to SpaceItemDecoration.
                        addItemDecoration(SpaceItemDecoration(
                                context.dip(1)
                        ))
                    }
                }.lparams(matchParent, matchParent)
            }.lparams(matchParent, matchParent)

        }
    }

    /**
     * Every EventMessage that reaches this hook is forwarded unfiltered.
     */
    override fun message(eventMessage: EventMessage) {
        presenter.message(eventMessage)
    }

    /**
     * Assigned only inside createView.
     */
    lateinit var titleView: TitleView
    lateinit var refresh: SwipeRefreshLayout
    lateinit var nullTextContainer: LinearLayout
    lateinit var nullText: TextView
    lateinit var nullContentText: TextView
    lateinit var recycleView: RecyclerView
}
