/*
 * Builds a search screen in code with Anko: a search box above a RelativeLayout that stacks a
 * history/hot list, a hidden tabbed result grid and a hidden suggestion list, all driven by
 * SearchPresenter. The views are stored in lateinit fields as they are built, and the adapters and
 * header view are lazy properties created on first use. Text changes, focus changes, tab switches,
 * clicks and scrolling are forwarded to the presenter, which holds the data and decides what to
 * load. The view for the video tab, videoAdapter, holds all three result kinds and picks each
 * row's holder from the class of its item. hotHead must be built before anything reads
 * historyText, clearText, searchHistory or searchHot.
 */
package com.draralio.ace.search

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.support.v4.content.ContextCompat
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.draralio.ace.R
import com.draralio.ace.base.BaseActivity
import com.draralio.ace.common.CommonRecycleAdapter
import com.draralio.ace.common.CommonViewHolder
import com.draralio.ace.common.HeadFootRecycleAdapter
import com.draralio.ace.common.SpaceItemDecoration
import com.draralio.ace.umeng.UmengProxy
import com.draralio.ace.widget.LoadFootView
import com.draralio.common.entity.UserEntity
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.UMengEventID
import com.draralio.net.entity.ChallengeListEntity
import com.draralio.net.entity.VideoListEntity
import com.draralio.widget.AceSearchView
import com.draralio.widget.AceTabLayout
import com.draralio.widget.FollowLayout
import com.draralio.widget.LineView
import org.jetbrains.anko.UI
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.below
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.hintResource
import org.jetbrains.anko.hintTextColor
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.sdk25.coroutines.textChangedListener
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

class SearchActivity : BaseActivity() {

    /**
     * Created on first access and handed this activity, so the presenter can reach the views and
     * adapters declared below.
     */
    val presenter: SearchPresenter by lazy { SearchPresenter(this) }

    override fun initData() {
        // Reading the lazy property builds the header now, so the lateinit fields it assigns exist
        // before presenter.initData runs.
        hotHead
        presenter.initData()
    }

    /**
     * Built once and reused as the header of hotAdapter, so every bind of that header shows this
     * same view. Children are positioned by id: the history flow sits below the clear button, then
     * come the hot label, the hot flow, the divider and the challenge title, each below the one
     * before.
     */
    val hotHead: View by lazy {
        UI {
            relativeLayout {
                layoutParams = RelativeLayout.LayoutParams(matchParent, wrapContent)

                // historyText has no id, so nothing is laid out below it; the history flow anchors
                // to the clear button instead.
                historyText = textView {
                    textResource = R.string.history_search
                    textColor = Color.WHITE
                    alpha = 0.49f
                    textSize = 15f
                }.lparams(wrapContent, wrapContent){
                    leftMargin = dip(15)
                    topMargin = dip(7)
                }

                clearText = textView {
                    textResource = R.string.clear_empty
                    textColor = Color.WHITE
                    alpha = 0.49f
                    textSize = 15f
                    id = R.id.search_clear_empty
                    padding = dip(5)
                    onClick {
                        // Clearing is left to the presenter, which owns the history list.
                        presenter.clearHistory()
                    }
                }.lparams(wrapContent, wrapContent){
                    alignParentRight()
                    rightMargin = dip(15)
                }

                searchHistory = ankoView({ FollowLayout(it) }, theme = 0) {
                    id = R.id.search_search_history
                    // Only the tapped index is passed; the presenter maps it back to its own
                    // history entry.
                    itemClick = { position ->
                        presenter.searchHistory(position)
                    }
                    itemLeftSpace = dip(15)
                    itemBottomSpace = dip(12)
                }.lparams(wrapContent, wrapContent){
                    rightMargin = dip(15)
                    topMargin = dip(10)
                    below(R.id.search_clear_empty)
                }

                textView {
                    textResource = R.string.hot_search
                    textColor = Color.WHITE
                    id = R.id.search_hot_search
                    alpha = 0.49f
                    textSize = 15f
                }.lparams(wrapContent, wrapContent){
                    leftMargin = dip(15)
                    below(R.id.search_search_history)
                }

                searchHot = ankoView({ FollowLayout(it) }, theme = 0) {
                    id = R.id.search_search_hot
                    // Same index-only contract as the history flow, for the hot keyword list.
                    itemClick = { position ->
                        presenter.searchHot(position)
                    }
                    itemLeftSpace = dip(15)
                    itemBottomSpace = dip(12)
                }.lparams(wrapContent, wrapContent){
                    below(R.id.search_hot_search)
                    rightMargin = dip(15)
                    topMargin = dip(12)
                }

                ankoView({ LineView(it) }, theme = 0) {
                    alpha = 0.3f
                    id = R.id.line
                    setBackgroundResource(R.color.color_97)
                }.lparams(matchParent, dip(1)){
                    topMargin = dip(4)
                    below(R.id.search_search_hot)
                }

                textView {
                    textResource = R.string.hot_challenge
                    textColorResource = R.color.color_FCDB00
                    textSize = 16f
                    typeface = Typeface.DEFAULT_BOLD
                }.lparams(wrapContent, wrapContent){
                    topMargin = dip(15)
                    leftMargin = dip(15)
                    below(R.id.line)
                }
            }
        }.view
    }


