/*
 * Builds a horizontal, vertically centred row by inflating its layout into itself and keeping the
 * edit button, so one listener set later answers taps on both the button and the row.
 */
package com.zalvono.dsnote.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.zalvono.dsnote.R;

/**
 * The "change password" row of an encrypted note's info: a title and an edit button.
 */
public class ChangePasswordButton extends LinearLayout {
    private final ImageButton mEditButton;

    public ChangePasswordButton(Context context) {
        this(context, null);
    }

    public ChangePasswordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Lined up with the info rows above it.
        float density = getResources().getDisplayMetrics().density;
        // Padding is given in dp, so at density 2 this is 32 px on the left and 16 px on the
        // right.
        setPadding((int) (16 * density), 0, (int) (8 * density), 0);

        // Attaching to this view puts the inflated children directly in the row, which the lookup
        // below relies on.
        LayoutInflater.from(context).inflate(R.layout.widget_change_password_button, this, true);
        mEditButton = (ImageButton) findViewById(R.id.edit);
    }

    /**
     * A tap on the edit button or anywhere on the row runs the listener.
     */
    public void setOnEditButtonClickListener(OnClickListener listener) {
        mEditButton.setOnClickListener(listener);
        setOnClickListener(listener);
    }
}
