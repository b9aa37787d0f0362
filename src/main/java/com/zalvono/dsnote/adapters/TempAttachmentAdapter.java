/*
 * Backs a ListView with a list of historical attachments. It inflates one item_attachment row per
 * entry and reuses recycled rows through a ViewHolder kept in the row's tag. setAttachments swaps
 * the backing list, and getCount, getItem and getView all read that same list.
 */
package com.zalvono.dsnote.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvono.dsnote.R;
import com.zalvono.dsnote.fragments.NoteDialogFragment;
import com.zalvono.dsnote.utils.FileIconMap;
import com.zalvono.lib.util.FileUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the attachments of a historical note version: file icon, name and size. The rows only
 * show the files; opening one is left to the list's click listener.
 */
public class TempAttachmentAdapter extends BaseAdapter {
    private final Context mContext;
    /**
     * Starts empty rather than null, so getCount returns 0 before setAttachments is called;
     * setAttachments keeps it non-null by replacing a null argument with an empty list.
     */
    private List<NoteDialogFragment.HistoricalAttachment> mAttachments = new ArrayList<>();

    public TempAttachmentAdapter(Context context) {
        mContext = context;
    }

    /**
     * The caller's list is stored directly, not copied; call notifyDataSetChanged afterwards.
     */
    public void setAttachments(List<NoteDialogFragment.HistoricalAttachment> attachments) {
        mAttachments = attachments != null ? attachments : new ArrayList<>();
    }

    @Override
    public int getCount() {
        return mAttachments.size();
    }

    @Override
    public NoteDialogFragment.HistoricalAttachment getItem(int position) {
        return mAttachments.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they change whenever the list is replaced or reordered.
        return position;
    }

    /**
     * Caches the three views that change per row, so a recycled row skips the findViewById
     * lookups.
     */
    private static class ViewHolder {
        ImageView icon;
        TextView title;
        TextView size;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means there is no row to recycle. A new row is inflated, its views
        // are looked up once and its controls are hidden; a reused row already had them hidden in
        // this branch.
        if (convertView == null) {
            // Passing parent with attachToRoot false takes layout params from the parent without
            // adding the row; the ListView adds it itself.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_attachment, parent, false);
            holder = new ViewHolder();
            holder.icon = convertView.findViewById(R.id.icon);
            holder.title = convertView.findViewById(R.id.title);
            holder.size = convertView.findViewById(R.id.size);
            // A historical version is read-only: no download progress, download or delete here.
            convertView.findViewById(R.id.progress).setVisibility(View.GONE);
            convertView.findViewById(R.id.download).setVisibility(View.GONE);
            convertView.findViewById(R.id.delete).setVisibility(View.GONE);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Every field is set on every call because a recycled row still shows the item it last
        // displayed.
        NoteDialogFragment.HistoricalAttachment attachment = getItem(position);
        String name = attachment.getName();
        // The icon is picked from the file name alone through FileIconMap; no file content is
        // read.
        holder.icon.setImageResource(FileIconMap.getInstance().getIconIdByFileName(name));
        holder.title.setText(name);
        holder.size.setText(FileUtils.byteCountToDisplaySize(attachment.getSize(), 3));

        return convertView;
    }
}
