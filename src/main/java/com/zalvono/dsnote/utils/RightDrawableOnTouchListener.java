/*
 * Touch listener that detects presses on a TextView's right compound drawable and hands them to
 * the subclass's onDrawableTouch, leaving all other touches unconsumed.
 */
package com.zalvono.dsnote.utils;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public abstract class RightDrawableOnTouchListener implements View.OnTouchListener {
    private Drawable mDrawable;
    private final static int FUZZ = 10;

    public abstract boolean onDrawableTouch(MotionEvent event);

    /**
     * The drawable is captured once here, so a drawable set on the TextView later is not seen.
     * getCompoundDrawables lists left, top, right and bottom, hence index 2.
     */
    public RightDrawableOnTouchListener(TextView tv) {
        super();

        // get the compound drawables of the TextView
        Drawable[] drawables = tv.getCompoundDrawables();

        // index 2 holds the right drawable
        if (drawables.length == 4) {
            mDrawable = drawables[2];
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && mDrawable != null) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            Rect bounds = mDrawable.getBounds();

            // The hit box runs from one drawable width inside the right edge to the right padding
            // edge, widened by FUZZ pixels on each side. For a view 500 wide with a 48-wide
            // drawable and right padding 16, x from 442 to 494 counts.
            if (x >= (v.getRight() - v.getLeft() - bounds.width() - FUZZ)
                    && x <= (v.getRight() - v.getLeft() - v.getPaddingRight() + FUZZ)
                    && y >= (v.getPaddingTop() - FUZZ)
                    && y <= ((v.getHeight()) - v.getPaddingBottom() + FUZZ)) {
                return onDrawableTouch(event);
            }
        }
        return false;
    }
}
