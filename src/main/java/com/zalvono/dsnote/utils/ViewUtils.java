/*
 * Checks a point against a view's layout bounds after shifting them by the view's rounded
 * translation.
 */
package com.zalvono.dsnote.utils;

import android.view.View;

public class ViewUtils {

    /**
     * Whether the point (x, y), in the coordinates of the view's parent, lies inside the view as
     * currently drawn, that is with its translation applied.
     */
    public static boolean hitTest(View v, int x, int y) {
        // Translations are rounded to whole pixels before being added to the edges, so 2.6 becomes
        // 3.
        final int tx = (int) (v.getTranslationX() + 0.5f);
        final int ty = (int) (v.getTranslationY() + 0.5f);
        final int left = v.getLeft() + tx;
        final int right = v.getRight() + tx;
        final int top = v.getTop() + ty;
        final int bottom = v.getBottom() + ty;

        return (x >= left) && (x <= right) && (y >= top) && (y <= bottom);
    }
}
