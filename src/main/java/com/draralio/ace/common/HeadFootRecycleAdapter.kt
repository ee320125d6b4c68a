/*
 * Shows the data list with an optional header row at position 0 and an optional footer row at the
 * end, each present only when its factory is given. getItemCount adds one row per factory,
 * getItemViewType picks the head, foot or item type, and onCreateViewHolder builds the matching
 * holder. Binding and clicks shift adapter positions back by one when a header exists, so callers
 * see data indices.
 */
package com.draralio.ace.common

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.draralio.ace.base.BaseRecycleAdapter
import com.draralio.ace.base.BaseViewHolder

open class HeadFootRecycleAdapter(val createHeadHolder: ((Context) -> BaseViewHolder)? = null,
                                  val createNormalHolder: (Context, Int) -> BaseViewHolder,
                                  var getType: ((Any) -> Int)? = null,
                                  val createFootHolder: ((Context) -> BaseViewHolder)? = null,
                                  var clickItem: ((View, Int) -> Unit)? = null) : BaseRecycleAdapter<BaseViewHolder>() {


    /**
     * Fixed view-type codes. Values returned by getType should differ from 100 and 102, because
     * onCreateViewHolder sends those codes to the header and footer factories.
     */
    private val head: Int = 100
    private val normal: Int = 101
    private val foot: Int = 102

    /**
     * Told of each holder as it comes on screen (the comment panel reports every comment shown).
     */
    var viewAttachedToWindowListener: ((BaseViewHolder) -> Unit)? = null

    override fun onViewAttachedToWindow(holder: BaseViewHolder) {
        super.onViewAttachedToWindow(holder)
        viewAttachedToWindowListener?.invoke(holder)
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        if (createHeadHolder == null) {
            val data = data ?: return
            if (position >= data.size) return
            val item = data[position] ?: return
            holder.bindViewHolder(position, item, data)
        } else {
            // With a header, adapter position 3 binds data index 2, and position 0 (the header) is
            // never bound here.
            val index = position - 1
            val data = data ?: return
            if (index >= data.size || position == 0) return
            val item = data[index] ?: return
            holder.bindViewHolder(index, item, data)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {

        // The !! calls rely on getItemViewType returning head or foot only when the matching
        // factory is non-null.
        val holder = if (viewType == head) createHeadHolder!!.invoke(parent.context)
        else if (viewType == foot) createFootHolder!!.invoke(parent.context)
        else createNormalHolder(parent.context, viewType)

        val clickItem = clickItem
        if (viewType != head && viewType != foot && clickItem != null) {
            // Subtracting the header row makes the callback receive a data index, so adapter
            // position 1 reports 0.
            holder.itemView.setOnClickListener { v -> clickItem(v, holder.adapterPosition - (if (createHeadHolder == null) 0 else 1)) }
            holder.proxyClick()
        }
        return holder
    }

    override fun getItemViewType(position: Int): Int {
        val data = data
        val getType = getType

        // The header check comes first, then the footer at the last row. For example, with both
        // factories and 3 items the count is 5: position 0 is head, 4 is foot, and 1 to 3 map to
        // data 0 to 2.
        return if (position == 0 && createHeadHolder != null) head
            else if (position == itemCount - 1 && createFootHolder != null) foot
            else if (getType == null || data == null || data.isEmpty()) normal
            else {
                val pos = if (createHeadHolder == null) position else (position - 1)
                (data[pos]?.let { getType.invoke(it) }) ?: normal
            }
    }

    override fun getItemCount(): Int {
        return (data?.size ?: 0) + (if (createFootHolder == null) 0 else 1) + (if (createHeadHolder == null) 0 else 1)
    }
}
