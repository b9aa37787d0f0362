/*
 * Keeps a checked flag for a linear layout and passes it on to the children. setChecked pushes the
 * new state down through setCheckedDescendants, which CheckableRelativeLayout reuses. It then
 * records a change, refreshes the drawable state and tells the listener once; toggle and
 * performClick both go through setChecked. onCreateDrawableState adds state_checked so background
 * selectors can react to it.
 */
package com.zalvono.lib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.LinearLayout;

/**
 * A LinearLayout with a checked state, for list rows in a choice mode and for expandable heads.
 * The state is exposed to drawables as state_checked. Checkable descendants that take no clicks of
 * their own (a row's check mark) follow the layout's state; clickable ones keep their own. When
 * the layout is clickable, a tap flips the state before the click listener runs.
 */
public class CheckableLinearLayout extends LinearLayout implements Checkable {
    private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

    private boolean mChecked;
    /**
     * Set while the listener runs, so a setChecked call made from inside the listener is not
     * reported again.
     */
    private boolean mBroadcasting;
    private OnCheckedChangeListener mOnCheckedChangeListener;

    /**
     * Called when the checked state changes, from a tap or from setChecked.
     */
    public interface OnCheckedChangeListener {
        void onCheckedChanged(CheckableLinearLayout checkableLinearLayout, boolean isChecked);
    }

    public CheckableLinearLayout(Context context) {
        super(context);
    }

    public CheckableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckableLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }

    @Override
    public boolean performClick() {
        // super.performClick then plays the click sound and calls the click listener, returning
        // whether one was set.
        toggle();
        return super.performClick();
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    /**
     * The descendants are set on every call; the listener is told only when the state really
     * changes.
     */
    @Override
    public void setChecked(boolean checked) {
        setCheckedDescendants(this, checked);

        if (mChecked != checked) {
            mChecked = checked;
            refreshDrawableState();

            // Returning here leaves the new state stored and drawn but skips the nested
            // notification; the outer call clears the flag afterwards.
            if (mBroadcasting) {
                return;
            }
            mBroadcasting = true;
            if (mOnCheckedChangeListener != null) {
                mOnCheckedChangeListener.onCheckedChanged(this, mChecked);
            }
            mBroadcasting = false;
        }
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved for state_checked, which mergeDrawableStates writes into the
        // array.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    static void setCheckedDescendants(ViewGroup parent, boolean checked) {
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            // The walk does not go into a Checkable child; other groups are searched recursively,
            // so a check mark nested deep inside plain layouts is still reached.
            if (child instanceof Checkable) {
                // A nested checkable layout passes the state on to its own descendants.
                if (!child.isClickable()) {
                    ((Checkable) child).setChecked(checked);
                }
            } else if (child instanceof ViewGroup) {
                setCheckedDescendants((ViewGroup) child, checked);
            }
        }
    }
}
