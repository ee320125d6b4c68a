/*
 * Shows the draft box: a title bar with a clear action above a full-size vertical list of drafts.
 * The layout is built with Anko in createView, and every user action and event message is passed
 * to a DraftPresenter created lazily on first use, so the activity keeps no draft logic itself.
 * The list adapter is also lazy and is first built when createView assigns it to the list.
 */
package com.draralio.ace.draft

import android.graphics.Color
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.draralio.ace.R
import com.draralio.ace.base.BaseActivity
import com.draralio.ace.common.CommonViewHolder
import com.draralio.ace.common.HeadFootRecycleAdapter
import com.draralio.ace.widget.TitleView
import com.draralio.common.utils.EventMessage
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textResource
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

class DraftActivity : BaseActivity() {
    private val presenter by lazy { DraftPresenter(this) }

    override fun initData() {
        presenter.initData()
    }

    /**
     * Assigned only inside createView; any read before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var recycleView: RecyclerView

    override fun createView() {
        verticalLayout {
            ankoView({ TitleView(it) }, theme = 0) {
                titleText.textResource = R.string.draftBox
                rightText.textResource = R.string.clear_empty
                rightText.textColor = Color.WHITE
                // Passes whatever the title view gives its click callback to the presenter
                // unchanged.
                click = { presenter.clickTitle(it) }
            }.lparams(wrapContent, wrapContent) {
                topMargin = dip(resources.getDimension(R.dimen.titleViewTopMargin))
            }
            recycleView = recyclerView {
                layoutManager = LinearLayoutManager(this@DraftActivity)
                adapter = draftAdapter
            }.lparams(matchParent, matchParent)
        }
    }

    /**
     * Built on first access; the footer is a faint white 13sp caption indented 15dp, and every
     * normal row comes from DraftViewHolder, ignoring the second factory argument.
     */
    private val draftAdapter by lazy {
        HeadFootRecycleAdapter(
                createFootHolder = { context ->
                    TextView(context).apply {
                        textColor = Color.WHITE
                        textResource = R.string.draft_foot
                        alpha = .3f
                        textSize = 13f
                        leftPadding = this@DraftActivity.dip(15)
                        topPadding = this@DraftActivity.dip(1)
                    }.let { CommonViewHolder(it) }
                },
                createNormalHolder = { context, _ ->
                    DraftViewHolder.createViewHolder(context)
                },
                clickItem = { v, p -> presenter.clickItem(v, p) })
    }

    override fun message(eventMessage: EventMessage) {
        presenter.message(eventMessage)
    }
}
