/*
 * Shows one tag category as a title above a horizontal row of tag tiles. createHolder builds a
 * vertical layout holding the title and a RecyclerView whose CommonRecycleAdapter is made once per
 * holder and produces TagTextViewHolder tiles. bindViewHolder then only swaps that adapter's data.
 * Tile clicks go to the optional itemRecycleClick callback together with this row's root view, and
 * notifyItem lets a caller redraw one tile after its entity changes.
 */
package com.draralio.ace.main.discover.tagChoose

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.draralio.ace.R
import com.draralio.ace.base.BaseViewHolder
import com.draralio.ace.common.CommonRecycleAdapter
import com.draralio.ace.common.SpaceItemDecoration
import com.draralio.net.entity.AllTagListEntity

import org.jetbrains.anko.dip
import org.jetbrains.anko.find
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout

class TagViewHolder(itemView:View):BaseViewHolder(itemView){

    /**
     * Resolved lazily by the id set in createHolder; the adapter attached to it is reused across
     * binds.
     */
    private val textRecycle  by lazy {
        itemView.find<RecyclerView>(R.id.tag_choose_textRecycle)
    }

    private val category by lazy {
        itemView.find<TextView>(R.id.tag_choose_category)
    }


    /**
     * Ignores data that is not an AllTagListEntity.Item, and skips the tag update if the
     * RecyclerView holds some other adapter type.
     */
    override fun bindViewHolder(position: Int, data: Any, dataList: Any) {
        super.bindViewHolder(position, data, dataList)
        if (data is AllTagListEntity.Item){
            category.setText(data.categoryName)
            val rAdapter = textRecycle.adapter
            if (rAdapter is CommonRecycleAdapter) {
                rAdapter.setNewData(data.tags)
            }
        }

    }

    /**
     * itemIndex is a position within this row's tag list, not the outer list; nothing happens
     * unless the adapter is a CommonRecycleAdapter.
     */
    fun notifyItem(itemIndex:Int){
        val rAdapter = textRecycle.adapter
        if (rAdapter is CommonRecycleAdapter) {
            rAdapter.notifyItemChanged(itemIndex)
        }
    }

    companion object {
        /**
         * itemRecycleClick receives the clicked view, its position in the row and the row's root
         * layout, which is this holder's itemView, so a caller can tell which category row the
         * click came from; when it is null, clicks stop here.
         */
        fun createHolder(ctx: Context, itemRecycleClick: ((View,Int,View)->Unit)? = null) = TagViewHolder(
                ctx.verticalLayout{

                        textView {
                            id = R.id.tag_choose_category
                            textSize = 15f
                            textColor = 0xffffffff.toInt()
                        }
                        recyclerView {
                            id = R.id.tag_choose_textRecycle
                            layoutManager = LinearLayoutManager(ctx, LinearLayoutManager.HORIZONTAL, false)
                            // The factory ignores its second argument and makes a
                            // TagTextViewHolder from the given context.
                            adapter = CommonRecycleAdapter({ itemContext, _ ->
                                TagTextViewHolder.createHolder(itemContext)
                            }, { view, position->
                                itemRecycleClick?.invoke(view,position,this@verticalLayout)
                            })
                            // Adds 15dp spacing between tiles through SpaceItemDecoration; the row
                            // itself is wrap-content with a 10dp gap below the title.
                            addItemDecoration(SpaceItemDecoration(dip(15)))
                        }.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dip(10) }

                })
    }

}
