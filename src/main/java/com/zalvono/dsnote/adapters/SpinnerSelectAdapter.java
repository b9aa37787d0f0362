/*
 * Shows a selection count as a spinner's text. getView renders the same text for every position: a
 * no-selection string when the count is 0, or else the count formatted into a resource pattern.
 */
package com.zalvono.dsnote.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zalvono.dsnote.R;

import java.util.Locale;

public class SpinnerSelectAdapter extends ArrayAdapter<String> {

    private final Context mContext;
    /**
     * Upper bound for incSelectCount. It starts at 0, so setMaxCount must be called before
     * increments can raise the count.
     */
    private int maxSize;
    private final int minSize;
    private int mCount;

    public SpinnerSelectAdapter(@NonNull Context context, int resource, @NonNull String[] objects) {
        super(context, resource, objects);
        mContext = context;
        maxSize = 0;
        minSize = 0;
        mCount = 0;
    }

    /**
     * Sets the count directly, without clamping or notifying; the text changes on the next
     * getView.
     */
    public void setSelectCount(int count) {
        mCount = count;
    }

    public int getSelectCount() {
        return mCount;
    }

    public void setMaxCount(int max) {
        maxSize = max;
    }

    /**
     * Adds count, then clamps the result to minSize..maxSize before redrawing. For example, with a
     * max of 5, a count of 4 plus 3 gives 5, and a count of 1 minus 2 gives 0.
     */
    public void incSelectCount(int count) {
        mCount += count;
        mCount = Math.max(mCount, minSize);
        mCount = Math.min(mCount, maxSize);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        TextView text;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            text = (TextView) inflater.inflate(R.layout.actionmode_spinner_dropdown_item, parent, false);
        } else {
            text = (TextView) convertView;
        }
        if (mCount == 0) {
            text.setText(R.string.no_item_selected);
        } else {
            String format = mContext.getString(R.string.num_of_item_selected);
            String result = String.format(Locale.getDefault(), format, mCount);
            text.setText(result);
        }

        return text;
    }
}
