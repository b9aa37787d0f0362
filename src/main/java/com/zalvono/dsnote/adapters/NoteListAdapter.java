/*
 * Builds each row of a note list, reusing recycled row views through a holder kept in the view's
 * tag. For each note it switches between action-mode and normal looks, shows a creation or
 * modification time picked by a saved sort preference, chooses an icon from ownership and sharing
 * settings, and attaches an options popup. Whether the note has attachments is worked out off the
 * UI thread. A fresh token object placed on the attachment view lets a late result be dropped once
 * the row shows another note.
 */
package com.zalvono.dsnote.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvono.dsnote.Common;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.daos.NoteDao;
import com.zalvono.dsnote.fragments.NoteListFragment;
import com.zalvono.dsnote.utils.CollectionUtils;
import com.zalvono.dsnote.utils.DateUtils;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.utils.NoteUtils;
import com.zalvono.dsnote.vos.api.AclVo;
import com.zalvono.lib.widget.ToggleImageButton;

import java.util.HashMap;

public class NoteListAdapter extends NoteBaseAdapter {
    public NoteListAdapter(Context context, NoteListFragment noteListFragment,
            Common.Filter filter, boolean inActionMode) {
        super(context, noteListFragment, filter, inActionMode);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        final NoteDao dao = getItem(position);
        final ViewHolder holder;

        // Only a new row is inflated and searched. A recycled row already carries its ViewHolder
        // as its tag, so findViewById runs once per row view, not once per bind.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_note, parent, false);
            holder.checkButton = (ToggleImageButton) convertView
                    .findViewById(R.id.checked);
            holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
            holder.lockView = (ImageView) convertView.findViewById(R.id.lock);
            holder.titleView = (TextView) convertView.findViewById(R.id.title);
            holder.infoView = (TextView) convertView.findViewById(R.id.info);
            holder.attachmentView = (ImageView) convertView
                    .findViewById(R.id.attachment);
            holder.optionView = (ImageView) convertView
                    .findViewById(R.id.options);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Both branches set the background and both visibilities, because a recycled row may still
        // hold the other mode's state.
        if (mInActionMode) {
            convertView
                    .setBackgroundResource(R.drawable.item_actionmode_bg);
            holder.checkButton.setVisibility(View.VISIBLE);
            holder.optionView.setVisibility(View.GONE);
        } else {
            convertView.setBackgroundResource(R.drawable.item_bg);
            holder.checkButton.setVisibility(View.GONE);
            holder.optionView.setVisibility(View.VISIBLE);
        }

        // Display time
        SharedPreferences prefSort = getContext().getSharedPreferences("pref_sort", Context.MODE_PRIVATE);
        int sortType = prefSort.getInt("sort_type", Common.NOTE_SORT_BY_MTIME);

        // Any sort type other than modification time shows creation time. Stored times are in
        // seconds, and multiplying by 1000L in long arithmetic gives milliseconds, e.g. 1700000000
        // becomes 1700000000000.
        if(sortType != Common.NOTE_SORT_BY_MTIME) {
            // Display creation time
            long ctimeInMillis = dao.getCtime() * 1000L;
            String timeString = DateUtils.getDateTimeString(getContext(),
                    ctimeInMillis);
            holder.infoView.setText(timeString);
        } else {
            long mtimeInMillis = dao.getMtime() * 1000L;
            String timeString = DateUtils.getDateTimeString(getContext(),
                    mtimeInMillis);
            holder.infoView.setText(timeString);
        }
        setPopupMenu(dao, holder.optionView);

        long noteUid = dao.getUID();
        AclVo aclVo = dao.getAclVo();

        // A note whose UID differs from the linked account's gets the joined icon whatever its ACL
        // says. For the account's own note with an enabled ACL, a public entry or any user or
        // group entry shows the shared icon; otherwise the plain icon is used.
        if (noteUid != NetUtils.getLinkedUID(getContext())) {
            holder.iconView.setImageResource(R.drawable.icon_note_joined);
        } else if (aclVo != null && aclVo.isEnabled()) {
            HashMap<Long, AclVo.DSMUserVo> dsmUserVos = aclVo.getDSMUser();
            HashMap<Long, AclVo.DSMGroupVo> dsmGroupVos = aclVo.getDSMGroup();

            if (aclVo.getPublic() != null) {
                holder.iconView.setImageResource(R.drawable.icon_note_share);
            } else if (CollectionUtils.isNullOrEmpty(dsmUserVos)
                    && CollectionUtils.isNullOrEmpty(dsmGroupVos)) {
                holder.iconView.setImageResource(R.drawable.icon_note);
            } else {
                holder.iconView.setImageResource(R.drawable.icon_note_share);
            }
        } else {
            holder.iconView.setImageResource(R.drawable.icon_note);
        }

        String title = dao.getTitle();
        holder.titleView.setText(title);
        // Each bind makes a new token, so a task started by an earlier bind of this row finds a
        // different tag and leaves the view alone.
        final Object bindToken = new Object();
        holder.attachmentView.setTag(bindToken);

        // Encrypted notes hide the attachment indicator without querying, while the new token
        // still makes any pending task from a previous bind do nothing.
        if (dao.isEncrypt()) {
            holder.lockView.setVisibility(View.VISIBLE);
            holder.attachmentView.setVisibility(View.GONE);
        } else {
            holder.lockView.setVisibility(View.GONE);
            // The lookup runs on the base class's BACKGROUND_EXECUTOR, and the result is applied
            // to the view on the UI thread in onPostExecute.
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {

                    return NoteUtils.hasAttachments(getContext(),
                            dao.getNoteId());
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    // Compared by identity, since the view may have been rebound to another note
                    // while the query ran.
                    if (holder.attachmentView.getTag() != bindToken) {
                        return;
                    }
                    holder.attachmentView.setVisibility(result ? View.VISIBLE
                            : View.GONE);
                }

            }.executeOnExecutor(BACKGROUND_EXECUTOR);
        }

        return convertView;
    }
}
