/*
 * Binds note rows from a cursor into compact list rows, building on the shared note cursor
 * adapter. newView inflates the row and caches its children in a ViewHolder tag, which bindView
 * then fills. The info line shows a timestamp picked by the stored sort preference. Whether the
 * options menu is wired depends on the filter and on whether the linked user owns the note. The
 * icon is chosen as joined, shared or plain from the owner and the ACL JSON, and encrypted notes
 * get a lock marker.
 */
package com.zalvono.dsnote.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zalvono.dsnote.Common;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.fragments.NoteListFragment;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.vos.api.AclVo;
import com.zalvono.lib.widget.ToggleImageButton;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class NoteListCursorAdapter extends NoteCursorAdapter {
    /**
     * Reused to parse the acl JSON column on every bind.
     */
    private Gson mGson = new Gson();

    public NoteListCursorAdapter(Context context, NoteListFragment parentFragment, Common.Filter f, boolean inActionMode) {
        super(context, parentFragment, f, inActionMode);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.item_note, parent, false);

        ViewHolder holder = new ViewHolder();
        holder.check = (ToggleImageButton) view.findViewById(R.id.checked);
        holder.icon = (ImageView) view.findViewById(R.id.icon);
        holder.lock = (ImageView) view.findViewById(R.id.lock);
        holder.title = (TextView) view.findViewById(R.id.title);
        holder.info = (TextView) view.findViewById(R.id.info);
        holder.attachment = (ImageView) view.findViewById(R.id.attachment);
        holder.option = (ImageView) view.findViewById(R.id.options);
        view.setTag(holder);

        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();

        // Both branches set background, check and option visibility so recycled rows carry no
        // state from an earlier row.
        if (mInActionMode) {
            view.setBackgroundResource(R.drawable.item_actionmode_bg);
            holder.check.setVisibility(View.VISIBLE);
            holder.option.setVisibility(View.GONE);
        } else {
            view.setBackgroundResource(R.drawable.item_bg);
            holder.check.setVisibility(View.GONE);
            holder.option.setVisibility(View.VISIBLE);
        }

        String noteId = cursor.getString(cursor.getColumnIndex("object_id"));
        // The owner is compared with the linked user's id both for the options menu and for the
        // icon.
        long owner = cursor.getLong(cursor.getColumnIndex("owner"));
        String title = cursor.getString(cursor.getColumnIndex("title"));
        int encrypt = cursor.getInt(cursor.getColumnIndex("encrypt"));
        String acl = cursor.getString(cursor.getColumnIndex("acl"));

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        SharedPreferences sortPref = mContext.getSharedPreferences("pref_sort", Context.MODE_PRIVATE);
        int sortType = sortPref.getInt("sort_type", Common.NOTE_SORT_BY_MTIME);
        long time = 0;
        // sort type 2 shows the modification time, any other the creation time
        switch (sortType) {
            case Common.NOTE_SORT_BY_MTIME:
                time = cursor.getLong(cursor.getColumnIndex("mtime"));
                // The seconds value is scaled to milliseconds before formatting, e.g. 120 becomes
                // 120000.
                holder.info.setText(sdf.format(new Date(time * 1000)));
                break;
            default:
                time = cursor.getLong(cursor.getColumnIndex("ctime"));
                holder.info.setText(sdf.format(new Date(time * 1000)));
        }

        // NOTEBOOK has no break on the owned path, so an owned notebook note falls through and
        // gets the menu just like TAG and JOINED; any other filter wires no menu here.
        switch (mFilter) {
            case NOTEBOOK:
                // notes of other owners get no options menu
                if (owner != NetUtils.getLinkedUID(mContext)) {
                    holder.option.setVisibility(View.GONE);
                    break;
                }

            case TAG:
            case JOINED:
                setPopupMenu(cursor, holder.option);
                break;
        }

        AclVo aclVo = mGson.fromJson(acl, AclVo.class);
        // Ownership is checked first, so a note owned by another user shows the joined icon even
        // when its ACL is enabled.
        if (owner != NetUtils.getLinkedUID(mContext)) {
            holder.icon.setImageResource(R.drawable.icon_note_joined);
        } else if (aclVo != null && aclVo.isEnabled()) {
            HashMap<Long, AclVo.DSMUserVo> users = aclVo.getDSMUser();
            AclVo.PublicVo publicVo = aclVo.getPublic();
            // Sharing means at least one DSM user entry or a public entry; an enabled ACL with an
            // empty user map and no public entry still shows the plain icon.
            if ((users != null && users.size() > 0) || publicVo != null) {
                holder.icon.setImageResource(R.drawable.icon_note_share);
            } else {
                holder.icon.setImageResource(R.drawable.icon_note);
            }
        } else {
            holder.icon.setImageResource(R.drawable.icon_note);
        }

        // Only the value 1 shows the lock; the same test gates the attachment lookup below.
        holder.lock.setVisibility(encrypt == 1 ? View.VISIBLE : View.GONE);
        holder.title.setText(title);
        // Encrypted notes skip the attachment lookup and always hide that icon.
        if (encrypt != 1) {
            setAttachmentIconVisible(context, noteId, holder.attachment);
        } else {
            holder.attachment.setVisibility(View.GONE);
        }
    }

}
