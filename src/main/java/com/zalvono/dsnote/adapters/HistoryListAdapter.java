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

import com.foound.widget.AmazingAdapter;
import com.zalvono.dsnote.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Lists a note's versions in sections. Each Pair holds a section title (the display date) and the
 * versions of that date, and adapter positions run through all sections in order. Each row's
 * options menu offers restoring the version and copying it to a new note.
 */
public class HistoryListAdapter extends AmazingAdapter {
    private final Context mContext;

    private List<Pair<String, List<History>>> mAll;
    private Callbacks mCallbacks;

    public interface Callbacks {
        void onRecoverSelected(String version);

        void onCopyToNewNoteSelected(String version, long mtime);
    }

    public HistoryListAdapter(Context context) {
        mContext = context;
        mAll = new ArrayList<>();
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

    @Override
    public int getCount() {
        int res = 0;
        for (int i = 0; i < mAll.size(); i++) {
            res += mAll.get(i).second.size();
        }
        return res;
    }

    @Override
    public History getItem(int position) {
        // An out-of-range position returns null.
        int c = 0;
        for (int i = 0; i < mAll.size(); i++) {
            List<History> items = mAll.get(i).second;
            if (position >= c && position < c + items.size()) {
                return items.get(position - c);
            }
            c = c + items.size();
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    protected void onNextPageRequested(int page) {
    }

    @Override
    protected void bindSectionHeader(View view, int position, boolean displaySectionHeader) {
        TextView head = view.findViewById(R.id.head_title);
        if (displaySectionHeader) {
            head.setText(mAll.get(getSectionForPosition(position)).first);
            head.setVisibility(View.VISIBLE);
        } else {
            head.setVisibility(View.GONE);
        }
    }

    private static class ViewHolder {
        TextView title;
        TextView info;
        ImageView option;
    }

    @Override
    public View getAmazingView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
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

        final History history = getItem(position);

        // The section already names the date, so the row shows the time of day; mtime is in
        // seconds.
        holder.title.setText(DateFormat.getTimeFormat(mContext).format(new Date(history.getMtime() * 1000L)));

        // "user / device", leaving out whichever part is empty.
        String username = history.getUsername();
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
                menu.dismiss();
                return true;
            });
            menu.show();
        });

        return convertView;
    }

    @Override
    public void configurePinnedHeader(View header, int position, int alpha) {
        int section = getSectionForPosition(position);
        if (section < 0) {
            return;
        }
        ((TextView) header.findViewById(R.id.head_title)).setText(mAll.get(section).first);
    }

    @Override
    public int getPositionForSection(int section) {
        if (section < 0) {
            section = 0;
        }
        if (section >= mAll.size()) {
            section = mAll.size() - 1;
        }

        int c = 0;
        for (int i = 0; i < mAll.size(); i++) {
            if (section == i) {
                return c;
            }
            c = c + mAll.get(i).second.size();
        }
        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        int c = 0;
        for (int i = 0; i < mAll.size(); i++) {
            List<History> items = mAll.get(i).second;
            if (position >= c && position < c + items.size()) {
                return i;
            }
            c = c + items.size();
        }
        // -1 means the position lies outside every section.
        return -1;
    }

    @Override
    public String[] getSections() {
        String[] res = new String[mAll.size()];
        for (int i = 0; i < mAll.size(); i++) {
            res[i] = mAll.get(i).first;
        }
        return res;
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
