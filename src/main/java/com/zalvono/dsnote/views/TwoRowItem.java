/*
 * Settings row with a header line, an info line, an optional enable checkbox, an optional edit
 * button and optional dividers above and below, all set from XML attributes. When checkable, the
 * checkbox decides whether the text and the edit button are enabled. isEnabled and setEnabled read
 * and write that checkbox rather than the view's own enabled flag. The edit button's visibility
 * follows the editable flag, and the caller supplies its click handler.
 */
package com.zalvono.dsnote.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvono.dsnote.R;

/**
 * The item consists of two TextView vertically.
 *
 */
public class TwoRowItem extends LinearLayout {
    private final CheckBox mEnblChkBox;
    private final TextView mHeadView;
    private final TextView mInfoView;
    private final ImageButton mEditButton;

    private boolean mEditable;

    /**
     * Holds the first info text: the XML value, or the text of the first setInfo call if that
     * value was null.
     */
    private String mOriginalInfoText;

    public TwoRowItem(Context context) {
        this(context, null);
    }

    public TwoRowItem(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TwoRowItem, 0, 0);
        String head = a.getString(R.styleable.TwoRowItem_head);
        String info = a.getString(R.styleable.TwoRowItem_info);
        // Defaults: checkable and editable are on, both dividers off.
        boolean checkedble = a.getBoolean(R.styleable.TwoRowItem_checkable, true);
        mEditable = a.getBoolean(R.styleable.TwoRowItem_editable, true);
        boolean preDivider = a.getBoolean(R.styleable.TwoRowItem_prepend_divider, false);
        boolean appendDivider = a.getBoolean(R.styleable.TwoRowItem_append_divider, false);
        // All values are read before recycle, which returns the TypedArray for reuse.
        a.recycle();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.widget_two_row_item, this, true);

        mEnblChkBox = (CheckBox) v.findViewById(R.id.enbl);
        mHeadView = (TextView) v.findViewById(R.id.head_title);
        mInfoView = (TextView) v.findViewById(R.id.info);
        mEditButton = (ImageButton) v.findViewById(R.id.edit);

        View preDividerView = v.findViewById(R.id.pre_divider);
        View appendDividerView = v.findViewById(R.id.post_divider);

        mHeadView.setText(head);
        mInfoView.setText(info);
        mOriginalInfoText = info;

        // A checkable row starts with its text and edit button disabled until the checkbox is
        // checked; a plain row has no checkbox and starts fully enabled.
        if (checkedble) {
            mEnblChkBox.setVisibility(View.VISIBLE);
            mHeadView.setEnabled(false);
            mInfoView.setEnabled(false);
            mEditButton.setEnabled(false);
            mEditButton.setAlpha(128);
        } else {
            mEnblChkBox.setVisibility(View.GONE);
            mHeadView.setEnabled(true);
            mInfoView.setEnabled(true);
            mEditButton.setEnabled(true);
            mEditButton.setAlpha(255);
        }

        // Applies the attribute's editable value, which shows or hides the edit button.
        setEditable(mEditable);

        preDividerView.setVisibility(preDivider ? VISIBLE : GONE);
        appendDividerView.setVisibility(appendDivider ? VISIBLE : GONE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Attached only when inflated from XML; while unchecked, the edit button is also
        // unclickable and drawn half transparent.
        mEnblChkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mHeadView.setEnabled(isChecked);
            mInfoView.setEnabled(isChecked);
            mEditButton.setEnabled(isChecked);
            mEditButton.setClickable(isChecked);
            mEditButton.setImageAlpha(isChecked ? 255 : 128);
        });
    }

    public void setOnEditButtonClickListener(OnClickListener listener) {
        mEditButton.setOnClickListener(listener);
    }

    public void setHead(int stringId) {
        setHead(getContext().getString(stringId));
    }

    public void setHead(String text) {
        mHeadView.setText(text);
    }

    public void setInfo(int stringId) {
        setInfo(getContext().getString(stringId));
    }

    public void setInfo(String text) {
        // Keeps whatever text was recorded first; later calls change only what is displayed.
        if (mOriginalInfoText == null) {
            mOriginalInfoText = text;
        }
        mInfoView.setText(text);
    }

    @Override
    public boolean isEnabled() {
        // Reports the checkbox state even when the checkbox is hidden, so a non-checkable row
        // reports that hidden box's state.
        return mEnblChkBox.isChecked();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The View's own enabled flag is left alone since super is not called; a change in the
        // checkbox also fires its listener, which repeats the child updates and sets clickability.
        mEnblChkBox.setChecked(enabled);
        mHeadView.setEnabled(enabled);
        mInfoView.setEnabled(enabled);
        mEditButton.setEnabled(enabled);
        mEditButton.setImageAlpha(enabled ? 255 : 128);
    }

    public String getInfo() {
        return mInfoView.getText().toString();
    }

    public boolean isEditble() {
        return mEditable;
    }

    public void setEditable(boolean editable) {
        mEditable = editable;
        // GONE rather than INVISIBLE, so a non-editable row leaves no gap where the button was.
        mEditButton.setVisibility(mEditable ? VISIBLE:GONE);
    }

    public void setInfoTextColor(int color) {
        mInfoView.setTextColor(color);
    }
}
