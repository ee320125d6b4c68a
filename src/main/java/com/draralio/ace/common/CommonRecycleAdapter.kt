/*
 * Adapts the base list adapter so callers supply behaviour as lambdas: a holder factory keyed by
 * context and view type, an optional click callback, an optional item-to-type mapper and an
 * optional count supplier. onCreateViewHolder builds each holder and wires clicks, and
 * onBindViewHolder then fills it per item. Item count and view type fall back to the data list and
 * the base class when their lambda is absent.
 */
package com.draralio.ace.common

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.draralio.ace.base.BaseRecycleAdapter
import com.draralio.ace.base.BaseViewHolder

open class CommonRecycleAdapter: BaseRecycleAdapter<BaseViewHolder> {
    val createCustomHolder: (Context, Int) -> BaseViewHolder
    var clickItem: ((View, Int) -> Unit)? = null
    private var getType: ((Any) -> Int)? = null
    /**
     * Set only by the second constructor. When present it overrides the data size, and positions
     * past the end of data are then skipped by onBindViewHolder.
     */
    private var itemCount: (() -> Int)? = null


    constructor(createCustomHolder: (Context, Int) -> BaseViewHolder, clickItem: (View, Int) -> Unit, getType: ((Any) -> Int)? = null): super() {
        this.clickItem = clickItem
        this.createCustomHolder = createCustomHolder
        this.getType = getType
    }

    constructor(createCustomHolder: (Context, Int) -> BaseViewHolder, itemCount: () -> Int, clickItem: ((View, Int) -> Unit)) {
        this.createCustomHolder = createCustomHolder
        this.clickItem = clickItem
        this.itemCount = itemCount
    }

    constructor(createCustomHolder: (Context, Int) -> BaseViewHolder) {
        this.createCustomHolder = createCustomHolder
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val holder: BaseViewHolder = createCustomHolder(parent.context, viewType)
        // Copied to a local so the non-null smart cast holds inside the listener lambda, since the
        // property is a var.
        val clickItem = clickItem
        if (clickItem != null){
            // adapterPosition is read when the click happens, so the callback gets the holder's
            // current position even after the holder is rebound.
            holder.itemView.setOnClickListener { v -> clickItem(v, holder.adapterPosition) }
            holder.proxyClick()
        }
        return holder
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        if (data == null) return
        val item = data?.getOrNull(position)?: return
        holder.bindViewHolder(position, item, this.data)
    }

    override fun getItemCount(): Int {
        return itemCount?.invoke() ?: data?.size ?: 0
    }

    override fun getItemViewType(position: Int): Int {
        // With no mapper, or no item at this position, the base class decides the type.
        return (data?.getOrNull(position)?.let { getType?.invoke(it) }) ?: super.getItemViewType(position)
    }
}
