/*
 * Draws a divider between RecyclerView items with the platform decoration unchanged; the
 * constructor only passes the context and orientation to it.
 */
package com.zalvono.dsnote.views;

import android.content.Context;

/**
 * A divider between the items of a RecyclerView list, drawn with the theme's list divider. The
 * orientation is that of the list (1 = vertical, 0 = horizontal).
 */
public class DividerItemDecoration extends androidx.recyclerview.widget.DividerItemDecoration {

    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
