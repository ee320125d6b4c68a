/*
 * DiscoverFragment builds the discover screen with Anko: a search bar, a vertical tag list and a
 * hidden prompt image laid over that list. A header view is built first and wrapped as the tag
 * list's head holder. It holds a liked-tags row (or a prompt to choose tags), a banner grid and a
 * talent row. All clicks and the refresh on resume or re-show go to DiscoverPresenter. The public
 * view and adapter fields let the presenter's side fill lists and switch visibility once
 * createView has run.
 */
package com.draralio.ace.main.discover

import android.graphics.Color
import android.graphics.Typeface
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.draralio.ace.R
import com.draralio.ace.base.BaseFragment
import com.draralio.ace.common.CommonRecycleAdapter
import com.draralio.ace.common.CommonViewHolder
import com.draralio.ace.common.HeadFootRecycleAdapter
import com.draralio.ace.common.SpaceItemDecoration
import com.draralio.ace.main.discover.tagChoose.TagChooseActivity
import com.draralio.ace.search.SearchActivity
import com.draralio.ace.umeng.UmengProxy
import com.draralio.common.AppConfig
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.EventType
import com.draralio.common.utils.UMengEventID
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.*
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.support.v4.UI

class DiscoverFragment : BaseFragment() {
    /**
     * Created on first access, which is initData, onResume or a click, and bound to this fragment
     * instance.
     */
    internal val presenter by lazy { DiscoverPresenter(this) }

    /**
     * Assigned in createView before headViewHolder and tagAdapter are built, since both depend on
     * it.
     */
    lateinit var headView: View

    /**
     * Public so that visibility can be switched from outside; here likeContainer starts GONE while
     * noLike keeps its default visibility.
     */
    lateinit var likeContainer: LinearLayout
    lateinit var likeRecycle: RecyclerView
    lateinit var noLike: RelativeLayout

    lateinit var recycleView: RecyclerView
    lateinit var searchTitle: TextView
    /**
     * Assigned in createView; its head holder is always headViewHolder, so the header sits at the
     * top of the tag list.
     */
    lateinit var tagAdapter: HeadFootRecycleAdapter
    /**
     * Starts GONE at a fixed 48dp/130dp offset inside the root RelativeLayout.
     */
    lateinit var promptImage: ImageView

    /**
     * Wraps headView, so it must not be read before createView assigns headView; otherwise the
     * lateinit access throws. It is rebuilt with each new headView, and the tag list header
     * reuses that one holder for the current view.
     */
    private lateinit var headViewHolder: CommonViewHolder

    override fun initData() {
        presenter.initData()
    }

    override fun onResume() {
        super.onResume()
        presenter.onResume()
    }

    /**
     * A fragment switched with show/hide gets no new onResume, so the refresh runs here when it
     * becomes visible. The isResumed check stops it from running before the fragment has resumed.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (isResumed && !hidden) {
            presenter.onResume()
        }
    }

    /**
     * Runs two UI blocks: the header first, because tagAdapter's head holder needs headView, then
     * the root layout that is returned.
     */
    override fun createView(): View {
        // Header of the tag list: liked tags, banners and recommended talents
        headView = UI {
            verticalLayout {
                lparams(matchParent, wrapContent) {
                }
                relativeLayout {
                    // The choose-tags prompt; clicking anywhere on it calls presenter.clickPlus.
                    noLike = relativeLayout {
                        verticalPadding = dip(6)
                        gravity = Gravity.CENTER_VERTICAL
                        backgroundColorResource = R.color.color_343445
                        textView {
                            textResource = R.string.discover_your_like_choose
                            textSize = 14f
                            textColor = Color.WHITE
                        }
                        imageView {
                            val space = dip(2)
                            setPadding(space, space, space, space)
                            setImageResource(R.mipmap.back_right_enter_yellow)
                        }.lparams(width = dip(16), height = dip(16)) {
                            rightMargin = dip(10)
                            topMargin = dip(1)
                            alignParentRight()
                        }
                        onClick {
                            presenter.clickPlus()
                        }
                    }.lparams(matchParent, wrapContent)
                    // The plus button and liked-tag list, hidden until something makes it visible.
                    likeContainer = linearLayout {
                        imageView {
                            backgroundResource = R.drawable.background_colord8_tra_round3
                            imageResource = R.mipmap.icon_tag_plus
                            onClick {
                                // A logged-out user gets a JUMP_LOGIN event on the default
                                // EventBus instead of the tag chooser.
                                if (AppConfig.isLogin) {
                                    startActivity<TagChooseActivity>()
                                } else {
                                    EventBus.getDefault().post(EventMessage(EventType.JUMP_LOGIN))
                                }
                            }
                        }.lparams(dip(65), dip(65))
                        likeRecycle = recyclerView {
                            leftPadding = dip(15)
                            layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
                            // Liked-tag clicks go to presenter.clickItem, the same callback the
                            // tag list uses, so it gets positions from both lists.
                            adapter = CommonRecycleAdapter(
                                    createCustomHolder = { context, _ -> TagTextViewHolder.createHolder(context) },
                                    clickItem = { itemView, position -> presenter.clickItem(itemView, position) }
                            )
                            addItemDecoration(SpaceItemDecoration(dip(12)))
                        }.lparams(matchParent, wrapContent)
                        visibility = View.GONE
                    }.lparams(wrapContent, wrapContent) {
                        topMargin = dip(13)
                    }
                }

                recyclerView {
                    // The first read of the lazy bannerAdapter happens here, which creates it.
                    adapter = bannerAdapter
                    layoutManager = GridLayoutManager(context, 2).also {
                        it.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                            // The spans come from the presenter per position: with 2 spans, an
                            // item returning 2 fills a row, and two items returning 1 share a row.
                            override fun getSpanSize(position: Int) = presenter.getBannerSpanSize(position)
                        }
                    }
                }.lparams(matchParent, wrapContent) {
                    topMargin = dip(10)
                    bottomMargin = dip(7)
                }

                textView {
                    textResource = R.string.talent_recommended
                    textColorResource = R.color.color_FCDB00
                    textSize = 16f
                    typeface = Typeface.DEFAULT_BOLD
                }.lparams(wrapContent, wrapContent) {
                    bottomMargin = dip(6)
                }
                recyclerView {
                    layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
                    // The first read of userAdapter happens here; the row only wraps its content,
                    // and items are spaced 23dp apart.
                    adapter = userAdapter
                    addItemDecoration(SpaceItemDecoration(dip(23)))
                }.lparams(wrapContent, wrapContent) {
                    bottomMargin = dip(20)
                }
            }
        }.view

