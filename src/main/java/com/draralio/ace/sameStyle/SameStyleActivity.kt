/*
 * Builds the screen in code with Anko and passes nearly every user action and lifecycle callback
 * to a lazily created SameStylePresenter. The screen is a three-column grid whose first cell is a
 * full-width header. A title bar, a back button, a collection star and a bubble button are drawn
 * over the grid. The presenter receives this activity, so it can reach the public views and the
 * dialog declared here. onRestart and onStop read the recycler view set in createView, and they
 * tell each visible BaseViewHolder that it was reattached or detached.
 */
package com.draralio.ace.sameStyle

import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.draralio.ace.R
import com.draralio.ace.base.BaseActivity
import com.draralio.ace.base.BaseViewHolder
import com.draralio.ace.common.CommonViewHolder
import com.draralio.ace.common.HeadFootRecycleAdapter
import com.draralio.ace.common.SpaceItemDecoration
import com.draralio.ace.dialog.CommonDialog
import com.draralio.ace.widget.BubbleView
import com.draralio.ace.widget.TitleView
import com.draralio.common.utils.EventMessage
import com.draralio.widget.CycleProgressBar

import org.jetbrains.anko.UI
import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.sdk25.coroutines.onClick

class SameStyleActivity : BaseActivity() {

    /**
     * Created on first access with this activity. The head view, the adapter, the star, the bubble
     * and the lifecycle overrides all reach the presenter through this property.
     */
    internal val presenter: SameStylePresenter by lazy { SameStylePresenter(this) }

    lateinit var recycleView: RecyclerView
    lateinit var progressView: CycleProgressBar
    lateinit var bubbleView: BubbleView

    /**
     * Built on first use by the adapter's header factory. Its click callback sends the clicked
     * view to presenter.clickHead, the same entry the collection star uses.
     */
    val headView: SameStyleHeadView by lazy {
        SameStyleHeadView(this).apply {
            clickView = { presenter.clickHead(it) }
        }
    }
    lateinit var titleView: TitleView
    lateinit var collectionImage: ImageView
    lateinit var titleContainer: LinearLayout
    private lateinit var leftBack: ImageView


    /**
     * Building this dialog also assigns progressView, so progressView stays uninitialized until
     * progressDialog has been read at least once.
     */
    val progressDialog: CommonDialog by lazy {
        CommonDialog(UI {
            relativeLayout {
                verticalLayout {
                    padding = dip(8)
                    gravity = Gravity.CENTER_HORIZONTAL
                    backgroundResource = R.drawable.background_black_transparent_round9

                    // The ring starts at 0 percent, with a stroke 4dp wide inside a 60dp square.
                    progressView = ankoView({ CycleProgressBar(it) }, 0) {
                        id = R.id.music_dialog_progress
                        percent = 0
                        textSize = 12f
                        progressColor = ContextCompat.getColor(context, R.color.colorAccent)
                        progressWith = dip(4)
                    }.lparams(dip(60), dip(60))

                    textView {
                        text = "资源准备中"
                        textSize = 10f
                        textColor = Color.WHITE
                    }.lparams {
                        topMargin = dip(6)
                    }
                }.lparams(wrapContent, wrapContent) {
                    addRule(RelativeLayout.CENTER_IN_PARENT)
                }
            }
        }.view, R.style.AlertDialogTransparent, false)
    }

    /**
     * The first lambda wraps headView as the header holder, and the second creates each grid cell.
     * The click lambda passes the clicked position to presenter.clickItem.
     */
    private val sameStyleAdapter by lazy {
        HeadFootRecycleAdapter(
                {
                    CommonViewHolder(headView)
                }, { context, _ ->
            SameStyleViewHolder.createViewHolder(context)
        }
        ) { _, position ->
            presenter.clickItem(position)
        }
    }

    override fun initData() {
        presenter.initData()
    }

    override fun onPause() {
        super.onPause()
        presenter.onPause()
    }

    override fun onResume() {
        super.onResume()
        presenter.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.onDestroy()
    }