    /**
     * Inside the RelativeLayout the three children overlap: historyContainer, then
     * recycleContainer and suggestRecycle, both starting GONE. suggestRecycle is added last, so it
     * is drawn over the other two when shown.
     */
    override fun createView() {
        verticalLayout {
            searchView = ankoView({ AceSearchView(it) }, theme = 0) {
                editText.hintResource = R.string.search_hint
                editText.hintTextColor = ContextCompat.getColor(context, R.color.white_transparent)
                editText.textColor = Color.WHITE
                imageRight.imageResource = R.mipmap.icon_cancel_cycle_black
                editText.backgroundResource = R.drawable.background_color2a2a3cround50
                imageRight.visibility = View.VISIBLE
                cancelText.visibility = View.VISIBLE
                // The analytics event is sent before the search, once for each search from the
                // box.
                clickSearch = { content ->
                    UmengProxy.onEvent(this@SearchActivity, UMengEventID.SEARCH_INPUT_SEARCH.value)
                    presenter.search(content)
                }
                editText.textChangedListener {
                    // Whitespace-only text counts as empty and restores the history. Otherwise
                    // suggestions show only while the field has focus, and updateSuggest gets the
                    // trimmed text, so "  cat " sends "cat".
                    afterTextChanged { editable ->
                        val s = editable.toString()
                        if (s.trim().isEmpty()) {
                            presenter.setHistory()
                            suggestRecycle.visibility = View.GONE
                        } else {
                            if (editText.hasFocus()) {
                                suggestRecycle.visibility = View.VISIBLE
                                presenter.updateSuggest(editable.toString().trim())
                            } else {
                                suggestRecycle.visibility = View.GONE
                            }
                        }
                    }
                }
                // Like the text watcher, this checks the trimmed text, so whitespace-only
                // input keeps the suggestion list hidden when focus returns.
                this.stateChange = { isFocus ->
                    suggestRecycle.visibility =
                            if (isFocus && this.editText.text.toString().trim().isNotEmpty())
                                View.VISIBLE else View.GONE
                }
                // The close action ends the activity rather than clearing the field.
                this.closeListener = {
                    finish()
                }
            }.lparams(matchParent, dip(35)){
                leftMargin = dip(10)
                topMargin = dip(40)
            }

            relativeLayout{
                // Holds the hot list, whose adapter carries hotHead as its header, so history and
                // hot keywords scroll with the hot items.
                historyContainer = relativeLayout {
                    hotRecycle = recyclerView {
                        layoutManager = LinearLayoutManager(this@SearchActivity, LinearLayoutManager.VERTICAL, false)
                        adapter = hotAdapter
                        addItemDecoration(SpaceItemDecoration(dip(10)))
                    }
                }.lparams(matchParent, matchParent){
                    topMargin = dip(8)
                }

                // Starts GONE; it holds the tabs and the results grid.
                recycleContainer = verticalLayout{
                    visibility = View.GONE
                    aceTabLayout = ankoView({ AceTabLayout(it) }, theme = 0) {
                        indicatorColor = ContextCompat.getColor(context, R.color.color_FCDB00)
                        textColor = ContextCompat.getColor(context, R.color.color_8A8A94)
                        textSelectColor = ContextCompat.getColor(context, R.color.white)
                        indicatorHeight = dip(3)
                        indicatorWith = dip(50)
                        // Tab order sets the indices used below: 0 video, 1 user, 2 challenge. The
                        // index chosen is passed to the presenter after selection.
                        tabItem(R.string.video, 1f)
                        tabItem(R.string.user, 1f)
                        tabItem(R.string.ace_challenge, 1f)
                        onTabSelectAfter = {selectIndex ->
                            presenter.onTabChanged(selectIndex)
                        }
                    }.lparams(matchParent, dip(30)){
                        bottomMargin = dip(10)
                    }

                    // The assignment fills the field named recyclerView. Inside the listeners a
                    // parameter has the same name, so the code uses this@recyclerView to reach the
                    // view being built.
                    recyclerView = recyclerView {
                        val gridManager = GridLayoutManager(this@SearchActivity, 2)
                        layoutManager = gridManager
                        adapter = videoAdapter

                        gridManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                            override fun getSpanSize(position: Int): Int {
                                // On any tab but the video tab every row spans both columns, one
                                // item per row. On the video tab items take one column each,
                                // except the last adapter position, which spans the full width.
                                // With 7 items, positions 0–5 pair up and 6 fills a row.
                                return if (aceTabLayout.selectIndex != 0 || position == videoAdapter.itemCount - 1) {
                                    gridManager.spanCount
                                } else {
                                    1
                                }
                            }
                        }

                        addOnScrollListener(object : RecyclerView.OnScrollListener() {
                            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                                if (newState == RecyclerView.SCROLL_STATE_IDLE){
                                    // Fires when a scroll settles. Tab 0 logs the video event, and
                                    // every other tab, the challenge tab included, logs the user
                                    // event.
                                    UmengProxy.onEvent(this@SearchActivity,
                                            if (aceTabLayout.selectIndex == 0) UMengEventID.SEARCH_VIDEO_SLIDE.value
                                            else UMengEventID.SEARCH_USER_SLIDE.value)
                                }
                            }
                        })

                        // 滑动到接近底部时加载更多
                        addOnScrollListener(object : RecyclerView.OnScrollListener() {
                            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                                // RecyclerView also calls onScrolled with zero deltas after a
                                // layout pass; returning early keeps layout changes from
                                // triggering loadMore.
                                if (dx == 0 && dy == 0) return

                                // 获取layoutManager 以及最后显示的item
                                val layoutManager = this@recyclerView.layoutManager
                                // Assigned in each branch that reads it; the staggered branch uses
                                // its own array instead.
                                var lastVisibleItem: Int
                                // 判断正确的LayoutManager
                                when (layoutManager) {
                                    is GridLayoutManager -> {
                                        // GridLayoutManager extends LinearLayoutManager, so this
                                        // branch must come before the linear one. With the grid
                                        // set above, it is the branch that runs here.
                                        lastVisibleItem = layoutManager.findLastVisibleItemPosition()
                                        // The threshold is two rows from the end. With 20 items
                                        // and 2 columns it is 16, so loadMore fires once position
                                        // 17 or later is visible. It fires on every scroll event
                                        // past that point, not just once.
                                        if (lastVisibleItem > layoutManager.itemCount - 2 * layoutManager.spanCount) {
                                            presenter.loadMore()
                                        }
                                    }
                                    is LinearLayoutManager -> {
                                        lastVisibleItem = layoutManager.findLastVisibleItemPosition()
                                        // A linear list loads when one of the last two positions
                                        // is visible: with 20 items, position 18 or 19.
                                        if (lastVisibleItem > (layoutManager.itemCount - 3)) {
                                            presenter.loadMore()
                                        }
                                    }
                                    is StaggeredGridLayoutManager -> {
                                        val count = layoutManager.spanCount
                                        val positions = IntArray(count)
                                        layoutManager.findLastVisibleItemPositions(positions)
                                        // Null only when spanCount is 0, which leaves nothing to
                                        // compare.
                                        val maxPosition = positions.maxOrNull()
                                        // Same two-rows rule as the grid, using the furthest
                                        // visible position across all spans.
                                        if (maxPosition != null && maxPosition > layoutManager.itemCount - 2 * count) {
                                            presenter.loadMore()
                                        }
                                    }
                                }
                            }
                        })
                    }
                }.lparams(wrapContent, wrapContent){
                    topMargin = dip(20)
                }

