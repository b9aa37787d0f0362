/*
 * Stand-in for the Advanced RecyclerView library (advrecyclerview, API before 0.8), written for this
 * project (com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemAdapter): what an
 * adapter implements for SynoRecyclerViewSwipeManager to slide its items. The int values are the
 * manager's constants.
 */
package com.h6ah4i.android.widget.advrecyclerview.swipeable;

import androidx.recyclerview.widget.RecyclerView;

public interface SwipeableItemAdapter<T extends RecyclerView.ViewHolder> {
    /**
     * Which ways the item at this position may slide (REACTION_*), for a touch at x, y within the
     * item view.
     */
    int onGetSwipeReactionType(T holder, int position, int x, int y);

    /** Which background the item shows while it slides (DRAWABLE_SWIPE_*). */
    void onSetSwipeBackground(T holder, int position, int type);

    /** The swipe ended with this result (RESULT_*); returns what to do next (AFTER_SWIPE_REACTION_*). */
    int onSwipeItem(T holder, int position, int result);

    /** Called once the reaction returned by onSwipeItem has been applied. */
    void onPerformAfterSwipeReaction(T holder, int position, int result, int reaction);
}
