/*
 * Turns a list of FolderEntry into rows of the folder browser, one row per entry in list order.
 * getView reuses recycled rows and fills icon and title from the entry. A parent entry gets a
 * fixed back label instead of its name.
 */
package com.zalvono.sylib.ui3.folderbrowser;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvono.sylib.ui3.R;
import com.zalvono.sylib.ui3.folderbrowser.models.FolderEntry;

import java.util.List;

/**
 * Rows of the folder browsers: the parent entry first when the finder added one, then the
 * folders. It shows the list it was given, so the browsers refill that list and call
 * notifyDataSetChanged.
 */
public class FolderListAdapter extends BaseAdapter {
    private final Activity mActivity;
    private final List<FolderEntry> mEntries;

    public FolderListAdapter(Activity activity, List<FolderEntry> entries) {
        mActivity = activity;
        mEntries = entries;
    }

    @Override
    public int getCount() {
        return mEntries.size();
    }

    @Override
    public Object getItem(int position) {
        return mEntries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position stands as the id, so ids shift whenever the list is refilled.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            // attachToRoot is false because the list view attaches the row itself and does not
            // accept children added directly.
            row = LayoutInflater.from(mActivity).inflate(R.layout.item_folder_browser, parent, false);
        }
        final ImageView iconView = row.findViewById(R.id.icon);
        final TextView titleView = row.findViewById(R.id.title);

        final FolderEntry entry = mEntries.get(position);
        // Both branches set icon and title, so a recycled row never keeps the previous entry's
        // content.
        if (entry.isParent()) {
            iconView.setImageResource(R.drawable.folder_browser_parent);
            titleView.setText(R.string.back_to_parent);
        } else {
            iconView.setImageResource(R.drawable.folder_browser_folder);
            titleView.setText(entry.getName());
        }
        return row;
    }
}