    override fun onRestart() {
        super.onRestart()
        // findFirstVisibleItemPosition returns -1 when nothing is laid out. The range -1..-1 then
        // looks up position -1, gets null, and the safe cast below skips it.
        val lastVisiblePosition = with(recycleView.layoutManager as GridLayoutManager) {
            findLastVisibleItemPosition()
        }
        val firstVisiblePosition = with(recycleView.layoutManager as GridLayoutManager) {
            findFirstVisibleItemPosition()
        }
        (firstVisiblePosition..lastVisiblePosition).map { recycleView.findViewHolderForAdapterPosition(it) }
                .forEach {
                    // Null results and holders that are not BaseViewHolder are skipped rather than
                    // failing the cast.
                    val holder = it as? BaseViewHolder ?: return@forEach
                    holder.onViewAttachedToWindow()
                }
    }

    override fun onStop() {
        super.onStop()
        // Mirrors onRestart with the detach callback, so a stop followed by a restart moves the
        // visible holders through detach and then attach.
        val lastVisiblePosition = with(recycleView.layoutManager as GridLayoutManager) {
            findLastVisibleItemPosition()
        }
        val firstVisiblePosition = with(recycleView.layoutManager as GridLayoutManager) {
            findFirstVisibleItemPosition()
        }
        (firstVisiblePosition..lastVisiblePosition).map { recycleView.findViewHolderForAdapterPosition(it) }
                .forEach {
                    val holder = it as? BaseViewHolder ?: return@forEach
                    holder.onViewDetachedFromWindow()
                }
    }

    override fun createView() {
        relativeLayout {
            recyclerView {
                backgroundColorResource = R.color.color_0B080E

                // Three columns. The span lookup below lets the header occupy all of them.
                val manager = GridLayoutManager(this@SameStyleActivity, 3)
                // The header takes the whole row
                manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    // Position 0 returns spanCount, so the header fills row one. Positions 1, 2
                    // and 3 then take one column each in the next row.
                    override fun getSpanSize(position: Int): Int {
                        return if (position == 0) {
                            manager.spanCount
                        } else {
                            1
                        }
                    }
                }
                adapter = sameStyleAdapter
                layoutManager = manager
                addItemDecoration(SpaceItemDecoration(dip(2)))
                // Every scroll delta is forwarded, and the title starts fully transparent. Any
                // change to its visibility while scrolling therefore has to come from the
                // presenter.
                addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        presenter.onScrolled(dx, dy)
                    }
                })

            }.lparams(matchParent, matchParent).apply {
                recycleView = this
            }
            verticalLayout {
                titleView = ankoView({ TitleView(it) }, 0) {
                    topPadding = dip(resources.getDimension(R.dimen.titleViewTopMargin))
                    alpha = 0f
                    backgroundColorResource = R.color.black_Theme
                    // The title's own left icon is hidden because the separate leftBack image view
                    // handles back navigation.
                    imageLeft.visibility = View.GONE
                }
            }.apply {
                titleContainer = this
            }
            // Views added after the recycler view in this RelativeLayout are drawn above the list,
            // so the back button stays visible while scrolling.
            imageView {
                setImageResource(R.mipmap.back_left_white)
                setPadding(dip(3), dip(3), dip(3), dip(3))
                onClick {
                    onBackPressed()
                }
            }.lparams(dip(23), dip(23)) {
                topMargin = dip(35)
                leftMargin = dip(12)
            }.apply {
                leftBack = this
            }
            // Starts with the uncollected star. A tap passes the star itself to
            // presenter.clickHead, sharing the path used by header clicks.
            collectionImage = imageView {
                id = R.id.same_item_head_collection
                setPadding(dip(5), dip(5), dip(5), dip(5))
                onClick {
                    presenter.clickHead(this@imageView)
                }
                setImageResource(R.mipmap.star_uncollection)
            }.lparams(dip(30), dip(30)) {
                addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                rightMargin = dip(19)
                topMargin = dip(29)
            }
            // Anchored at the bottom center, 26dp above the edge and over the list. A tap asks the
            // presenter to download the music.
            bubbleView = ankoView({ BubbleView(it) }, 0) {
                onClick {
                    presenter.downLoadMusic()
                }
            }.lparams(dip(62), dip(62)) {
                addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                addRule(RelativeLayout.CENTER_HORIZONTAL)
                bottomMargin = dip(26)
            }
        }
    }

    /**
     * Event messages are handed to the presenter unchanged.
     */
    override fun message(eventMessage: EventMessage) {
        presenter.message(eventMessage)
    }

}
