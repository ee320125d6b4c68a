package com.draralio.ace.base;

import android.support.v7.widget.RecyclerView;

import java.util.List;

/**
 * Base of the project's adapters: holds the list shown and swaps it in setNewData.
 * The list stays null until the first setNewData, and is kept as given, so callers
 * compare it with their own lists and announce later inserts on it.
 * The holders hear when their row enters and leaves the window.
 */
public abstract class BaseRecycleAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private List<?> data;

    public List<?> getData() {
        return data;
    }

    public void setNewData(List<?> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public void onViewAttachedToWindow(VH holder) {
        if (holder instanceof BaseViewHolder) ((BaseViewHolder) holder).onViewAttachedToWindow();
    }

    @Override
    public void onViewDetachedFromWindow(VH holder) {
        if (holder instanceof BaseViewHolder) ((BaseViewHolder) holder).onViewDetachedFromWindow();
    }
}
