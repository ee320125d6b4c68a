/*
 * Builds a music list header with three parts stacked vertically: a four-column grid of genres, a
 * grey divider and a three-tab strip. updateView keeps the full genre list in data and gives the
 * grid a shortened copy in rangeData, which ends in an extra cell labelled rangeText. Tapping that
 * extra cell at index 7 replaces the grid contents with the full list. The optional itemClick
 * callback receives every other grid tap and every tab selection; for tab selections the view
 * passed in is the tab layout itself.
 */
package com.draralio.ace.selectMusic.musicList.head

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.draralio.ace.R
import com.draralio.ace.common.CommonRecycleAdapter
import com.draralio.ace.common.SpaceItemDecoration
import com.draralio.net.entity.MusicGenreEntity
import com.draralio.net.entity.MusicGenreListEntity
import com.draralio.widget.AceTabLayout
import com.draralio.widget.LineView
import java.util.ArrayList
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

class MusicHeadView(context: Context, itemClick: ((view: View, position: Int) -> Unit)? = null) : FrameLayout(context) {

    private lateinit var recycle: RecyclerView
    lateinit var tabLayout: AceTabLayout
    /**
     * The same list instance is given to the adapter here and again by updateView, which clears
     * and refills it in place.
     */
    private val rangeData: MutableList<MusicGenreEntity> = ArrayList()
    private var range = 7
    private val rangeText = "更多"
    /**
     * Holds the full genre list from the most recent updateView and is null until then.
     */
    private var data: List<MusicGenreEntity>? = null

    init {
        verticalLayout {
            recycle = recyclerView {
                id = R.id.music_recycle_head
                leftPadding = dip(30)
                rightPadding = dip(30)
                adapter = CommonRecycleAdapter(
                        { context, _ ->
                            HeadItemHolder.createHolder(context)
                        },
                        { view, i ->
                            // The last cell of the shortened list expands to the full genre list
                            if (i == 7 && view.findViewById<TextView>(R.id.music_recycle_head_item_text)?.text == rangeText) {
                                // If no full list has been loaded yet, the tap does nothing and is
                                // not passed on.
                                data?.let { data ->
                                    (adapter as CommonRecycleAdapter).setNewData(data)
                                }
                            } else {
                                // Other cells land here, including index 7 after the full list is
                                // shown, because its text is then a real genre name.
                                itemClick?.invoke(view, i)
                            }
                        }
                )
                (adapter as CommonRecycleAdapter).setNewData(rangeData)
                addItemDecoration(SpaceItemDecoration(dip(20), dip(21)))
                // With four columns, seven genres plus the extra cell fill exactly two rows.
                layoutManager = GridLayoutManager(context, 4)
            }

            ankoView({ LineView(it) }, theme = 0) {
                setBackgroundResource(R.color.color_F2)
            }.lparams(width = matchParent, height = dip(10)) {
                topMargin = dip(16)
            }

            tabLayout = ankoView({ AceTabLayout(it) }, theme = 0) {
                tabItem(resources.getString(R.string.music_tab_hot))
                tabItem(resources.getString(R.string.music_tab_collection))
                tabItem(resources.getString(R.string.music_tab_local))
                // Tab positions use the same callback as grid taps, so a receiver can only tell
                // them apart by the view argument.
                onTabSelectBefore = { position ->
                    itemClick?.invoke(this, position)
                }

                textColor = ContextCompat.getColor(context, R.color.color_666)
                textSelectColor = ContextCompat.getColor(context, R.color.colorAccent)
                indicatorColor = ContextCompat.getColor(context, R.color.colorAccent)
                indicatorHeight = dip(2)
                indicatorWith = dip(54)
                textSize = 14F
                textSelectSize = 14F
                space = dip(43)
                indicatorBottom = dip(5)

            }.lparams(width = matchParent, height = dip(40))
        }

        layoutParams = FrameLayout.LayoutParams(matchParent, wrapContent)
    }

    /**
     * Example: with 10 genres and range 7, the grid shows genres 0 to 6 plus the extra cell at
     * index 7. With 5 genres, it shows all five and no extra cell. If entity.data or items is
     * null, nothing changes.
     */
    fun updateView(entity: MusicGenreListEntity, range: Int = 7) {
        // The field is set to 7 whatever the argument is; only the argument decides where the list
        // is cut.
        this.range = 7
        entity.data?.items?.let {
            data = it
            rangeData.clear()
            // The comparison is strict, so exactly seven genres are shown in full without the
            // extra cell.
            if (it.size > range) {
                rangeData.addAll(it.subList(0, range))
                MusicGenreEntity().apply {
                    this.genreName = rangeText
                    rangeData.add(this)
                }
            } else rangeData.addAll(it)
            (recycle.adapter as CommonRecycleAdapter).setNewData(rangeData)
        }
    }

}
