/*
 * Stand-in for the Advanced RecyclerView library (advrecyclerview, API before 0.8), written for this
 * project (com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange): the positions,
 * start to end inclusive, a dragged item may be dropped at.
 */
package com.h6ah4i.android.widget.advrecyclerview.draggable;

public class ItemDraggableRange {
    private final int mStart;
    private final int mEnd;

    public ItemDraggableRange(int start, int end) {
        if (start > end) {
            throw new IllegalArgumentException("end position (= " + end + ") is smaller than start position (=" + start + ")");
        }
        mStart = start;
        mEnd = end;
    }

    public boolean checkInRange(int position) {
        return position >= mStart && position <= mEnd;
    }
}
