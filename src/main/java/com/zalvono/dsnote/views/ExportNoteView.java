/*
 * Shows one note of the export list and moves between three decryption displays. setDecrypting
 * shows the spinner and a status line. setDecryptSuccess hides both and checks the box, while
 * setDecryptFailed hides the spinner, shows a red failure line and clears the box. toggle lets the
 * list flip the box when the row is tapped.
 */
package com.zalvono.dsnote.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvono.dsnote.R;

/**
 * One encrypted note of the export wizard: a check mark, the title, and the decryption state
 * (a spinner while decrypting, a message when it failed). A decrypted note is shown checked. The
 * check mark is kept here, not as a Checkable row, so the list's choice mode does not reset it.
 */
public class ExportNoteView extends LinearLayout {
    private final CheckBox mCheckBox;
    private final TextView mTitleView;
    private final TextView mStatusView;
    private final ProgressBar mProgressBar;

    public ExportNoteView(Context context) {
        this(context, null);
    }

    public ExportNoteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        float density = getResources().getDisplayMetrics().density;
        // Padding is given in dp and scaled by density: 8 on the left, top and bottom, and 16 on
        // the right.
        setPadding((int) (8 * density), (int) (8 * density), (int) (16 * density), (int) (8 * density));

        LayoutInflater.from(context).inflate(R.layout.widget_export_note, this, true);
        mCheckBox = (CheckBox) findViewById(R.id.checked);
        mTitleView = (TextView) findViewById(R.id.title);
        mStatusView = (TextView) findViewById(R.id.status);
        mProgressBar = (ProgressBar) findViewById(R.id.progress);
    }

    public void setTitle(CharSequence title) {
        mTitleView.setText(title);
    }

    public void setDecrypting() {
        // The check box is not touched here, so it keeps whatever state it had.
        mProgressBar.setVisibility(VISIBLE);
        // The status text takes the title's colour again, which undoes the red that
        // setDecryptFailed sets if this view showed a failure before.
        mStatusView.setTextColor(mTitleView.getCurrentTextColor());
        mStatusView.setText(R.string.export_note_decrypting);
        mStatusView.setVisibility(VISIBLE);
    }

    public void setDecryptSuccess() {
        mProgressBar.setVisibility(GONE);
        mStatusView.setVisibility(GONE);
        mCheckBox.setChecked(true);
    }

    public void setDecryptFailed() {
        mProgressBar.setVisibility(GONE);
        mStatusView.setTextColor(Color.RED);
        mStatusView.setText(R.string.export_note_decrypt_failed);
        mStatusView.setVisibility(VISIBLE);
        mCheckBox.setChecked(false);
    }

    public void toggle() {
        mCheckBox.toggle();
    }
}
