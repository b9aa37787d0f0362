/*
 * Stand-in for the Advanced RecyclerView library (advrecyclerview, API before 0.8), written for this
 * project (com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter): what an
 * adapter implements for RecyclerViewDragDropManager to let its items be dragged.
 */
package com.h6ah4i.android.widget.advrecyclerview.draggable;

import androidx.recyclerview.widget.RecyclerView;

public interface DraggableItemAdapter<T extends RecyclerView.ViewHolder> {
    /** Whether a touch at x, y within the item view starts a drag of this item. */
    boolean onCheckCanStartDrag(T holder, int position, int x, int y);

    /** The positions the item may be dropped at, or null for any. */
    ItemDraggableRange onGetItemDraggableRange(T holder, int position);

    /** The item was dragged from one position and dropped at another; called once, on the drop. */
    void onMoveItem(int fromPosition, int toPosition);
}
