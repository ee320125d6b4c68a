/*
 * Builds and binds one row of the hot search list: a header with a tag title and an enter link,
 * above a side-scrolling strip of video thumbnails. createHolder builds the views in code with
 * Anko, giving them fixed ids, and attaches a CommonRecycleAdapter to the inner list. The holder
 * then finds those same views lazily by id. bindViewHolder puts the item's title in the tag and
 * hands its video items to that adapter, while proxyClick routes taps on the arrow and its label
 * to the base class listener.
 */
package com.draralio.ace.search

import android.content.Context
import android.graphics.Color
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.draralio.ace.R
import com.draralio.ace.base.BaseViewHolder
import com.draralio.ace.common.CommonRecycleAdapter
import com.draralio.ace.common.SpaceItemDecoration
import com.draralio.ace.main.discover.DiscoverImageViewHolder
import com.draralio.ace.umeng.UmengProxy
import com.draralio.common.utils.UMengEventID
import com.draralio.net.entity.ChallengeListEntity

import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.recyclerview.v7.recyclerView

class HotViewHolder(itemView: View) : BaseViewHolder(itemView) {

    /**
     * Row position saved on each bind, so code holding this holder can tell which hot row it
     * shows.
     */
    var index: Int = 0;

    /**
     * These lazy lookups find views only by the ids that createHolder assigns, so a view built any
     * other way would not contain them.
     */
    private val enterLabel: TextView by lazy {
        itemView.findViewById<TextView>(R.id.discover_item_right_num)
    }

    private val tag: TextView by lazy {
        itemView.findViewById<TextView>(R.id.discover_item_tag_text)
    }

    private val enter: ImageView by lazy {
        itemView.findViewById<ImageView>(R.id.discover_item_right_enter)
    }

    private val videoRecycle: RecyclerView by lazy {
        itemView.findViewById<RecyclerView>(R.id.discover_item_recycle)
    }

    private val tagContainer: LinearLayout by lazy {
        itemView.findViewById<LinearLayout>(R.id.search_hot_item_tag_container)
    }

    private val tagIcon: ImageView by lazy {
        itemView.findViewById<ImageView>(R.id.search_hot_item_tag_icon)
    }

    /**
     * The arrow icon and the text beside it share one listener, so a tap on either does the same
     * thing.
     */
    override fun proxyClick() {
        enter.setOnClickListener(onClickListener)
        enterLabel.setOnClickListener(onClickListener)
    }

    override fun bindViewHolder(position: Int, data: Any, dataList: Any) {
        super.bindViewHolder(position, data, dataList)
        index = position
        // Data of any other type is ignored, and the row keeps whatever it showed before.
        if (data is ChallengeListEntity.Item) {
            tag.text = data.title

            // When the entity or its item list is null the method returns before touching the
            // adapter, so a recycled holder keeps showing the videos of the row it was last bound
            // to.
            val listEntity = data.videoListEntity ?: return
            val items = listEntity.data?.items ?: return

            (videoRecycle.adapter as? CommonRecycleAdapter)?.setNewData(items)
        }
    }

    /**
     * Refreshes the whole nested strip by calling notifyDataSetChanged, and does nothing if the
     * adapter is not a CommonRecycleAdapter.
     */
    fun notifyItemVideo(start: Int, size: Int) {
        (videoRecycle.adapter as? CommonRecycleAdapter)?.notifyDataSetChanged()
    }

    companion object {

        /**
         * itemRecycleClick, when given, receives the tapped thumbnail view, its position and this
         * row's root layout, so the caller can tell which hot row the tap came from.
         */
        fun createHolder(context: Context, itemRecycleClick: ((View, Int, View) -> Unit)? = null): HotViewHolder {
            return HotViewHolder(context.verticalLayout {
                bottomPadding = dip(3)
                relativeLayout {
                    imageView {
                        padding = dip(2)
                        id = R.id.discover_item_right_enter
                        imageResource = R.mipmap.back_right_white
                    }.lparams(dip(16), dip(16)) {
                        addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                        addRule(RelativeLayout.CENTER_VERTICAL)
                        rightMargin = dip(2)
                    }

                    textView {
                        text = "进入"
                        id = R.id.discover_item_right_num
                        textColor = Color.WHITE
                        textSize = 14f
                        rightPadding = dip(2)
                    }.lparams(wrapContent, wrapContent) {
                        addRule(RelativeLayout.LEFT_OF, R.id.discover_item_right_enter)
                        addRule(RelativeLayout.CENTER_VERTICAL)
                    }

                    // Tag pill: the 60dp right margin keeps it from running under the label and
                    // arrow, and a single line with end ellipsis cuts off long titles instead of
                    // growing past the 26dp header height.
                    linearLayout {
                        gravity = Gravity.CENTER
                        backgroundResource = R.drawable.background_black_transparent_round3
                        horizontalPadding = dip(12)
                        verticalPadding = dip(3)
                        id = R.id.search_hot_item_tag_container
                        imageView {
                            id = R.id.search_hot_item_tag_icon
                            imageResource = R.mipmap.icon_tag
                        }.lparams(dip(13), dip(15))
                        textView {
                            textSize = 14f
                            id = R.id.discover_item_tag_text
                            textColor = Color.WHITE
                            singleLine = true
                            ellipsize = TextUtils.TruncateAt.END
                        }
                    }.lparams(wrapContent, wrapContent) {
                        rightMargin = dip(60)
                        addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                        addRule(RelativeLayout.CENTER_VERTICAL)
                    }
                }.lparams(matchParent, dip(26)) {
                    rightMargin = dip(15)
                    leftMargin = dip(15)
                }

                recyclerView {
                    id = R.id.discover_item_recycle
                    adapter = CommonRecycleAdapter({ context, _ ->
                        return@CommonRecycleAdapter DiscoverImageViewHolder.createHolder(context)
                    }, { itemView, position ->
                        itemRecycleClick?.invoke(itemView, position, this@verticalLayout)
                    })
                    addOnScrollListener(object : RecyclerView.OnScrollListener() {
                        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                            // Sends one analytics event each time the strip comes to rest after a
                            // scroll, not on every scroll frame.
                            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                                UmengProxy.onEvent(context, UMengEventID.SEARCH_HOT_VIDEO_SLIDE.value)
                            }
                        }
                    })
                    addItemDecoration(SpaceItemDecoration(dip(8)))
                    // The horizontal layout manager plus the 8dp spacing decoration make the
                    // side-scrolling thumbnail strip.
                    layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                }.lparams(matchParent, wrapContent) {
                    topMargin = dip(12)
                    rightMargin = dip(15)
                    leftMargin = dip(15)
                }
            })
        }

    }
}
