/*
 * Builds one row of a discover list in code with Anko: a 20dp header holding a tag icon, the tag
 * name, a count and a right arrow, above a horizontal list of DiscoverImageViewHolder items.
 * createHolder lays out the views with fixed ids, and the holder later finds those views by id and
 * fills them from a TagEntity in bindViewHolder. A click on an inner item goes to itemRecycleClick
 * together with this row's root view. Each time the inner list stops scrolling, an analytics event
 * is sent.
 */
package com.draralio.ace.main.discover

import android.content.Context
import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.draralio.ace.R
import com.draralio.ace.base.BaseViewHolder
import com.draralio.ace.common.CommonRecycleAdapter
import com.draralio.ace.common.SpaceItemDecoration
import com.draralio.ace.umeng.UmengProxy
import com.draralio.common.utils.UMengEventID
import com.draralio.net.entity.TagEntity

import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

class DiscoverViewHolder(itemView: View) : BaseViewHolder(itemView) {

    companion object {

        /**
         * itemRecycleClick may be null, in which case clicks on inner items are dropped.
         */
        fun createHolder(
            context: Context,
            itemRecycleClick: ((view: View, position: Int, parent: View) -> Unit)? = null
        ): DiscoverViewHolder {
            return with(context) {
                verticalLayout {

                    relativeLayout {
                        imageView {
                            imageResource = R.mipmap.icon_tag
                        }.lparams(dip(13), dip(13)) {
                            addRule(RelativeLayout.CENTER_VERTICAL)
                        }

                        textView {
                            id = R.id.discover_item_tag_text
                            textColor = Color.WHITE
                            textSize = 14f
                        }.lparams(wrapContent, wrapContent) {
                            leftMargin = dip(15)
                            addRule(RelativeLayout.CENTER_VERTICAL)
                        }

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
                            text = "666"
                            id = R.id.discover_item_right_num
                            textColor = Color.WHITE
                            textSize = 14f
                            rightPadding = dip(2)
                        }.lparams(wrapContent, wrapContent) {
                            addRule(RelativeLayout.LEFT_OF, R.id.discover_item_right_enter)
                            addRule(RelativeLayout.CENTER_VERTICAL)
                        }

                    }.lparams(matchParent, dip(20))

                    recyclerView {
                        id = R.id.discover_item_recycle
                        adapter = CommonRecycleAdapter({ ctx, _ ->
                            DiscoverImageViewHolder.createHolder(ctx)
                        }, { v, p ->
                            itemRecycleClick?.invoke(v, p, this@verticalLayout)
                        })

                        // report a horizontal swipe once the list comes to rest
                        addOnScrollListener(object : RecyclerView.OnScrollListener() {
                            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                                // This fires on every change back to idle, so one event is sent
                                // when each drag or fling settles, not one per item passed.
                                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                                    UmengProxy.onEvent(context, UMengEventID.DISCOVER_PULL_LEFT.value)
                                }
                            }
                        })
                        addItemDecoration(SpaceItemDecoration(dip(8)))
                        // The list is horizontal and not reversed, so item 0 sits at the left.
                        layoutManager = android.support.v7.widget.LinearLayoutManager(
                            context,
                            android.support.v7.widget.LinearLayoutManager.HORIZONTAL,
                            false
                        )

                    }.lparams(matchParent, wrapContent) {
                        topMargin = dip(8)
                    }

                }

            }.run {
                // The row's root verticalLayout becomes itemView. The lazy lookups below depend on
                // the ids set above.
                DiscoverViewHolder(this)
            }
        }
    }


    /**
     * The lookup runs on first access and is then cached. If the id is missing, !! throws at that
     * first access.
     */
    private val number by lazy {
        itemView.findViewById<TextView>(R.id.discover_item_right_num)!!
    }
    private val tag by lazy {
        itemView.findViewById<TextView>(R.id.discover_item_tag_text)!!
    }
    private val enter by lazy {
        itemView.findViewById<ImageView>(R.id.discover_item_right_enter)!!
    }
    private val videoRecycle by lazy {
        itemView.findViewById<RecyclerView>(R.id.discover_item_recycle)!!
    }

    /**
     * Holds the last bound adapter position, updated on every bind, even when the data is not a
     * TagEntity.
     */
    var index = 0

    /**
     * Only the arrow and the count share the base click listener. The tag text and icon are not
     * wired here.
     */
    override fun proxyClick() {
        enter.setOnClickListener(onClickListener)
        number.setOnClickListener(onClickListener)

    }

    override fun bindViewHolder(position: Int, data: Any, dataList: Any) {
        super.bindViewHolder(position, data, dataList)
        index = position
        // Any other data type returns after the base bind, so the texts and inner list keep their
        // earlier values, or "666" on a fresh row.
        if (data !is TagEntity) return
        tag.text = data.tagName
        // A null at any level gives "0". For example, if videoList is null, the count shows "0".
        number.text = (data.videoList?.data?.total ?: 0).toString()
        (data.videoList?.data?.items)?.let {
            (videoRecycle.adapter as? CommonRecycleAdapter)?.setNewData(it)
        }

    }

    /**
     * The whole inner list is redrawn, and only when its adapter is a CommonRecycleAdapter. With
     * any other adapter, nothing happens.
     */
    fun notifyItemVideo(start: Int, size: Int) {
        (videoRecycle.adapter as? CommonRecycleAdapter)?.notifyDataSetChanged()

    }
}
