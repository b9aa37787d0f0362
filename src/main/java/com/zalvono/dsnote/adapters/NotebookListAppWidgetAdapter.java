/*
 * Builds the rows of a notebook list from grouped NotebookDao records. setItems flattens each
 * group into its head record followed by its members, and getView picks a layout from each
 * record's type. Records of type TYPE_ITEM get an icon, a title, a note-count line and an owner
 * line, while header types get either a titled header or a zero-height layout. Each ViewHolder is
 * filled only for the layout it was inflated with, so reuse depends on the list passing back a
 * convertView of the same view type that getItemViewType reported.
 */
package com.zalvono.dsnote.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvono.dsnote.R;
import com.zalvono.dsnote.daos.NotebookDao;
import com.zalvono.dsnote.utils.CollectionUtils;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.vos.api.AclVo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class NotebookListAppWidgetAdapter extends ArrayAdapter<NotebookDao> {

    /**
     * Type codes are read from NotebookDao.getType() and also serve as view types, so every
     * record's type must lie in 0..TYPE_ITEM; TYPE_MAX_COUNT is TYPE_ITEM + 1 = 4 for
     * getViewTypeCount.
     */
    public static final int TYPE_HEADER_NO_STACK = 0;
    public static final int TYPE_HEADER_TRASH = 1;
    public static final int TYPE_HEADER_STACK = 2;
    public static final int TYPE_ITEM = 3;
    private static final int TYPE_MAX_COUNT = TYPE_ITEM + 1;
    /**
     * Flat row list built by setItems; every position-based getter indexes into it.
     */
    private final List<NotebookDao> mNotebooks;

    public NotebookListAppWidgetAdapter(Context context) {
        super(context, R.layout.appwidget_item_notebook);
        mNotebooks = new ArrayList<>();
    }

    /**
     * Flattens the groups in order, each head before its members: groups (A,[b,c]) and (D,[]) give
     * rows A, b, c, D. The list is replaced, not appended to, and observers are not notified here.
     */
    public void setItems(List<Pair<NotebookDao, List<NotebookDao>>> groups) {
        mNotebooks.clear();
        NotebookDao stackDao;
        List<NotebookDao> notebookDaos;
        for (Pair<NotebookDao, List<NotebookDao>> pair : groups) {
            stackDao = pair.first;
            notebookDaos = pair.second;
            mNotebooks.add(stackDao);
            mNotebooks.addAll(notebookDaos);
        }
    }

    /**
     * Returns the adapter's own list, not a copy, so changes made through it change the rows.
     */
    public List<NotebookDao> getTodos() {
        return mNotebooks;
    }

    public void clearItems() {
        mNotebooks.clear();
    }

    @Override
    public int getCount() {
        return mNotebooks.size();
    }

    @Override
    public NotebookDao getItem(int position) {
        return mNotebooks.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are row positions, so they change whenever setItems reorders or replaces rows.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        return mNotebooks.get(position).getType();
    }

    /**
     * Every type other than TYPE_ITEM counts as a header, including the zero-height ones.
     */
    public boolean isHeader(int position) {
        final int type = getItem(position).getType();
        return type != NotebookListAppWidgetAdapter.TYPE_ITEM;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder viewHolder;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        NotebookDao item = getItem(position);
        // The layout and the holder fields depend on the type at inflation time: header holders
        // leave the item fields null and item holders leave headTitleView null.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            int type = item.getType();
            switch (type) {
                // Trash and no-stack headers share the zero-height layout and need no views from
                // it.
                case TYPE_HEADER_TRASH:
                case TYPE_HEADER_NO_STACK:
                    view = inflater.inflate(R.layout.item_todo_height_zero_hd, parent, false);
                    break;
                case TYPE_HEADER_STACK:
                    view = inflater.inflate(R.layout.item_todo_by_due_time_hd, parent, false);
                    viewHolder.headTitleView = view.findViewById(R.id.head_title);
                    break;
                // Any type not matched above, TYPE_ITEM included, gets the full notebook row.
                default:
                    view = inflater.inflate(R.layout.appwidget_item_notebook, parent, false);
                    viewHolder.iconView = view.findViewById(R.id.icon);
                    viewHolder.titleView = view.findViewById(R.id.title);
                    viewHolder.infoLayout = view.findViewById(R.id.info_layout);
                    viewHolder.infoView = view.findViewById(R.id.info);
                    viewHolder.ownerView = view.findViewById(R.id.owner);
                    break;
            }
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        }

        if (item.getType() == TYPE_HEADER_STACK) {
            viewHolder.headTitleView.setText(item.getTitle());
        }

        if (item.getType() == TYPE_ITEM) {
            String notebookId = item.getNotebookId();
            String title = item.getTitle();
            boolean isDefault = item.isDefault();
            AclVo aclVo = item.getAcl();
            long ownerUid = item.getUid();
            int noteCount = item.getNoteCount();
            // Four reserved notebook ids get fixed icons and localized titles instead of the
            // stored title; a smart notebook keeps its stored title but hides its info layout.
            if (notebookId.equals("shortcut")) {
                viewHolder.iconView.setImageResource(R.drawable.icon_notebook_fav);
                viewHolder.titleView.setText(R.string.shortcut);
            } else if (notebookId.equals("allNotes")) {
                viewHolder.iconView.setImageResource(R.drawable.icon_allnote);
                viewHolder.titleView.setText(R.string.all_notes);
            } else if (notebookId.equals("shared")) {
                viewHolder.iconView.setImageResource(R.drawable.icon_allshare);
                viewHolder.titleView.setText(R.string.all_shared_notes);
            } else if (notebookId.equals("trash")) {
                viewHolder.iconView.setImageResource(R.drawable.icon_trach);
                viewHolder.titleView.setText(R.string.trashcan);
            } else if (item.isSmartNotebook()) {
                viewHolder.iconView.setImageResource(R.drawable.icon_notebook_smart);
                viewHolder.titleView.setText(title);
                viewHolder.infoLayout.setVisibility(View.GONE);
            } else {
                if (isDefault) {
                    viewHolder.iconView.setImageResource(R.drawable.icon_notebook_default);
                } else {
                    if (aclVo != null && aclVo.isEnabled()) {
                        HashMap<Long, AclVo.DSMUserVo> dsmUservos = aclVo.getDSMUser();
                        HashMap<Long, AclVo.DSMGroupVo> dsmGroupvos = aclVo.getDSMGroup();
                        if (aclVo.getPublic() != null) {
                            viewHolder.iconView.setImageResource(R.drawable.icon_notebook_share);
                        } else if (CollectionUtils.isNullOrEmpty(dsmUservos) && CollectionUtils.isNullOrEmpty(dsmGroupvos)) {
                            viewHolder.iconView.setImageResource(R.drawable.icon_notebook);
                        } else {
                            viewHolder.iconView.setImageResource(R.drawable.icon_notebook_share);
                        }
                    } else {
                        viewHolder.iconView.setImageResource(ownerUid == NetUtils.getLinkedUID(getContext()) ? R.drawable.icon_notebook : R.drawable.icon_notebook_joined);
                    }
                }
                // An empty or null title falls back to the default-notebook string.
                if (TextUtils.isEmpty(title)) {
                    viewHolder.titleView.setText(R.string.default_notebook);
                } else {
                    viewHolder.titleView.setText(title);
                }
            }
            Resources res = getContext().getResources();
            // The note-count line is hidden for the shortcut row and shown for all other item
            // rows, formatted with the default locale. Both branches set visibility because the
            // row may be a reused one.
            if (notebookId.equals("shortcut")) {
                LinearLayout layout = (LinearLayout) viewHolder.infoView.getParent();
                layout.setVisibility(View.GONE);
            } else {
                String infoString = String.format(Locale.getDefault(), res.getString(R.string.note_count), noteCount);
                viewHolder.infoView.setText(infoString);
                LinearLayout layout = (LinearLayout) viewHolder.infoView.getParent();
                layout.setVisibility(View.VISIBLE);
            }
            // Owner text is set only for notebooks owned by someone else. In the other case it is
            // cleared, since the view may have been reused.
            if (!notebookId.equals("shared") && !notebookId.equals("trash") && ownerUid != NetUtils.getLinkedUID(getContext())) {
                String ownerString = String.format(Locale.getDefault(), res.getString(R.string.note_owner), NetUtils.getOwnerName(getContext(), ownerUid));
                viewHolder.ownerView.setText(ownerString);
            } else {
                viewHolder.ownerView.setText("");
            }
        }
        return view;
    }

    /**
     * Caches the child views of a row; which fields are set depends on the layout the row was
     * inflated with.
     */
    private static class ViewHolder {
        ImageView iconView;
        TextView titleView;
        TextView infoView;
        TextView ownerView;
        LinearLayout infoLayout;
        TextView headTitleView;
    }

}
