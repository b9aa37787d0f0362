/*
 * Stand-in for the Advanced RecyclerView library (advrecyclerview, API before 0.8), written for this
 * project (com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager): lets
 * the user drag a RecyclerView item to another position, done by an androidx ItemTouchHelper.
 *
 * A touch where the adapter's onCheckCanStartDrag says yes (its drag handle) starts the drag at
 * once; the item follows the finger (the list scrolls at its edges) and the others make room,
 * within the adapter's ItemDraggableRange. On the drop the adapter's onMoveItem is called once with
 * the original and the final position.
 */
package com.h6ah4i.android.widget.advrecyclerview.draggable;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

public class RecyclerViewDragDropManager {
    private RecyclerView mRecyclerView;
    private DraggableItemWrapperAdapter<?> mWrapperAdapter;
    private ItemTouchHelper mItemTouchHelper;
    private ItemDraggableRange mDraggableRange;
    private boolean mDragging;
    private boolean mDropCanceled;
    private boolean mReleased;

    private final ItemTouchHelper.Callback mCallback = new ItemTouchHelper.Callback() {
        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            int dragFlags;
            if (layoutManager instanceof LinearLayoutManager
                    && ((LinearLayoutManager) layoutManager).getOrientation() == RecyclerView.VERTICAL
                    && !(layoutManager instanceof androidx.recyclerview.widget.GridLayoutManager)) {
                dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            } else if (layoutManager instanceof LinearLayoutManager
                    && !(layoutManager instanceof androidx.recyclerview.widget.GridLayoutManager)) {
                dragFlags = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            } else {
                dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            }
            return makeMovementFlags(dragFlags, 0);
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                              RecyclerView.ViewHolder target) {
            if (!mDragging || mWrapperAdapter == null) {
                return false;
            }
            int to = target.getAdapterPosition();
            if (to == RecyclerView.NO_POSITION) {
                return false;
            }
            if (mDraggableRange != null && !mDraggableRange.checkInRange(to)) {
                return false;
            }
            mWrapperAdapter.moveDrag(to);
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            if (!mDragging) {
                return;
            }
            mDragging = false;
            final boolean drop = !mDropCanceled;
            mDropCanceled = false;
            mDraggableRange = null;
            // The drop changes the adapter, which must not happen while the list lays out or
            // draws, so it waits for the next loop.
            final DraggableItemWrapperAdapter<?> adapter = mWrapperAdapter;
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    if (adapter != null && adapter.isWrappedAdapterAlive()) {
                        adapter.finishDrag(drop);
                    }
                }
            });
        }
    };

    private final RecyclerView.OnItemTouchListener mStartListener = new RecyclerView.OnItemTouchListener() {
        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN && !mDragging) {
                checkStartDrag(rv, e);
            }
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    };

    /** Wraps the adapter; the RecyclerView must be given the returned adapter (or a wrapper of it). */
    @SuppressWarnings("unchecked")
    public RecyclerView.Adapter createWrappedAdapter(RecyclerView.Adapter adapter) {
        if (mWrapperAdapter != null) {
            throw new IllegalStateException("already have a wrapped adapter");
        }
        if (WrapperAdapterUtils.findWrappedAdapter(adapter, DraggableItemAdapter.class) == null) {
            throw new IllegalArgumentException("The adapter does not implement DraggableItemAdapter");
        }
        mWrapperAdapter = new DraggableItemWrapperAdapter<>(this, adapter);
        return mWrapperAdapter;
    }

    public void attachRecyclerView(RecyclerView rv) {
        if (mReleased) {
            throw new IllegalStateException("Accessing released object");
        }
        if (mRecyclerView != null) {
            throw new IllegalStateException("RecyclerView instance has already been set");
        }
        if (mWrapperAdapter == null || WrapperAdapterUtils.findWrappedAdapter(rv.getAdapter(),
                DraggableItemWrapperAdapter.class) != mWrapperAdapter) {
            throw new IllegalStateException("adapter is not set properly");
        }
        mRecyclerView = rv;
        mItemTouchHelper = new ItemTouchHelper(mCallback);
        // The helper's listener goes first, so it has seen ACTION_DOWN when a drag starts on it.
        mItemTouchHelper.attachToRecyclerView(rv);
        rv.addOnItemTouchListener(mStartListener);
    }

    private void checkStartDrag(RecyclerView rv, MotionEvent e) {
        View child = rv.findChildViewUnder(e.getX(), e.getY());
        if (child == null || mWrapperAdapter == null) {
            return;
        }
        RecyclerView.ViewHolder holder = rv.getChildViewHolder(child);
        int position = holder.getAdapterPosition();
        DraggableItemAdapter<RecyclerView.ViewHolder> adapter = mWrapperAdapter.draggableAdapter();
        if (position == RecyclerView.NO_POSITION || adapter == null) {
            return;
        }
        int x = (int) (e.getX() + 0.5f) - (child.getLeft() + (int) (child.getTranslationX() + 0.5f));
        int y = (int) (e.getY() + 0.5f) - (child.getTop() + (int) (child.getTranslationY() + 0.5f));
        if (!adapter.onCheckCanStartDrag(holder, position, x, y)) {
            return;
        }
        ItemDraggableRange range = adapter.onGetItemDraggableRange(holder, position);
        if (range != null && !range.checkInRange(position)) {
            throw new IllegalStateException("The range specified by onGetItemDraggableRange() does not contain the dragged item's position");
        }
        mDraggableRange = range;
        mDragging = true;
        mDropCanceled = false;
        mWrapperAdapter.startDrag(position);
        mItemTouchHelper.startDrag(holder);
    }

    /** Ends a drag in progress without a drop: the item goes back where it was. */
    public void cancelDrag() {
        if (!mDragging || mRecyclerView == null) {
            return;
        }
        mDropCanceled = true;
        long now = SystemClock.uptimeMillis();
        MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0);
        mRecyclerView.onTouchEvent(cancel);
        cancel.recycle();
    }

    void cancelDragForDataChange() {
        cancelDrag();
    }

    public void release() {
        cancelDrag();
        if (mRecyclerView != null) {
            mRecyclerView.removeOnItemTouchListener(mStartListener);
        }
        if (mItemTouchHelper != null) {
            mItemTouchHelper.attachToRecyclerView(null);
        }
        mItemTouchHelper = null;
        mRecyclerView = null;
        mWrapperAdapter = null;
        mDragging = false;
        mReleased = true;
    }
}
