/*
 * Shows the videos for one tag as a two-column grid inside a pull-to-refresh layout, under a title
 * bar whose left image goes back. The activity only builds views: data setup, incoming event
 * messages, refresh, scroll-state changes and item clicks are all handed to TagVideoPresenter. The
 * grid's adapter is created lazily the first time createView assigns it. The adapter's last row is
 * a full-width footer with a small spinner and a loading-more text, and those two views are kept
 * in fields.
 */
package com.draralio.ace.main.home.tagVideo

import android.graphics.Color
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.widget.ProgressBar
import android.widget.TextView

import com.draralio.ace.R
import com.draralio.ace.base.BaseActivity
import com.draralio.ace.common.CommonViewHolder
import com.draralio.ace.common.HeadFootRecycleAdapter
import com.draralio.ace.common.SpaceItemDecoration
import com.draralio.ace.widget.TitleView
import com.draralio.common.utils.EventMessage

import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.themedProgressBar
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.support.v4.onRefresh
import org.jetbrains.anko.support.v4.swipeRefreshLayout

/**
 *@describe 标签对应的视频列表
 */
class TagVideoActivity : BaseActivity() {
    /**
     * Created on first use with this activity, so initData, the event messages and every view
     * callback share the same presenter.
     */
    val presenter by lazy { TagVideoPresenter(this) }

    override fun initData() {
        super.initData()
        // The launching intent goes to the presenter only after the base class has finished its
        // own setup.
        presenter.initData(intent)
    }

    /**
     * Both stay null until the adapter builds the footer row, so any code that reads them must
     * allow for null.
     */
    var footView: TextView? = null
    var footProgress: ProgressBar? = null

    override fun message(eventMessage: EventMessage) {
        super.message(eventMessage)
        // Each event message reaches the base class first and then the presenter.
        presenter.message(eventMessage)
    }

    //适配器
    val videoAdapter by lazy {
        // Each item holder is a TagViewHolder built with the presenter's current type, and a click
        // passes both the view and its position back to the presenter.
        HeadFootRecycleAdapter(null,
                { context, _ ->
                    TagViewHolder(context, presenter.getType())
                },
                null, {
            context ->
            val footLayout = context.relativeLayout {
                linearLayout {
                    gravity = Gravity.CENTER
                    footProgress = themedProgressBar(R.style.AppTheme) {
                    }.lparams(dip(13), dip(13)) {
                        rightMargin = dip(2)
                    }
                    footView = textView {
                        verticalPadding = dip(5)
                        gravity = Gravity.CENTER
                        textResource = R.string.loading_more
                        textSize = 12f
                        textColor = Color.WHITE
                        alpha = 0.5f
                    }.lparams(wrapContent, wrapContent)
                }.lparams(matchParent, wrapContent)
            }
            CommonViewHolder(footLayout)
        }, { view, position ->
            presenter.clickItem(view, position)
        })
    }

    lateinit var titleView: TitleView
    lateinit var recycle: RecyclerView
    lateinit var swipeRefreshLayout: SwipeRefreshLayout

    override fun createView() {
        with(this) {
            verticalLayout {
                titleView = ankoView({ TitleView(it) }, 0) {
                    setTitleImage(R.mipmap.icon_tag)
                    click = {
                        when (it.id) {
                            R.id.title_view_leftImage -> {
                                onBackPressed()
                            }
                        }
                    }
                }.lparams {
                    topMargin = dip(resources.getDimension(R.dimen.titleViewTopMargin))
                }
                swipeRefreshLayout = swipeRefreshLayout {
                    onRefresh {
                        presenter.onRefresh()
                    }
                    recycle = recyclerView {
                        horizontalPadding = dip(15)
                        adapter = videoAdapter
                        val layoutManager = GridLayoutManager(this@TagVideoActivity, 2)
                        setLayoutManager(layoutManager)
                        // the last item (footer) spans the full row
                        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                            override fun getSpanSize(position: Int): Int {
                                return when {
                                    // Only the final position takes both columns. For example,
                                    // with five items, positions 0 to 3 fill one column each and
                                    // position 4 spans the full row.
                                    position == videoAdapter.itemCount - 1 -> layoutManager.spanCount
                                    else -> 1
                                }
                            }
                        }
                        addOnScrollListener(object : RecyclerView.OnScrollListener() {
                            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                                // Each scroll-state change is passed on together with the
                                // RecyclerView itself.
                                presenter.onScrollStateChanged(recyclerView, newState)
                            }
                        })
                        // Adds 10dp of spacing through SpaceItemDecoration, on top of the 15dp
                        // side padding.
                        addItemDecoration(SpaceItemDecoration(dip(10)))
                    }
                }.lparams(matchParent, matchParent)
            }
        }
    }
}
