/*
 * Binds the rows of a note search cursor to the item_note layout. newView inflates a row once and
 * caches its child views in a ViewHolder tag. bindView then reads the owner, title, encrypt, acl
 * and one timestamp column from the current cursor row, and sets the time text, the sharing icon
 * and the lock badge. setTime chooses whether the creation or the modification time column is
 * shown.
 */
package com.zalvono.dsnote.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.google.gson.Gson;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.fragments.DateDialogFragment;
import com.zalvono.dsnote.utils.CollectionUtils;
import com.zalvono.dsnote.utils.DateUtils;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.vos.api.AclVo;
import com.zalvono.lib.widget.ToggleImageButton;

import java.util.HashMap;

public class SearchCursorAdapter extends CursorAdapter {

    private final Gson mGson = new Gson();
    /**
     * Selects the timestamp column; CTIME is used until setTime is called.
     */
    private DateDialogFragment.Time mTime = DateDialogFragment.Time.CTIME;

    public SearchCursorAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
    }

    /**
     * Takes effect on the next bind; rows already shown are not refreshed here.
     */
    public void setTime(DateDialogFragment.Time time) {
        this.mTime = time;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.item_note, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.check = view.findViewById(R.id.checked);
        holder.icon = view.findViewById(R.id.icon);
        holder.lock = view.findViewById(R.id.lock);
        holder.title = view.findViewById(R.id.title);
        holder.info = view.findViewById(R.id.info);
        holder.attachment = view.findViewById(R.id.attachment);
        holder.option = view.findViewById(R.id.options);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();

        // Column indexes are looked up by name on each bind, so the cursor must expose owner,
        // title, encrypt, acl, ctime and mtime.
        long ownerUid = cursor.getLong(cursor.getColumnIndex("owner"));
        String title = cursor.getString(cursor.getColumnIndex("title"));
        int encrypted = cursor.getInt(cursor.getColumnIndex("encrypt"));
        String aclString = cursor.getString(cursor.getColumnIndex("acl"));

        {
            long mtime;
            String time = null;
            // Stored times are in seconds and are scaled to milliseconds for DateUtils, so 60
            // becomes 60000. Any value other than MTIME falls to the ctime branch.
            switch (mTime) {
                case CTIME:
                default:
                    mtime = cursor.getLong(cursor.getColumnIndex("ctime")) * 1000;
                    time = DateUtils.getDateTimeString(mContext, mtime);
                    break;
                case MTIME:
                    mtime = cursor.getLong(cursor.getColumnIndex("mtime")) * 1000;
                    time = DateUtils.getDateTimeString(mContext, mtime);
                    break;
            }
            holder.info.setText(time);
            // The acl column holds JSON that Gson parses into AclVo; the result may be null and is
            // checked before use.
            AclVo aclVo = mGson.fromJson(aclString, AclVo.class);
            // A note owned by another account always gets the joined icon, whatever its ACL. Only
            // owned notes consult the ACL, where a public entry or any DSM user or group marks the
            // note as shared.
            if (ownerUid != NetUtils.getLinkedUID(mContext)) {
                holder.icon.setImageResource(R.drawable.icon_note_joined);
            } else if (aclVo != null && aclVo.isEnabled()) {
                HashMap<Long, AclVo.DSMUserVo> dsmUservos = aclVo.getDSMUser();
                HashMap<Long, AclVo.DSMGroupVo> dsmGroupvos = aclVo.getDSMGroup();
                if (aclVo.getPublic() != null) {
                    holder.icon.setImageResource(R.drawable.icon_note_share);
                } else if (CollectionUtils.isNullOrEmpty(dsmUservos) && CollectionUtils.isNullOrEmpty(dsmGroupvos)) {
                    holder.icon.setImageResource(R.drawable.icon_note);
                } else {
                    holder.icon.setImageResource(R.drawable.icon_note_share);
                }
            } else {
                holder.icon.setImageResource(R.drawable.icon_note);
            }
        }
        // Only an encrypt value of 1 shows the lock; any other value hides it, which also clears
        // the lock on a reused row.
        holder.lock.setVisibility(encrypted == 1 ? View.VISIBLE : View.GONE);
        holder.title.setText(title);
    }

    public static class ViewHolder {
        ToggleImageButton check;
        ImageView icon;
        ImageView lock;
        ImageView attachment;
        ImageView option;
        TextView title;
        TextView info;
    }

}