        // One holder for the current headView; createHeadHolder returns this same instance every
        // time it is called.
        headViewHolder = CommonViewHolder(headView)
        // Normal items forward their inner clicks, with the item, to itemClickItem, while
        // whole-row clicks go to clickItem.
        tagAdapter = HeadFootRecycleAdapter(
                createHeadHolder = { headViewHolder },
                createNormalHolder = { context, _ ->
                    DiscoverViewHolder.createHolder(
                            context
                    ) { itemView, position, item ->
                        presenter.itemClickItem(itemView, position, item)
                    }
                },
                clickItem = { itemView, position -> presenter.clickItem(itemView, position) }
        )

        return UI {
            relativeLayout {
                verticalLayout {
                    // The dimension is in pixels as a Float; toInt truncates it, so 56.7 becomes
                    // 56 px of bottom padding.
                    bottomPadding = resources.getDimension(R.dimen.mainBottomViewHeight).toInt()

                    linearLayout {
                        gravity = Gravity.CENTER_VERTICAL
                        // The click is set on the whole bar, so tapping the icon or the hint text
                        // opens SearchActivity.
                        onClick { startActivity<SearchActivity>() }
                        imageView {
                            scaleType = ImageView.ScaleType.FIT_CENTER
                            imageResource = R.drawable.icon_search
                        }.lparams(dip(12), dip(12)) {
                            leftMargin = dip(12)
                        }
                        searchTitle = textView {
                            textResource = R.string.search_hint
                            textColorResource = R.color.white_transparent
                            textSize = 13f
                            gravity = Gravity.CENTER_VERTICAL
                        }.lparams(matchParent, matchParent) {
                            leftMargin = dip(5)
                        }
                        backgroundResource = R.drawable.background_color2a2a3cround50
                    }.lparams(matchParent, dip(35)) {
                        leftMargin = dip(15)
                        rightMargin = dip(15)
                        topMargin = dip(35)
                        bottomMargin = dip(15)
                    }
                    recycleView = recyclerView {
                        horizontalPadding = dip(15)
                        layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
                        adapter = tagAdapter
                        addItemDecoration(SpaceItemDecoration(dip(10)))
                        // The event fires each time scrolling comes to rest, whether after a drag
                        // or a fling and in either direction, so it counts stops rather than
                        // upward pulls only.
                        addOnScrollListener(object : RecyclerView.OnScrollListener() {
                            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                                    UmengProxy.onEvent(context, UMengEventID.DISCOVER_PULL_UP.value)
                                }
                            }
                        })
                    }.lparams(matchParent, matchParent)
                }.lparams(matchParent, matchParent)
                // Added after the list inside the RelativeLayout, so when it is made visible it
                // draws on top of the list.
                promptImage = imageView {
                    imageResource = R.mipmap.icon_discover_prompt
                    visibility = View.GONE
                }.lparams(dip(156), dip(48)) {
                    leftMargin = dip(48)
                    topMargin = dip(130)
                }
            }
        }.view
    }

    /**
     * Lazily created on the header's first read; a talent click passes only the position to the
     * presenter.
     */
    val userAdapter by lazy {
        CommonRecycleAdapter(
                createCustomHolder = { context, _ -> AvatarHolder.createHolder(context) },
                clickItem = { _, position -> presenter.clickTalentItem(position) }
        )
    }

    /**
     * Banner clicks pass only the position; BannerViewHolder is built directly rather than through
     * a createHolder factory.
     */
    val bannerAdapter by lazy {
        CommonRecycleAdapter(
                createCustomHolder = { context, _ -> BannerViewHolder(context) },
                clickItem = { _, position -> presenter.clickBanner(position) }
        )
    }
}
