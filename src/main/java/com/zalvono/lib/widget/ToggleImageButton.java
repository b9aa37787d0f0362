/*
 * Adds a checked flag to an image button. performClick and toggle both go through setChecked,
 * which stores the new value and refreshes the drawable state so a state_checked selector image or
 * background can switch. It also reports the change to the optional listener.
 */
package com.zalvono.lib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageButton;

/**
 * An ImageButton with a checked state. A tap flips the state before the click listener runs, and
 * the state is exposed to drawables as state_checked.
 */
public class ToggleImageButton extends ImageButton implements Checkable {
    private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

    /**
     * Starts false, so a new button is unchecked until setChecked or a tap changes it.
     */
    private boolean mChecked;
    private boolean mBroadcasting;
    private OnCheckedChangeListener mOnCheckedChangeListener;

    /**
     * Called when the checked state changes, from a tap or from setChecked.
     */
    public interface OnCheckedChangeListener {
        void onCheckedChanged(ToggleImageButton buttonView, boolean isChecked);
    }

    public ToggleImageButton(Context context) {
        super(context);
    }

    public ToggleImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToggleImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }

    @Override
    public boolean performClick() {
        toggle();
        // super.performClick plays the click sound and calls the OnClickListener, returning true
        // when one was set.
        return super.performClick();
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    /**
     * The listener is told only when the state really changes.
     */
    @Override
    public void setChecked(boolean checked) {
        // Setting the current value again does nothing, so neither a refresh nor a listener call
        // happens.
        if (mChecked != checked) {
            mChecked = checked;
            refreshDrawableState();

            // A listener that sets the state again is not told a second time from inside itself.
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
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved in the array for state_checked, which is merged in only while
        // the button is checked.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }
}
