/*
 * Builds a challenge search screen in code with Anko: a title bar, a search box, a bold heading
 * and a scrolling list, stacked vertically. Each user action is handed to a lazily created
 * SearchChallengePresenter that is given this activity. These actions are the back and create
 * buttons, search submits, an emptied search box, item clicks, scrolling near the list end,
 * scrolling coming to rest and incoming event messages. The list adapter is lazy too, so it is
 * built when createView first assigns it to the list.
 */
package com.draralio.ace.challenge.searchChallenge

import android.widget.TextView
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager

import com.draralio.ace.R
import com.draralio.ace.base.BaseActivity
import com.draralio.ace.common.CommonViewHolder
import com.draralio.ace.common.HeadFootRecycleAdapter
import com.draralio.ace.common.SpaceItemDecoration
import com.draralio.ace.widget.LoadFootView
import com.draralio.ace.widget.TitleView
import com.draralio.common.utils.EventMessage
import com.draralio.widget.AceSearchView

import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.hintTextColor
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.sdk25.coroutines.textChangedListener
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

class SearchChallengeActivity : BaseActivity() {

    /**
     * Plain rows come from HotChallengeViewHolder, and the footer holder wraps the shared
     * loadView. A row click passes the clicked view and its adapter position to
     * presenter.clickItem.
     */
    val challengeAdapter: HeadFootRecycleAdapter by lazy {

        HeadFootRecycleAdapter(createNormalHolder = { context, _ -> HotChallengeViewHolder.createViewHolder(context) },
                createFootHolder = { _ ->

                    CommonViewHolder(loadView)

                }, clickItem = { view, position ->

                    presenter.clickItem(view, position)

                })

    }
    lateinit var titleView: TitleView
    lateinit var searchView: AceSearchView
    lateinit var searchTitle: TextView
    /**
     * Created on first access rather than at construction, so the presenter receives a fully
     * constructed activity.
     */
    internal val presenter by lazy {

        SearchChallengePresenter(this@SearchChallengeActivity)

    }


    override fun initData() {
        presenter.initData()
    }

    /**
     * Built once against the activity context and reused as the list footer; its label text is
     * grey.
     */
    val loadView: LoadFootView by lazy {
        (this as Context).ankoView({ LoadFootView(it) }, theme = 0) {
            footView.textColor=Color.GRAY
        }

    }

    override fun createView() {

        verticalLayout {

            titleView = ankoView({ TitleView(it) }, theme = 0) {

                titleText.setText(R.string.ace_challenge)
                rightText.setText(R.string.send_new_challenge)
                rightText.textColor = Color.WHITE
                rightText.backgroundResource = R.drawable.background_coloraccent_round3
                // One callback serves the whole title bar, so it tells the buttons apart by view
                // id; clicks on any other id are ignored.
                click = {

                    when (it.id) {
                        R.id.title_view_leftImage -> {

                            onBackPressed()

                        }

                        R.id.title_view_rightText -> {

                            presenter.createChallenge()

                        }

                    }


                }

            }.lparams(wrapContent, wrapContent) {

                topMargin = dip(resources.getDimension(R.dimen.titleViewTopMargin))

            }

            searchView = ankoView({ AceSearchView(it) }, theme = 0) {

                editText.hint = "输入挑战内容"

                editText.hintTextColor = Color.WHITE

                editText.textColor = Color.WHITE

                imageRight.imageResource = R.mipmap.icon_cancel_cycle_black

                editText.backgroundResource = R.drawable.background_color2a2a3cround50

                // Passes whatever AceSearchView hands to the search callback straight to the
                // presenter; typing alone never starts a search.
                clickSearch = {

                    presenter.searchChallenge(it)
                }

                editText.textChangedListener {

                    afterTextChanged {

                        // Text that is empty after trimming, including text made only of spaces,
                        // asks the presenter to show the hot list again. Non-blank text does
                        // nothing here.
                        if (it.toString().trim().isEmpty()) {

                            presenter.setHotList()

                        }
                    }

                }

            }.lparams(matchParent, dip(35)) {

                leftMargin = dip(10)

                topMargin = dip(6)

            }

            searchTitle = textView {

                textResource = R.string.hotest_challenge

                textSize = 16F

                textColorResource = R.color.color_FCDB00

                typeface = Typeface.DEFAULT_BOLD

            }.lparams(wrapContent, wrapContent) {

                leftMargin = dip(15)

                topMargin = dip(18)

            }

            recyclerView {

                requestFocus()

                adapter = challengeAdapter

                layoutManager = LinearLayoutManager(this@SearchChallengeActivity)

                addItemDecoration(SpaceItemDecoration(dip(2)))

                // Loads the next page when the list is scrolled close to its end
                addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {

                        // RecyclerView also calls onScrolled with zero deltas after a layout pass.
                        // Ignoring those calls means only real movement can ask for more data.
                        if (dx == 0 && dy == 0) return

                        val layoutManager: RecyclerView.LayoutManager? = this@recyclerView.layoutManager

                        val isLoad: Boolean = when (layoutManager) {
                            is LinearLayoutManager -> {

                                // Positions are 0-based, so with 20 items the threshold is 17.
                                // Position 17 or lower returns early, while position 18 or 19
                                // leads to loadMore.
                                if (layoutManager.findLastVisibleItemPosition()
                                        <= layoutManager.itemCount - 3) return

                                true
                            }

                            is GridLayoutManager -> {

                                if (layoutManager.findLastVisibleItemPosition()
                                        <= layoutManager.itemCount - layoutManager.spanCount * 2) return

                                true
                            }

                            is StaggeredGridLayoutManager -> {

                                // A staggered grid reports one last visible position per span, and
                                // the largest of these is compared. For example, with 2 spans and
                                // 30 items the threshold is 26, so a load starts once any span
                                // shows position 27 or later. An empty span array gives null and
                                // returns.
                                val lastItems = IntArray(layoutManager.spanCount)
                                layoutManager.findLastVisibleItemPositions(lastItems)
                                if ((lastItems.maxOrNull() ?: return) <= layoutManager.itemCount - layoutManager.spanCount * 2) return

                                true
                            }

                            else -> return

                        }

                        if (isLoad) presenter.loadMore()

                    }
                })

                // A separate listener forwards only the transition to idle. Dragging and settling
                // states never reach the presenter.
                addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                        if (newState == RecyclerView.SCROLL_STATE_IDLE)
                            presenter.onScrollStateChanged(RecyclerView.SCROLL_STATE_IDLE)
                    }
                })

            }.lparams(matchParent, wrapContent) {

                topMargin = dip(10)

            }

        }

    }

    /**
     * Incoming event messages are not handled here; they all go to the presenter unchanged.
     */
    override fun message(eventMessage: EventMessage) {

        presenter.message(eventMessage)

    }

}
