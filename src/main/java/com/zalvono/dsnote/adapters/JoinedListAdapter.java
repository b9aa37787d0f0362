/*
 * Flattens grouped notebook data into one list for a ListView, where each group adds a header row
 * followed by its child notebooks, and draws each row by the type its NotebookDao reports.
 * setItems rebuilds the flat list, and getView inflates one of three layouts per type, reusing
 * views through a ViewHolder tag. Notebook rows whose id does not start with "joined" get an
 * options popup. Its exit action starts ExitJoinedLoader, removes the row at once and updates the
 * owning ProgressFragment's empty and shown state.
 */
package com.zalvono.dsnote.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.devspark.progressfragment.ProgressFragment;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.daos.NotebookDao;
import com.zalvono.dsnote.daos.ShortcutDao;
import com.zalvono.dsnote.loaders.ExitJoinedLoader;
import com.zalvono.dsnote.loaders.Result;
import com.zalvono.dsnote.utils.CollectionUtils;
import com.zalvono.dsnote.utils.LoaderUtil;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.vos.api.AclVo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Adapter to configure joined notebook list items.
 */

public class JoinedListAdapter extends ArrayAdapter<NotebookDao> {
    /**
     * These values are compared with NotebookDao.getType(); the two header kinds 0 and 1 share one
     * zero-height layout.
     */
    public static final int TYPE_HEADER_NO_STACK = 0;
    public static final int TYPE_HEADER_TRASH = 1;

    public static final int TYPE_HEADER_STACK = 2;
    public static final int TYPE_ITEM = 3;
    /**
     * Equals 4, one past the largest type, because ListView needs getItemViewType to stay within 0
     * to getViewTypeCount() minus one.
     */
    private static final int TYPE_MAX_COUNT = TYPE_ITEM + 1;

    private final Context mContext;
    private final ProgressFragment mFragment;

    private final List<NotebookDao> mNotebookDaos;

    public JoinedListAdapter(Context context, ProgressFragment fragment) {
        super(context, R.layout.item_notebook);
        mContext = context;
        mFragment = fragment;
        mNotebookDaos = new ArrayList<>();
    }

    /**
     * Two pairs with 2 and 3 children give 7 rows: header, child, child, header, child, child,
     * child. No refresh is triggered here, so the caller must call notifyDataSetChanged.
     */
    public void setItems(List<Pair<NotebookDao, List<NotebookDao>>> data) {
        mNotebookDaos.clear();
        for (Pair<NotebookDao, List<NotebookDao>> pair: data) {
            NotebookDao headerDao = pair.first;
            List<NotebookDao> childDaos = pair.second;
            mNotebookDaos.add(headerDao);
            mNotebookDaos.addAll(childDaos);
        }
    }

    public void clearItems() {
        mNotebookDaos.clear();
    }

    @Override
    public int getCount() {
        return mNotebookDaos.size();
    }

    @Override
    public NotebookDao getItem(int position) {
        return mNotebookDaos.get(position);
    }

    /**
     * Removal is by flat position, so every later row moves up one index before the list
     * refreshes.
     */
    public void removeItem(int position) {
        mNotebookDaos.remove(position);

        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id changes whenever a row above it is removed.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        return mNotebookDaos.get(position).getType();
    }

