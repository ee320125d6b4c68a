/*
 * Shows the challenge list in a pull-to-refresh screen with a shared loading footer, leaving data
 * loading, refreshing and item clicks to a presenter built around this fragment. The view tree is
 * built in code, storing the refresh layout and list so other code can reach them. Refreshes come
 * from the swipe gesture, from showing the fragment again while it is resumed, and from outside
 * calls to refresh().
 */
package com.draralio.ace.main.challenge

import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

import com.draralio.ace.R
import com.draralio.ace.base.BaseFragment
import com.draralio.ace.common.CommonViewHolder
import com.draralio.ace.common.HeadFootRecycleAdapter
import com.draralio.ace.common.SpaceItemDecoration
import com.draralio.ace.widget.LoadFootView

import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.support.v4.UI
import org.jetbrains.anko.support.v4.swipeRefreshLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.topPadding

class ChallengeFragment : BaseFragment() {

    lateinit var refreshLayout: SwipeRefreshLayout
    lateinit var recycleView: RecyclerView

    private val presenter by lazy { ChallengeVideoPresenter(this) }
    val loadView by lazy {
        UI {
            ankoView({ LoadFootView(it) }, 0) {
                // The color literal is a Long because 0xFF888888 is above Int.MAX_VALUE, so
                // toInt() keeps its bits as an opaque grey ARGB color int.
                footView.textColor = 0xFF888888.toInt()
            }
        }.view as LoadFootView
    }
    val recycleAdapter = HeadFootRecycleAdapter(
            null,
            {
                context, type -> ChallengeViewHolder(context)
            },
            null,
            {
                // The footer factory ignores its argument and wraps the one lazily built loadView
                // each time it is called.
                _ ->
                CommonViewHolder(loadView)
            },
            { clickView, position ->
                presenter.clickItem(clickView, position)
            })

    override fun initData() {
        presenter.initData()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Only a resumed fragment that is being shown again refreshes, so hiding it or a change
        // before resume loads nothing.
        if (isResumed && !hidden) {
            presenter.refresh()
        }
    }

    override fun createView(): View = UI {

        relativeLayout {

            refreshLayout = swipeRefreshLayout {

                // Blocks focus from the list's children.
                descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                setOnRefreshListener { presenter.refresh() }

                recycleView = recyclerView {
                    overScrollMode = View.OVER_SCROLL_NEVER

                    topPadding = dip(80)
                    // The dimension is in pixels and is cut to an Int.
                    bottomPadding = resources.getDimension(R.dimen.mainBottomViewHeight).toInt()
                    horizontalPadding = dip(15)

                    layoutManager = LinearLayoutManager(activity)
                    adapter = recycleAdapter
                    addItemDecoration(SpaceItemDecoration(dip(10), dip(20)))
                }
            }.lparams(matchParent, matchParent)
        }
    }.view


    /**
     * For callers outside the fragment; a call made while not resumed is dropped.
     */
    fun refresh() {
        if (isResumed)
            presenter.refresh()
    }
}
