/*
 * Flattens groups of notebooks into one list for an app widget, with each group adding its head
 * entry followed by its notebooks. Each entry's getType value picks one of four row layouts, and
 * the framework recycles rows per type. Stack headers show the entry's title, while no-stack and
 * trash headers use a layout with no bound views. Item rows map the ids "shortcut", "allNotes",
 * "shared" and "trash" to fixed icons and titles, and other notebooks take their icon from the
 * default flag, the ACL or the owner uid. Every item row also gets a note count and an owner line.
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

public class ShortcutListAppWidgetAdapter extends ArrayAdapter<NotebookDao> {
	/**
	 * These values must match what NotebookDao.getType returns, because getItemViewType passes
	 * that value straight to the framework.
	 */
	public static final int TYPE_HEADER_NO_STACK = 0;
	public static final int TYPE_HEADER_TRASH = 1;
	public static final int TYPE_HEADER_STACK = 2;
	public static final int TYPE_ITEM = 3;
	/**
	 * Four types, 0 through 3; the framework requires every view type to be below this count.
	 */
	private static final int TYPE_MAX_COUNT = TYPE_ITEM + 1;

    private List<NotebookDao> mNotebooks;

    /**
     * One holder class serves every layout; only the fields that belong to the row's layout are
     * filled, and the rest stay null.
     */
    private class ViewHolder {
        ImageView iconView;
        TextView titleView;
        TextView infoView;
        TextView ownerView;
        TextView headTitleView;

    }

    public ShortcutListAppWidgetAdapter(Context context) {
        super(context, R.layout.appwidget_item_notebook);
		mNotebooks = new ArrayList<>();
    }

	/**
	 * Replaces all content. For example, [(hA,[n1,n2]),(hB,[])] becomes hA,n1,n2,hB, and a head is
	 * added even when its group is empty.
	 */
	public void setItems(List<Pair<NotebookDao, List<NotebookDao>>> items){
		mNotebooks.clear();
		for(Pair<NotebookDao, List<NotebookDao>> pair: items) {
			NotebookDao head = pair.first;
			List<NotebookDao> notebooks = pair.second;
			mNotebooks.add(head);
			for (NotebookDao notebook : notebooks) {
				mNotebooks.add(notebook);
			}
		}
    }

    /**
     * Returns the backing list itself, so changes made through it change what the adapter shows.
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
	public int getItemViewType(int position){
		NotebookDao notebook = mNotebooks.get(position);
		return notebook.getType();
	}

	@Override
	public int getViewTypeCount(){
		return TYPE_MAX_COUNT;
	}

    /**
     * Any type other than TYPE_ITEM counts as a header, including values that match no constant.
     */
    public boolean isHeader(int position) {
        NotebookDao notebook = getItem(position);

        return  notebook.getType() != TYPE_ITEM;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        NotebookDao notebookDao = getItem(position);
        ViewHolder holder;

        if(convertView == null) {
            holder = new ViewHolder();
			// An unknown type falls to default and gets the item layout with all its views bound.
			switch(notebookDao.getType()) {
				case TYPE_ITEM:
				default:
					convertView = inflater.inflate(R.layout.appwidget_item_notebook, parent, false);
					holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
					holder.titleView = (TextView) convertView.findViewById(R.id.title);
					holder.infoView = (TextView) convertView.findViewById(R.id.info);
					holder.ownerView = (TextView) convertView.findViewById(R.id.owner);
					break;
				case TYPE_HEADER_NO_STACK:
				case TYPE_HEADER_TRASH:
					// These headers bind no views, so their holder keeps only null fields and
					// nothing is set on them below.
					convertView = inflater.inflate(R.layout.item_todo_height_zero_hd, parent, false);
					break;
				case TYPE_HEADER_STACK:
					convertView = inflater.inflate(R.layout.item_todo_by_due_time_hd, parent, false);
					holder.headTitleView = (TextView) convertView.findViewById(R.id.head_title);
					break;
			}
            // Recycled views come back only for the same view type, so the cached holder always
            // matches the layout that getType selects.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

		if(notebookDao.getType() == TYPE_HEADER_STACK) {
			holder.headTitleView.setText(notebookDao.getTitle());
		}

		if(notebookDao.getType() == TYPE_ITEM) {
			String notebookId = notebookDao.getNotebookId();
			String title = notebookDao.getTitle();
			boolean isDefault = notebookDao.isDefault();
			AclVo acl = notebookDao.getAcl();
			long uid = notebookDao.getUid();
			int noteCount = notebookDao.getNoteCount();

        // The reserved ids get a fixed icon and title, and the stored title is ignored for them.
        switch(notebookId) {
            case "shortcut":
                holder.iconView.setImageResource(R.drawable.icon_allshare);
                holder.titleView.setText(R.string.shortcut);
                break;
            case "allNotes":
                holder.iconView.setImageResource(R.drawable.icon_allshare);
                holder.titleView.setText(R.string.all_notes);
                break;
            case "shared":
                holder.iconView.setImageResource(R.drawable.icon_allshare);
                holder.titleView.setText(R.string.all_shared_notes);
                break;
            case "trash":
                holder.iconView.setImageResource(R.drawable.icon_trach);
                holder.titleView.setText(R.string.trashcan);
                break;
            default:
                // notebook
                // set icon
                if(isDefault) {
                    holder.iconView.setImageResource(R.drawable.icon_notebook_default);
                } else if(acl != null && acl.isEnabled()) {
                    // With an enabled ACL, a public entry or any user or group entry gives the
                    // shared icon, and empty user and group maps give the plain one. Without an
                    // enabled ACL, a notebook owned by the linked account gets the plain icon and
                    // any other gets the joined icon.
                    HashMap<Long, AclVo.DSMUserVo> users = acl.getDSMUser();
                    HashMap<Long, AclVo.DSMGroupVo> groups = acl.getDSMGroup();
                    AclVo.PublicVo publicVo = acl.getPublic();
                    if(publicVo != null) {
                        holder.iconView.setImageResource(R.drawable.icon_notebook_share);
                    } else if(CollectionUtils.isNullOrEmpty(users) &&
                            CollectionUtils.isNullOrEmpty(groups)) {
                        holder.iconView.setImageResource(R.drawable.icon_notebook);
                    } else {
                        holder.iconView.setImageResource(R.drawable.icon_notebook_share);
                    }
                } else {
                    // own or joined notebook
                    holder.iconView.setImageResource(uid == NetUtils.getLinkedUID(getContext()) ? R.drawable.icon_notebook : R.drawable.icon_notebook_joined);
                }

                // set title
                if(TextUtils.isEmpty(title)) {
                    // A null or empty title falls back to the default notebook name.
                    holder.titleView.setText(R.string.default_notebook);
                } else {
                    holder.titleView.setText(title);
                }
                break;
        }

        // set counts
        Resources res = getContext().getResources();
        // Runs for every item row, reserved ids included; noteCount fills the format from the
        // note_count string.
        String info = String.format(Locale.getDefault(), res.getString(R.string.note_count), noteCount);
        holder.infoView.setText(info);

        // set owner
        if(!notebookId.equals("shared") && !notebookId.equals("trash")
                && uid != NetUtils.getLinkedUID(getContext())) {
            // Shown only when the id is not "shared" or "trash" and the uid differs from the
            // linked account. The else branch clears text left in a recycled row.
            String owner = String.format(Locale.getDefault(), res.getString(R.string.note_owner),
                    NetUtils.getOwnerName(getContext(), uid));
            holder.ownerView.setText(owner);
        } else {
            holder.ownerView.setText("");
        }
	}
        return convertView;
    }
}
