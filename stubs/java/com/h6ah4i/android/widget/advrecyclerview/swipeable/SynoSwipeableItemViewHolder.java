/*
 * Stand-in written for this project (part of its variant of the Advanced RecyclerView library's
 * swipe support): a view holder whose container slides only as far as its action buttons reach.
 */
package com.h6ah4i.android.widget.advrecyclerview.swipeable;

public interface SynoSwipeableItemViewHolder {
    /** How far the container may slide left, in pixels, as a negative number (0: not at all). */
    int getMinSwipeRange();

    /** How far the container may slide right, in pixels (0: not at all). */
    int getMaxSwipeRange();
}
