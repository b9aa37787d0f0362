/*
 * Stand-in for the RecyclerItemDecoration library
 * (com.github.magiepooh.recycleritemdecoration.ItemDecorations), written for this project:
 * ItemDecorations.vertical(context).type(viewType, drawableRes).create() gives a decoration that
 * draws the drawable as a divider below every item of that view type in a vertical list.
 */
package com.github.magiepooh.recycleritemdecoration;

import android.content.Context;

public final class ItemDecorations {
    private ItemDecorations() {
    }

    public static VerticalItemDecoration.Builder vertical(Context context) {
        return new VerticalItemDecoration.Builder(context);
    }
}
