/*
 * Keeps selection state in a SparseBooleanArray keyed by adapter position. setSelectable(false)
 * clears it, so turning selection off and on again starts with nothing selected.
 */
package com.zalvono.dsnote.adapters.choicemode;

import android.util.SparseBooleanArray;

/**
 * Selection state of a choice-mode list: whether rows can be selected at all, and which adapter
 * positions are selected. Leaving the selectable state drops every selection.
 */
public class MultiSelector {
    private final SparseBooleanArray mSelections = new SparseBooleanArray();
    private boolean mIsSelectable;

    public void setSelectable(boolean isSelectable) {
        mIsSelectable = isSelectable;
        if (!isSelectable) {
            mSelections.clear();
        }
    }

    /**
     * Records the selection of the row at position; the id is the row's stable id and is not
     * needed to key the state.
     */
    public void setSelected(int position, long id, boolean isSelected) {
        // A deselected row is stored as false rather than removed, so the array can hold both true
        // and false entries.
        mSelections.put(position, isSelected);
    }
}
