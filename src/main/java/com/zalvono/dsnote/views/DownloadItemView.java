/*
 * Shows one downloadable attachment as a horizontal row whose children come from the
 * widget_download_item layout. The constructor inflates them into this view and keeps references
 * to them. The setters then push a title, a byte size, a status and a percentage into those
 * children. setStatus decides whether the progress bar is visible at all, so setProgress has a
 * visible effect only while the status is DOWNLOADING.
 */
package com.zalvono.dsnote.views;

import android.content.Context;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvono.dsnote.R;
import com.zalvono.dsnote.models.DownloadAttachmentInfo;

/**
 * One attachment row of the mail-attachment download list: file name, size, download status with a
 * progress bar while downloading, and an option button.
 */
public class DownloadItemView extends LinearLayout {
    private final TextView mTitleView;
    private final TextView mSizeView;
    private final TextView mStatusView;
    private final ProgressBar mProgressBar;
    private final ImageButton mOptionButton;

    public DownloadItemView(Context context) {
        this(context, null);
    }

    public DownloadItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        float density = getResources().getDisplayMetrics().density;
        // Padding is given in dp, scaled by the screen density and then truncated: at density 2.0
        // this is 32 px on the left and 16 px on the other sides.
        setPadding((int) (16 * density), (int) (8 * density), (int) (8 * density), (int) (8 * density));

        // Inflating with attachToRoot true adds the layout's views as children of this row, so the
        // lookups below search them directly.
        LayoutInflater.from(context).inflate(R.layout.widget_download_item, this, true);
        mTitleView = (TextView) findViewById(R.id.title);
        mSizeView = (TextView) findViewById(R.id.size);
        mStatusView = (TextView) findViewById(R.id.status);
        mProgressBar = (ProgressBar) findViewById(R.id.progress);
        mOptionButton = (ImageButton) findViewById(R.id.option);
    }

    public void setTitle(String title) {
        mTitleView.setText(title);
    }

    /**
     * The size in bytes, shown in a readable unit.
     */
    public void setSize(long size) {
        // The platform formatter is used with this view's context, so units and digits follow the
        // device's locale.
        mSizeView.setText(Formatter.formatFileSize(getContext(), size));
    }

    /**
     * The progress bar shows only while downloading.
     */
    public void setStatus(DownloadAttachmentInfo.Status status) {
        int textResId;
        // The status must not be null, since a switch on a null enum throws NullPointerException;
        // ERROR and any value not listed fall through to the failed text.
        switch (status) {
            case WAITING:
                textResId = R.string.download_item_waiting;
                break;
            case DOWNLOADING:
                textResId = R.string.download_item_downloading;
                break;
            case COMPLETED:
                textResId = R.string.download_item_completed;
                break;
            case REMOVED:
                textResId = R.string.download_item_removed;
                break;
            case ERROR:
            default:
                textResId = R.string.download_item_failed;
                break;
        }
        mStatusView.setText(textResId);
        mProgressBar.setVisibility(status == DownloadAttachmentInfo.Status.DOWNLOADING ? VISIBLE : GONE);
    }

    /**
     * Percent done, 0 to 100.
     */
    public void setProgress(int percent) {
        // ProgressBar clamps the value to its own range, so a value past its maximum shows as
        // full.
        mProgressBar.setProgress(percent);
    }

    public void setOnOptionClickListener(OnClickListener listener) {
        mOptionButton.setOnClickListener(listener);
    }
}