                suggestRecycle = recyclerView{
                    layoutManager = LinearLayoutManager(this@SearchActivity, LinearLayoutManager.VERTICAL, false)
                    adapter = suggestAdapter
                    backgroundColorResource = R.color.black_Theme
                    visibility = View.GONE
                }.lparams(matchParent, matchParent){
                    topMargin = dip(5)
                }
            }
        }
    }

    /**
     * One adapter serves every result tab. getType maps the item's class to view type 0, 1 or 2,
     * with unknown classes treated as video. createNormalHolder turns that type back into a
     * holder, so the two mappings must stay in step.
     */
    val videoAdapter: HeadFootRecycleAdapter by lazy {
        HeadFootRecycleAdapter(
                getType = { data ->
                    return@HeadFootRecycleAdapter when (data) {
                        is VideoListEntity.Item -> 0
                        is UserEntity -> 1
                        is ChallengeListEntity.Item -> 2
                        else -> 0
                    }
                },
                createNormalHolder = { context, itemType ->
                    when (itemType) {
                        0 -> {
                            // The word list is read when a holder is created, not on each bind.
                            SearchVideoViewHolder(context, presenter.getWordList())
                        }
                        1 -> {
                            SearUserViewHolder(context)
                        }
                        2 -> {
                            SearchChallengeViewHolder(context)
                        }
                        else -> {
                            SearchVideoViewHolder(context, presenter.getWordList())
                        }
                    }
                }, createFootHolder = {
            CommonViewHolder(loadView)
        }, clickItem = { view: View, position: Int ->
            presenter.clickSearchItem(view, position)
        })
    }

    /**
     * The header is hotHead. The item holders route their three-argument callback to
     * itemClickItem, and whole-row clicks go to clickHotItem.
     */
    val hotAdapter: HeadFootRecycleAdapter by lazy {
        HeadFootRecycleAdapter(
                createHeadHolder = {
                    CommonViewHolder(hotHead)
                },
                createNormalHolder = { context: Context, itemType: Int ->
                    HotViewHolder.createHolder(context) { view, position, itemView ->
                        presenter.itemClickItem(view, position, itemView)
                    }
                },
                clickItem = { view: View, position: Int ->
                    presenter.clickHotItem(view, position)
                }
        )
    }

    /**
     * One footer instance is shared for every bind of the video adapter's footer. Built on the
     * Context, so it stays unparented for the adapter (on the Activity it would replace the screen).
     */
    val loadView: LoadFootView by lazy {
        (this as Context).ankoView({ LoadFootView(it) }, theme = 0) {
            // Only the footer's text colour is changed here.
            footView.textColor = Color.GRAY
        }
    }

    /**
     * viewType is ignored; every row uses SuggestViewHolder.
     */
    val suggestAdapter: CommonRecycleAdapter by lazy {
        CommonRecycleAdapter(createCustomHolder = { context: Context, viewType: Int ->
            SuggestViewHolder(context) {
                // A function is passed instead of a value, so the holder gets the presenter's
                // current search content each time it calls it.
                presenter.getSearchContent()
            }
        }, clickItem = { view: View, position: Int ->
            presenter.clickSuggestItem(position)
        })
    }

    /**
     * These fields are assigned while createView and hotHead build the views. Reading one before
     * its view is built throws UninitializedPropertyAccessException.
     */
    lateinit var searchView: AceSearchView
    lateinit var historyText: TextView
    lateinit var clearText: TextView
    lateinit var hotRecycle: RecyclerView
    lateinit var recyclerView: RecyclerView
    lateinit var recycleContainer: View
    lateinit var historyContainer: View
    /**
     * searchHistory and searchHot are assigned only when hotHead is built, not in createView.
     */
    lateinit var searchHistory: FollowLayout
    lateinit var searchHot: FollowLayout
    lateinit var aceTabLayout: AceTabLayout
    lateinit var suggestRecycle: RecyclerView

    override fun message(eventMessage: EventMessage) {
        // Events are passed on unchanged; the presenter decides how to react.
        presenter.message(eventMessage)
    }
}
