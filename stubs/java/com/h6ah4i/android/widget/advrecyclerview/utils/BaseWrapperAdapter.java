/*
 * Stand-in for the Advanced RecyclerView library (advrecyclerview, API before 0.8), written for this
 * project (com.h6ah4i.android.widget.advrecyclerview.utils.BaseWrapperAdapter): an adapter that
 * passes everything to the adapter it wraps and passes that adapter's change notices on.
 */
package com.h6ah4i.android.widget.advrecyclerview.utils;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class BaseWrapperAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private RecyclerView.Adapter<VH> mWrappedAdapter;

    private final RecyclerView.AdapterDataObserver mObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            onHandleWrappedAdapterChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            onHandleWrappedAdapterItemRangeChanged(positionStart, itemCount, null);
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            onHandleWrappedAdapterItemRangeChanged(positionStart, itemCount, payload);
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            onHandleWrappedAdapterItemRangeInserted(positionStart, itemCount);
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            onHandleWrappedAdapterItemRangeRemoved(positionStart, itemCount);
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            onHandleWrappedAdapterRangeMoved(fromPosition, toPosition, itemCount);
        }
    };

    public BaseWrapperAdapter(RecyclerView.Adapter<VH> adapter) {
        mWrappedAdapter = adapter;
        mWrappedAdapter.registerAdapterDataObserver(mObserver);
        super.setHasStableIds(mWrappedAdapter.hasStableIds());
    }

    public RecyclerView.Adapter<VH> getWrappedAdapter() {
        return mWrappedAdapter;
    }

    public boolean isWrappedAdapterAlive() {
        return mWrappedAdapter != null;
    }

    /** Stops listening to the wrapped adapter and lets it go. */
    public void release() {
        onRelease();
        if (mWrappedAdapter != null) {
            mWrappedAdapter.unregisterAdapterDataObserver(mObserver);
        }
        mWrappedAdapter = null;
    }

    protected void onRelease() {
    }

    protected void onHandleWrappedAdapterChanged() {
        notifyDataSetChanged();
    }

    protected void onHandleWrappedAdapterItemRangeChanged(int positionStart, int itemCount, Object payload) {
        notifyItemRangeChanged(positionStart, itemCount, payload);
    }

    protected void onHandleWrappedAdapterItemRangeInserted(int positionStart, int itemCount) {
        notifyItemRangeInserted(positionStart, itemCount);
    }

    protected void onHandleWrappedAdapterItemRangeRemoved(int positionStart, int itemCount) {
        notifyItemRangeRemoved(positionStart, itemCount);
    }

    protected void onHandleWrappedAdapterRangeMoved(int fromPosition, int toPosition, int itemCount) {
        // For a move of more than one item, the library's wrapper throws IllegalStateException;
        // this stub calls notifyDataSetChanged instead.
        if (itemCount == 1) {
            notifyItemMoved(fromPosition, toPosition);
        } else {
            notifyDataSetChanged();
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        if (isWrappedAdapterAlive()) {
            mWrappedAdapter.onAttachedToRecyclerView(recyclerView);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        if (isWrappedAdapterAlive()) {
            mWrappedAdapter.onDetachedFromRecyclerView(recyclerView);
        }
    }

    @Override
    public void onViewAttachedToWindow(VH holder) {
        if (isWrappedAdapterAlive()) {
            mWrappedAdapter.onViewAttachedToWindow(holder);
        }
    }

    @Override
    public void onViewDetachedFromWindow(VH holder) {
        if (isWrappedAdapterAlive()) {
            mWrappedAdapter.onViewDetachedFromWindow(holder);
        }
    }

    @Override
    public void onViewRecycled(VH holder) {
        if (isWrappedAdapterAlive()) {
            mWrappedAdapter.onViewRecycled(holder);
        }
    }

    @Override
    public boolean onFailedToRecycleView(VH holder) {
        return isWrappedAdapterAlive() && mWrappedAdapter.onFailedToRecycleView(holder);
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        return mWrappedAdapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        onBindViewHolder(holder, position, java.util.Collections.emptyList());
    }

    @Override
    public void onBindViewHolder(VH holder, int position, List<Object> payloads) {
        if (isWrappedAdapterAlive()) {
            mWrappedAdapter.onBindViewHolder(holder, position, payloads);
        }
    }

    @Override
    public int getItemCount() {
        return isWrappedAdapterAlive() ? mWrappedAdapter.getItemCount() : 0;
    }

    @Override
    public long getItemId(int position) {
        return mWrappedAdapter.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        return mWrappedAdapter.getItemViewType(position);
    }
}
