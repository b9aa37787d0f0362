/*
 * Stand-in written for this project (part of its variant of the Advanced RecyclerView library's
 * drag support): the wrapper adapter RecyclerViewDragDropManager.createWrappedAdapter returns.
 * While an item is dragged the wrapper shows it at the position it is dragged to, the other items
 * shifted around it, without touching the wrapped adapter; on the drop the wrapped adapter's
 * onMoveItem gets the original and the final position.
 */
package com.h6ah4i.android.widget.advrecyclerview.draggable;

import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.utils.BaseWrapperAdapter;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import java.util.List;

class DraggableItemWrapperAdapter<VH extends RecyclerView.ViewHolder> extends BaseWrapperAdapter<VH> {
    private int mDragFrom = RecyclerView.NO_POSITION;
    private int mDragTo = RecyclerView.NO_POSITION;
    private boolean mMovingItem;
    private RecyclerViewDragDropManager mManager;

    DraggableItemWrapperAdapter(RecyclerViewDragDropManager manager, RecyclerView.Adapter<VH> adapter) {
        super(adapter);
        mManager = manager;
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        mManager = null;
    }

    @SuppressWarnings("unchecked")
    DraggableItemAdapter<RecyclerView.ViewHolder> draggableAdapter() {
        return WrapperAdapterUtils.findWrappedAdapter(getWrappedAdapter(), DraggableItemAdapter.class);
    }

    boolean isDragging() {
        return mDragFrom != RecyclerView.NO_POSITION;
    }

    /** The wrapped adapter's position of the item shown at this position. */
    private int convert(int position) {
        if (!isDragging()) {
            return position;
        }
        int from = mDragFrom;
        int to = mDragTo;
        if (from == to) {
            return position;
        }
        if (position == to) {
            return from;
        }
        if (from < to) {
            return (position >= from && position < to) ? position + 1 : position;
        } else {
            return (position > to && position <= from) ? position - 1 : position;
        }
    }

    void startDrag(int position) {
        mDragFrom = position;
        mDragTo = position;
    }

    void moveDrag(int toPosition) {
        int old = mDragTo;
        if (old == toPosition) {
            return;
        }
        mDragTo = toPosition;
        notifyItemMoved(old, toPosition);
    }

    /** Ends the drag; when dropped, the wrapped adapter moves the item. */
    void finishDrag(boolean drop) {
        int from = mDragFrom;
        int to = mDragTo;
        mDragFrom = RecyclerView.NO_POSITION;
        mDragTo = RecyclerView.NO_POSITION;
        if (from == RecyclerView.NO_POSITION || from == to) {
            return;
        }
        if (drop) {
            DraggableItemAdapter<RecyclerView.ViewHolder> adapter = draggableAdapter();
            if (adapter != null) {
                // The item already shows at its new place; the adapter's own change notices would
                // move it a second time, so they are replaced by one refresh below.
                mMovingItem = true;
                try {
                    adapter.onMoveItem(from, to);
                } finally {
                    mMovingItem = false;
                }
            }
        }
        notifyDataSetChanged();
    }

    private boolean onWrappedChange() {
        if (mMovingItem) {
            return true;
        }
        if (isDragging() && mManager != null) {
            // The data changed under the drag: the drag ends where it is, without a drop.
            mManager.cancelDragForDataChange();
            mDragFrom = RecyclerView.NO_POSITION;
            mDragTo = RecyclerView.NO_POSITION;
            notifyDataSetChanged();
            return true;
        }
        return false;
    }

    @Override
    protected void onHandleWrappedAdapterChanged() {
        if (!onWrappedChange()) {
            super.onHandleWrappedAdapterChanged();
        }
    }

    @Override
    protected void onHandleWrappedAdapterItemRangeChanged(int positionStart, int itemCount, Object payload) {
        if (!onWrappedChange()) {
            super.onHandleWrappedAdapterItemRangeChanged(positionStart, itemCount, payload);
        }
    }

    @Override
    protected void onHandleWrappedAdapterItemRangeInserted(int positionStart, int itemCount) {
        if (!onWrappedChange()) {
            super.onHandleWrappedAdapterItemRangeInserted(positionStart, itemCount);
        }
    }

    @Override
    protected void onHandleWrappedAdapterItemRangeRemoved(int positionStart, int itemCount) {
        if (!onWrappedChange()) {
            super.onHandleWrappedAdapterItemRangeRemoved(positionStart, itemCount);
        }
    }

    @Override
    protected void onHandleWrappedAdapterRangeMoved(int fromPosition, int toPosition, int itemCount) {
        if (!onWrappedChange()) {
            super.onHandleWrappedAdapterRangeMoved(fromPosition, toPosition, itemCount);
        }
    }

    @Override
    public void onBindViewHolder(VH holder, int position, List<Object> payloads) {
        super.onBindViewHolder(holder, convert(position), payloads);
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(convert(position));
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(convert(position));
    }
}
