/*
 * Presents profile entries as a flat list grouped into sections, one per Type, with section
 * headers and a pinned header. The sections live in one list of (Type, items) pairs. Every
 * positional method walks that list, adding up section sizes to map a flat position to a section
 * and an index inside it. History rows get a popup menu whose delete removes the entry from the
 * adapter and then hands it to the hosting ProfileActivity. LAN rows are display-only.
 */
package com.zalvono.dsnote.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import androidx.appcompat.widget.PopupMenu;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.foound.widget.AmazingAdapter;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.activities.ProfileActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class ProfileListAdapter extends AmazingAdapter {
    private Context mContext;

    /**
     * Sections in display order. Each pair holds the section's Type and its items, and a flat
     * position counts across the sections in this order.
     */
    private List<Pair<Type, List<ProfileItem>>> mAll;

    public ProfileListAdapter(Context context) {
        mContext = context;
        mAll = new ArrayList<>();
    }

    /**
     * Stores the caller's list itself, so later changes to it from either side show in both. No
     * refresh is triggered here.
     */
    public void setItems(List<Pair<Type, List<ProfileItem>>> items) {
        mAll = items;
    }

    /**
     * Empties the stored list in place, which also empties a list that was passed to setItems.
     */
    public void clearItems() {
        mAll.clear();
    }

    /**
     * Sum of all section sizes; for sections of 3 and 2 items this gives 5.
     */
    @Override
    public int getCount() {
        int res = 0;
        for (int i = 0; i < mAll.size(); i++) {
            res += mAll.get(i).second.size();
        }

        return res;
    }

    /**
     * Walks the sections, keeping c as the flat position where the current section starts. For
     * sizes 3 and 2, position 4 falls in the second section at index 4 - 3 = 1. A position past
     * the end gives null.
     */
    @Override
    public ProfileItem getItem(int position) {
        ProfileItem item = null;

        int c = 0;
        for (int i = 0; i < mAll.size(); i++) {
            List<ProfileItem> items = mAll.get(i).second;
            if (position >= c && position < c + items.size()) {
                item = items.get(position - c);
                break;
            }

            c = c + items.size();
        }

        return item;
    }

    /**
     * Uses the same walk as getItem and removes the entry from its section's own list. A position
     * out of range changes nothing, and a section emptied this way stays in the list.
     */
    public void removeItem(int position) {
        int c = 0;
        for (int i = 0; i < mAll.size(); i++) {
            List<ProfileItem> items = mAll.get(i).second;
            if (position >= c && position < c + items.size()) {
                items.remove(position - c);
                break;
            }

            c = c + items.size();
        }
    }

    /**
     * The flat position doubles as the id, so ids shift after a removal.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    protected void onNextPageRequested(int page) {
    }

    /**
     * Shows the title of the section that owns this position when the list asks for a header, and
     * hides the header view otherwise.
     */
    @Override
    protected void bindSectionHeader(View view, int position, boolean displaySectionHeader) {
        TextView head = (TextView)view.findViewById(R.id.profile_header);
        if (displaySectionHeader) {
            ProfileItem pItem = getItem(position);

            head.setText(pItem.getType().getTitleResId());
            head.setVisibility(View.VISIBLE);
        } else {
            head.setVisibility(View.GONE);
        }
    }

    public class ViewHolder {
        TextView title;
        TextView info;
        ImageView option;
    }

    /**
     * Reuses a row view and its cached holder when one is given; otherwise inflates a new view
     * with no parent.
     */
    @Override
    public View getAmazingView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_profile, null);
            holder = new ViewHolder();
            holder.title = (TextView)convertView.findViewById(R.id.title);
            holder.info = (TextView)convertView.findViewById(R.id.info);
            holder.option = (ImageView)convertView.findViewById(R.id.options);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        ProfileItem pItem = getItem(position);

        switch (pItem.getType()) {
            case HISTORY:
                holder.title.setText(pItem.getAddress());

                // Info shows the account, plus a masked suffix when a password is set; for
                // example, account "admin" with a password shows "admin / ********". With no
                // account the info is empty, even if a password exists.
                String info = "";
                if (!TextUtils.isEmpty(pItem.getAccount())) {
                    info = pItem.getAccount();

                    if (!TextUtils.isEmpty(pItem.getPassword())) {
                        info += " / ********";
                    }
                }

                holder.info.setText(info);
                holder.option.setVisibility(View.VISIBLE);
                // The listener is rebound on every bind so the menu captures this row's current
                // position.
                setPopupMenu(position, holder.option);
                break;

            // LAN entries show name and address and have no menu.
            case DS_IN_LAN:
                holder.title.setText(pItem.getName());
                holder.info.setText(pItem.getAddress());
                holder.option.setVisibility(View.GONE);
                break;
        }

        return convertView;
    }

    private void setPopupMenu(final int position, View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final PopupMenu popupMenu = new PopupMenu(mContext, v);
                MenuInflater menuInflater = new MenuInflater(mContext);
                menuInflater.inflate(R.menu.option_profile, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.delete:
                                delete(position);
                                break;
                        }

                        popupMenu.dismiss();
                        return true;
                    }
                });

                popupMenu.show();
            }
        });
    }

    /**
     * Confirms before deleting; only OK removes the entry.
     */
    private void delete(final int position) {
        AlertDialog ad = new AlertDialog.Builder(mContext)
                .setTitle(R.string.history)
                .setMessage(R.string.delete_selected_confirm)
                .setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The item is read before removal because, after removeItem, the same
                        // position refers to the next entry.
                        ProfileItem pItem = getItem(position);

                        // The adapter drops the row and redraws before the activity is told,
                        // through a cast that requires the Context to be a ProfileActivity.
                        removeItem(position);
                        notifyDataSetChanged();

                        ((ProfileActivity)mContext).deleteHistorty(pItem);
                    }
                }).setNegativeButton(R.string.cancel, null)
                .create();

        ad.show();
    }

    /**
     * Looks up the section for this position and shows its Type's title in the pinned header view.
     */
    @Override
    public void configurePinnedHeader(View header, int position, int alpha) {
        TextView hd = (TextView)header;
        ProfileListAdapter.Type type = getSections()[getSectionForPosition(position)];
        hd.setText(type.getTitleResId());
    }

    /**
     * Clamps the section into range before walking. With sizes 3 and 2, section 1 gives 3, and
     * section 7 is clamped to 1 and also gives 3. With no sections the clamp yields -1, the loop
     * never runs, and 0 is returned.
     */
    @Override
    public int getPositionForSection(int section) {
        if (section < 0)
            section = 0;
        if (section >= mAll.size())
            section = mAll.size() - 1;

        int c = 0;
        for (int i = 0; i < mAll.size(); i++) {
            if (section == i) {
                return c;
            }

            c = c + mAll.get(i).second.size();
        }

        return 0;
    }

    /**
     * Returns the index of the section that contains the position, or -1 when the position is past
     * every section.
     */
    @Override
    public int getSectionForPosition(int position) {
        int c = 0;
        for (int i = 0; i < mAll.size(); i++) {
            List<ProfileItem> items = mAll.get(i).second;
            if (position >= c && position < c + items.size()) {
                return i;
            }

            c = c + items.size();
        }

        return -1;
    }

    /**
     * Builds a new array of the section Types in list order, so its indexes match those from
     * getSectionForPosition.
     */
    @Override
    public Type[] getSections() {
        ProfileListAdapter.Type[] res = new ProfileListAdapter.Type[mAll.size()];
        for (int i = 0; i < mAll.size(); i++) {
            res[i] = mAll.get(i).first;
        }

        return res;
    }


    /**
     * Row model shared by both sections. History rows use address, account and password, and LAN
     * rows use name and address.
     */
    public static class ProfileItem {
        private Type mType;
        private String mName;
        private String mAddress;
        private long mHttpPort;
        private long mHttpsPort;

        private String mAccount;
        private String mPassword;

        private boolean mIsHttps;

        public ProfileItem() {
        }

        public Type getType() {
            return mType;
        }

        public void setType(Type type) {
            this.mType = type;
        }

        public String getName() {
            return mName;
        }

        public void setName(String name) {
            this.mName = name;
        }

        public String getAddress() {
            return mAddress;
        }

        public void setAddress(String address) {
            this.mAddress = address;
        }

        public long getHttpPort() {
            return mHttpPort;
        }

        public void setHttpPort(long httpPort) {
            this.mHttpPort = httpPort;
        }

        public long getHttpsPort() {
            return mHttpsPort;
        }

        public void setHttpsPort(long httpsPort) {
            this.mHttpsPort = httpsPort;
        }

        public String getAccount() {
            return mAccount;
        }

        public void setAccount(String account) {
            this.mAccount = account;
        }

        public String getPassword() {
            return mPassword;
        }

        public void setPassword(String password) {
            this.mPassword = password;
        }

        public boolean isHttps() {
            return mIsHttps;
        }

        public void setHttps(boolean isHttps) {
            this.mIsHttps = isHttps;
        }

        /**
         * The hash uses the same four fields as equals, so equal items always get equal hash
         * codes.
         */
        @Override
        public int hashCode() {
            return new HashCodeBuilder(17, 31)
                    .append(mName)
                    .append(mAddress)
                    .append(mHttpPort)
                    .append(mHttpsPort)
                    .hashCode();
        }

        /**
         * Equality covers only name, address and the two ports. Type, account, password and the
         * https flag are ignored, so two entries that differ only in account compare equal.
         * Subclasses of ProfileItem are accepted as well.
         */
        @Override
        public boolean equals(Object o) {
            boolean res = false;
            if (o != null &&
                    ProfileItem.class.isAssignableFrom(o.getClass())) {
                ProfileItem pItem = (ProfileItem)o;

                res = new EqualsBuilder()
                        .append(mName, pItem.mName)
                        .append(mAddress, pItem.mAddress)
                        .append(mHttpPort, pItem.mHttpPort)
                        .append(mHttpsPort, pItem.mHttpsPort)
                        .isEquals();
            }

            return res;
        }
    }

    /**
     * Section kinds, each carrying the string resource used as its header title.
     */
    public enum Type {
        HISTORY(R.string.history),
        DS_IN_LAN(R.string.login_ds_in_lan);


        private Type(int titleResId) {
            this.titleResId = titleResId;
        }

        private int titleResId;

        public int getTitleResId() {
            return this.titleResId;
        }

        /**
         * Parses a name case-insensitively with English case rules, so "history" gives HISTORY
         * whatever the device locale. Unknown names throw IllegalArgumentException from valueOf,
         * and null throws NullPointerException.
         */
        public static Type fromType(String type) {
            return Type.valueOf(type.toUpperCase(Locale.ENGLISH));
        }

        /**
         * Returns the lower-case name, a form fromType accepts, so fromType(t.toString()) returns
         * t.
         */
        @Override
        public String toString() {
            return name().toLowerCase(Locale.ENGLISH);
        }

    }
}