    /**
     * Every non-item type counts as a header, trash header included.
     */
    public boolean isHeader(int position) {
        return getItem(position).getType() != TYPE_ITEM;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        NotebookDao data = getItem(position);
        ViewHolder holder;
        View view;
        // Inflation happens only for new views. A recycled convertView comes from ListView with
        // the same view type, so its tagged holder has the fields this row's layout needs.
        if (convertView == null) {
            holder = new ViewHolder();
            switch (data.getType()) {
                case TYPE_HEADER_NO_STACK:
                case TYPE_HEADER_TRASH: {
                    view = inflater.inflate(R.layout.item_todo_height_zero_hd, parent, false);
                    break;
                }
                case TYPE_HEADER_STACK: {
                    view = inflater.inflate(R.layout.item_todo_by_due_time_hd, parent, false);
                    holder.headTitleView = (TextView) view.findViewById(R.id.head_title);
                    break;
                }
                // Any type value not listed falls through to the notebook item layout.
                default:
                case TYPE_ITEM: {
                    view = inflater.inflate(R.layout.item_notebook, parent, false);
                    holder.iconView = (ImageView) view.findViewById(R.id.icon);
                    holder.titleView = (TextView) view.findViewById(R.id.title);
                    holder.infoLayout = (LinearLayout) view.findViewById(R.id.info_layout);
                    holder.infoView = (TextView) view.findViewById(R.id.info);
                    holder.optionView = (ImageView) view.findViewById(R.id.options);
                    break;
                }
            }

            view.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            view = convertView;
        }

        // Only stack headers show text; the zero-height header layouts need no binding.
        if (data.getType() == TYPE_HEADER_STACK) {
            holder.headTitleView.setText(data.getTitle());

        }

        if (data.getType() == TYPE_ITEM) {
            holder.titleView.setText(data.getTitle());

            if (data.isSmartNotebook()) {
                holder.iconView.setImageResource(R.drawable.icon_notebook_smart);
                holder.infoLayout.setVisibility(View.GONE);
            } else {
                holder.iconView.setImageResource(R.drawable.icon_notebook_joined);
                Resources res = mContext.getResources();
                // Fills the note_count resource format with this notebook's count, using the
                // device's default locale.
                String formatString = String.format(Locale.getDefault(), res.getString(R.string.note_count), data.getNoteCount());
                holder.infoView.setText(formatString);
                holder.infoLayout.setVisibility(View.VISIBLE);
            }

            // Rows whose id has this prefix get no options button and no click listener.
            if (data.getNotebookId().startsWith("joined")) {
                holder.optionView.setVisibility(View.GONE);
            } else {
                holder.optionView.setVisibility(View.VISIBLE);
                // setPopupMenu may hide the button again depending on the notebook's ACL.
                setPopupMenu(position, holder);
            }
        }

        return view;
    }

    private void setPopupMenu(final int position, final ViewHolder holder) {
        final NotebookDao data = getItem(position);
        final AclVo acl = data.getAcl();
        // Shown when there is no ACL or its DSM group list is null or empty; otherwise hidden, but
        // the click listener below is still attached.
        if (acl == null || CollectionUtils.isNullOrEmpty(acl.getDSMGroup())) {
            holder.optionView.setVisibility(View.VISIBLE);
        } else {
            holder.optionView.setVisibility(View.GONE);
        }

        // The listener keeps the position from bind time. removeItem refreshes the list, so
        // surviving rows are bound again with their new positions.
        holder.optionView.setOnClickListener(v -> {
            PopupMenu popupMenu = new PopupMenu(mContext, v);
            MenuInflater menuInflater = new MenuInflater(mContext);
            menuInflater.inflate(R.menu.option_joined_notebook, popupMenu.getMenu());
            popupMenu.setOnMenuItemClickListener(item -> {
                if (item.getItemId() == R.id.exit) {
                    exitJoined(data);
                    // The row disappears without waiting for the loader; the loader callbacks
                    // ignore its result.
                    removeItem(position);

                    // Header rows also count toward getCount, so the fragment is marked empty only
                    // after every row, headers included, is gone.
                    mFragment.setContentEmpty(getCount() == 0);
                    mFragment.setContentShown(true);
                }
                popupMenu.dismiss();

                return true;
            });
            popupMenu.show();
        });
    }

    private void exitJoined(NotebookDao data) {
        final boolean isSmartNotebook = data.isSmartNotebook();
        final String notebookId = data.getNotebookId();

        // Loader id 601 is used for every exit request. The context must be an AppCompatActivity,
        // or this cast throws ClassCastException.
        LoaderUtil.runLoader(LoaderManager.getInstance((AppCompatActivity) mContext), 601, null, new LoaderManager.LoaderCallbacks<Result<Integer>>() {
            @Override
            public Loader<Result<Integer>> onCreateLoader(int id, Bundle args) {
                ExitJoinedLoader loader;
                // Smart notebooks are exited under the SMART category, all others under NOTEBOOK.
                loader = new ExitJoinedLoader(mContext, isSmartNotebook ? ShortcutDao.Category.SMART : ShortcutDao.Category.NOTEBOOK);
                loader.setObjId(notebookId);
                // The username sent with the request is the owner name looked up for the linked
                // account's UID.
                long uid = NetUtils.getLinkedUID(mContext);
                String owner = NetUtils.getOwnerName(mContext, uid);
                loader.setUsername(owner);
                return loader;
            }

            @Override
            public void onLoadFinished(Loader<Result<Integer>> loader, Result<Integer> data) {
                // do nothing
            }

            @Override
            public void onLoaderReset(Loader<Result<Integer>> loader) {
                // do nothing
            }
        });
    }

    /**
     * Only the fields for the inflated layout are filled: stack headers set headTitleView alone,
     * other headers set nothing, and item rows set the other five fields.
     */
    private static class ViewHolder {
        ImageView iconView;
        TextView titleView;
        LinearLayout infoLayout;
        TextView infoView;
        ImageView optionView;
        TextView headTitleView;
    }
}
