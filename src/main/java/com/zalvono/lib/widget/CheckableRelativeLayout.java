/*
 * Keeps a checked flag for a relative layout and adds state_checked to its drawable state. It
 * passes the flag to its children with the same descendant walk as CheckableLinearLayout, but
 * unlike that class it has no listener for changes.
 */
package com.zalvono.lib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout with a checked state, for list rows in a choice mode. The state is exposed to
 * drawables as state_checked. Checkable descendants that take no clicks of their own (a row's
 * check mark) follow the layout's state; clickable ones keep their own. When the layout is
 * clickable, a tap flips the state before the click listener runs.
 */
public class CheckableRelativeLayout extends RelativeLayout implements Checkable {
    private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

    private boolean mChecked;

    public CheckableRelativeLayout(Context context) {
        super(context);
    }

    public CheckableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckableRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean performClick() {
        toggle();
        return super.performClick();
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    /**
     * The descendants are set on every call.
     */
    @Override
    public void setChecked(boolean checked) {
        // Descendants are reached through the package-private helper in CheckableLinearLayout.
        CheckableLinearLayout.setCheckedDescendants(this, checked);

        if (mChecked != checked) {
            mChecked = checked;
            // The drawable state is refreshed only on a real change, so repeated calls with the
            // same value only resync the descendants.
            refreshDrawableState();
        }
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Adding one to extraSpace leaves room for the checked state merged in below.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }
}
