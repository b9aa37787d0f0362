/*
 * Wraps the listener it is given so selection events pass only after setSelection has been called
 * once. setSelection also reports a repeat pick itself. A pick from the popup reaches
 * setSelection, which sets the pick flag. When the position is unchanged, it calls the listener
 * directly, because the base Spinner sends nothing for an unchanged selection.
 */
package com.zalvono.sylib.ui3.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * A Spinner that also reports picking the item that is already selected, so an action such as
 * "select all" can be chosen twice in a row. A plain Spinner reports only a change. Only picks
 * are reported: the first item a plain Spinner reports on its first layout is no pick.
 */
public class ReSelectableSpinner extends AppCompatSpinner {

    /**
     * Set by the first setSelection call and never cleared; until then the wrapper drops
     * onItemSelected.
     */
    private boolean mPicked;

    public ReSelectableSpinner(Context context) {
        super(context);
    }

    public ReSelectableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReSelectableSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setOnItemSelectedListener(final OnItemSelectedListener listener) {
        // A null listener is passed on as null; onNothingSelected is always forwarded, whatever
        // mPicked holds.
        super.setOnItemSelectedListener(listener == null ? null : new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (mPicked) {
                    listener.onItemSelected(parent, view, position, id);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                listener.onNothingSelected(parent);
            }
        });
    }

    @Override
    public void setSelection(int position) {
        mPicked = true;
        // Compared before super.setSelection, since afterwards the positions always match.
        // Example: with item 2 selected, setSelection(2) gives true and one call with position 2.
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position);
        if (sameSelected) {
            notifyReselected(position);
        }
    }

    @Override
    public void setSelection(int position, boolean animate) {
        mPicked = true;
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position, animate);
        if (sameSelected) {
            notifyReselected(position);
        }
    }

    private void notifyReselected(int position) {
        OnItemSelectedListener listener = getOnItemSelectedListener();
        if (listener != null) {
            // getOnItemSelectedListener returns the wrapper, which forwards because mPicked is now
            // true.
            listener.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }
}
