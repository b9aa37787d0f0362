/*
 * Keeps an in-memory list of CertificateItem and binds each to a row showing the common name, the
 * user-entered address and a labelled expiry date formatted by TimeUtil. addAll, remove and clear
 * are synchronized on the adapter. Each one reports its exact change to RecyclerView so only the
 * affected rows update. A row tap looks up the item at the holder's current layout position and
 * passes it to the Callbacks given at construction. The private getBestDateTimePattern is not
 * called here.
 */
package com.zalvono.sylibx.sycertificatemanager.ui.adapter;

import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalvono.sylibx.sycertificatemanager.CertificateItem;
import com.zalvono.sylibx.sycertificatemanager.R;
import com.zalvono.sylibx.sycertificatemanager.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AllCertificateAdapter extends RecyclerView.Adapter<AllCertificateAdapter.ViewHolder> {

    /**
     * List order is display order, and positions given to RecyclerView index straight into this
     * list.
     */
    private final List<CertificateItem> mCertificateItems = new ArrayList<>();
    private final Callbacks mCallbacks;

    public AllCertificateAdapter(Callbacks callbacks) {
        mCallbacks = callbacks;
    }

    public synchronized void addAll(List<CertificateItem> items) {
        if (items == null || items.size() == 0) {
            return;
        }
        // When the list is empty, the whole batch is taken as is, with no duplicate filtering, and
        // a full refresh is requested.
        if (mCertificateItems.size() == 0) {
            mCertificateItems.addAll(items);
            notifyDataSetChanged();
        } else {
            // Otherwise, items already present by equals are skipped. The check runs only against
            // stored items, not against earlier items of the same batch.
            List<CertificateItem> toBeAddItems = new ArrayList<>();
            for (CertificateItem item : items) {
                if (!mCertificateItems.contains(item)) {
                    toBeAddItems.add(item);
                }
            }

            // New items go at the end, so the inserted range starts at the old size, e.g. 5 stored
            // items and 2 new ones give notifyItemRangeInserted(5, 2). If every item was a
            // duplicate, the count is 0.
            int startIndex = mCertificateItems.size();
            mCertificateItems.addAll(startIndex, toBeAddItems);
            notifyItemRangeInserted(startIndex, toBeAddItems.size());
        }
    }

    public synchronized void remove(CertificateItem bookmarkItem) {
        // A null item or one not in the list leaves the list unchanged and sends no notification.
        if (bookmarkItem == null || !mCertificateItems.contains(bookmarkItem)) {
            return;
        }
        // indexOf finds the first equal item, and that same index is reported to notifyItemRemoved
        // so the right row animates out.
        int toBeRemovedIndex = mCertificateItems.indexOf(bookmarkItem);
        if (toBeRemovedIndex != -1) {
            mCertificateItems.remove(toBeRemovedIndex);
            notifyItemRemoved(toBeRemovedIndex);
        }
    }

    public synchronized void clear() {
        mCertificateItems.clear();
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_certificate_info, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final CertificateItem item = mCertificateItems.get(position);
        // Views are recycled, so empty fields are cleared rather than keeping text from a
        // previously bound item.
        if (!TextUtils.isEmpty(item.getCommonName())) {
            holder.commonName.setText(item.getCommonName());
        } else {
            holder.commonName.setText("");
        }
        if (!TextUtils.isEmpty(item.getUserInputAddress())) {
            holder.userInputAddress.setText(item.getUserInputAddress());
        } else {
            holder.userInputAddress.setText("");
        }
        if (item.getExpireAt() != null) {
            // The text is the localized R.string.str_certificate_expire label, a colon and a
            // space, then the date from TimeUtil.
            String expireAt = holder.expireAt.getContext().getString(R.string.str_certificate_expire)
                    + ": "
                    + TimeUtil.getExpireDateTime(item.getExpireAt());


            holder.expireAt.setText(expireAt);
        } else {
            holder.expireAt.setText("");
        }
    }

    @Override
    public int getItemCount() {
        return mCertificateItems.size();
    }

    private static String getBestDateTimePattern() {
        return DateFormat.getBestDateTimePattern(Locale.getDefault(), "yyyyMMMd");
    }

    /**
     * Inner, non-static class so the click listener can read mCallbacks and mCertificateItems of
     * the enclosing adapter.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView commonName;
        private TextView expireAt;
        private TextView userInputAddress;

        private ViewHolder(View itemView) {
            super(itemView);
            commonName = (TextView) itemView.findViewById(R.id.common_name);
            expireAt = (TextView) itemView.findViewById(R.id.expire_at);
            userInputAddress = (TextView) itemView.findViewById(R.id.user_input_address);
            LinearLayout itemBrowser = (LinearLayout) itemView.findViewById(R.id.item_certificate);
            // The listener is attached to the item_certificate layout inside the row, so taps are
            // caught only within that view.
            itemBrowser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCallbacks != null) {
                        // getLayoutPosition can be NO_POSITION during layout changes, so such
                        // clicks are ignored.
                        int position = getLayoutPosition();
                        // The size check also drops a click whose layout position no longer exists
                        // in the list, e.g. after items were removed or the list was cleared.
                        if (position == RecyclerView.NO_POSITION || position >= mCertificateItems.size()) {
                            return;
                        }
                        final CertificateItem item = mCertificateItems.get(position);
                        mCallbacks.onClickEnter(item);
                    }
                }
            });
        }
    }

    /**
     * Implemented by the screen that shows the list, to react when a certificate row is tapped.
     */
    public interface Callbacks {
        void onClickEnter(CertificateItem item);
    }
}
