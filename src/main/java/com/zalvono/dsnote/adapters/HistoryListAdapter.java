/*
 * Shows a note's saved versions under date headers, using SectionListAdapter to map positions to
 * rows. Each row shows when the version was saved, who saved it and from which device. Rows are
 * recycled through a ViewHolder kept in the view's tag. Popup menu choices go to the Callbacks
 * with the row's version id, and a copy also passes its mtime. setItems does not refresh the list
 * itself.
 */
package com.zalvono.dsnote.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import com.zalvono.dsnote.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Lists a note's versions in sections. Each Pair holds a section title (the display date) and the
 * versions of that date, and adapter positions run through all sections in order. Each row's
 * options menu offers restoring the version and copying it to a new note.
 */
public class HistoryListAdapter extends SectionListAdapter<HistoryListAdapter.History> {
    private final Context mContext;

    /**
     * May be null. A menu choice then only closes the menu.
     */
    private Callbacks mCallbacks;

    public interface Callbacks {
        void onRecoverSelected(String version);

        void onCopyToNewNoteSelected(String version, long mtime);
    }

    public HistoryListAdapter(Context context) {
        mContext = context;
    }

    public void setCallbacks(Callbacks callbacks) {
        mCallbacks = callbacks;
    }

    /**
     * The caller's list is stored directly, not copied. A null list shows nothing.
     */
    public void setItems(List<Pair<String, List<History>>> items) {
        mAll = items != null ? items : new ArrayList<>();
    }

    private static class ViewHolder {
        TextView title;
        TextView info;
        ImageView option;
    }

    @Override
    public View getAmazingView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflated once per new view; recycled views reuse the holder instead of looking the
        // children up again.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_history, parent, false);
            holder = new ViewHolder();
            holder.title = convertView.findViewById(R.id.title);
            holder.info = convertView.findViewById(R.id.info);
            holder.option = convertView.findViewById(R.id.options);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The list asks only for positions below getCount, so an item is found.
        final History history = getItem(position);

        // The section already names the date, so the row shows the time of day; mtime is in
        // seconds.
        holder.title.setText(DateFormat.getTimeFormat(mContext).format(new Date(history.getMtime() * 1000L)));

        // "user / device", leaving out whichever part is empty.
        String username = history.getUsername();
        // Either part may be null; a null device with an empty username gives an empty line.
        String device = history.getDevice();
        String info;
        if (TextUtils.isEmpty(username)) {
            info = device != null ? device : "";
        } else if (TextUtils.isEmpty(device)) {
            info = username;
        } else {
            info = username + " / " + device;
        }
        holder.info.setText(info);

        // A new listener on every bind, so a recycled row acts on the version it shows now, not on
        // an earlier one.
        holder.option.setOnClickListener(v -> {
            PopupMenu menu = new PopupMenu(mContext, v);
            new MenuInflater(mContext).inflate(R.menu.option_history, menu.getMenu());
            menu.setOnMenuItemClickListener(item -> {
                if (mCallbacks != null) {
                    if (item.getItemId() == R.id.recover) {
                        mCallbacks.onRecoverSelected(history.getVersion());
                    } else if (item.getItemId() == R.id.copy_to_new_note) {
                        mCallbacks.onCopyToNewNoteSelected(history.getVersion(), history.getMtime());
                    }
                }
                // Closes the menu whatever was chosen, even with no callbacks set.
                menu.dismiss();
                return true;
            });
            menu.show();
        });

        return convertView;
    }

    /**
     * One version of a note: who saved it, from which device, when (mtime, in seconds) and its
     * version id.
     */
    public static class History {
        private String mUsername;
        private long mMtime;
        private String mDevice;
        private String mVersion;

        public String getUsername() {
            return mUsername;
        }

        public void setUsername(String username) {
            mUsername = username;
        }

        public long getMtime() {
            return mMtime;
        }

        public void setMtime(long mtime) {
            mMtime = mtime;
        }

        public String getDevice() {
            return mDevice;
        }

        public void setDevice(String device) {
            mDevice = device;
        }

        public String getVersion() {
            return mVersion;
        }

        public void setVersion(String version) {
            mVersion = version;
        }
    }
}
