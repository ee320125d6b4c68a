/*
 * Shows a grid of winners on a full-screen layout with a background image. A RecyclerView uses a
 * 12-span grid and the shared adapter, and the presenter fills that adapter from initData. A click
 * on an item is passed to the presenter by its position.
 */
package com.draralio.ace.challenge.winner

import android.support.v7.widget.GridLayoutManager
import com.draralio.ace.R
import com.draralio.ace.base.BaseActivity
import com.draralio.ace.common.CommonRecycleAdapter
import com.draralio.common.AppConfig
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.relativeLayout

class WinnerActivity : BaseActivity() {

    private val presenter by lazy {
        WinnerPresenter(this)
    }

    /**
     * This is public so the presenter can push data into it, and lazy so one instance serves
     * whichever caller reaches it first.
     */
    val userAdapter by lazy {
        CommonRecycleAdapter({ context, _ ->
            WinnerViewHolder(context)
        }, { _, position ->
            presenter.clickItem(position)
        })
    }

    override fun initData() {
        presenter.initData()
    }

    override fun createView() {
        relativeLayout {
            backgroundResource = R.mipmap.background_winner_list

            recyclerView {
                horizontalPadding = dip(52)

                layoutManager = GridLayoutManager(this@WinnerActivity, 12).apply {
                    spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                        // With ten items, items 0-2 fill the first row (12 spans). Items 3-4 use 8
                        // spans, and item 5 adds 3 to make 11. Items 6-9 then form the last row of
                        // four.
                        override fun getSpanSize(position: Int): Int {
                            // The first five items take 4 of 12 spans, the rest take 3
                            return if (position < 5) 4 else 3
                        }
                    }
                }
                adapter = userAdapter
            }.lparams(matchParent, matchParent) {
                // Both margins are fractions of the screen height, truncated by toInt. At a height
                // of 1920 px, the top margin is 589 and the bottom margin is 326.
                topMargin = (AppConfig.screenHeight * 0.307f).toInt()
                bottomMargin = (AppConfig.screenHeight * 0.17f).toInt()
            }
        }
    }
}
