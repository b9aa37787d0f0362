/*
 * Stand-in for the Advanced RecyclerView library (advrecyclerview, API before 0.8), written for this
 * project (com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableSwipeableItemViewHolder):
 * a swipeable view holder whose item can also be dragged to another position
 * (RecyclerViewDragDropManager).
 */
package com.h6ah4i.android.widget.advrecyclerview.utils;

import android.view.View;

/**
 * Unlike the library class, this holder keeps no drag state flags.
 */
public abstract class AbstractDraggableSwipeableItemViewHolder extends AbstractSwipeableItemViewHolder {
    public AbstractDraggableSwipeableItemViewHolder(View itemView) {
        super(itemView);
    }
}
