/*
 * Binds note rows from a cursor into card-style grid items, building on the shared note cursor
 * adapter. newView inflates the card layout once and caches its child views in a ViewHolder stored
 * as the view's tag. bindView reads that holder back and fills it for the current row. The header
 * shows a timestamp picked by a sort setting read from shared preferences. Encrypted notes show
 * only a lock layout with the title, while other notes may also show a thumbnail that Glide loads
 * from a file the download manager returns.
 */
package com.zalvono.dsnote.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.gson.Gson;
import com.zalvono.dsnote.Common;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.fragments.NoteListFragment;
import com.zalvono.dsnote.utils.DownloadManager;
import com.zalvono.dsnote.vos.api.ThumbVo;
import com.zalvono.lib.widget.ToggleImageButton;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class NoteGridCursorAdapter extends NoteCursorAdapter {
    /**
     * Created once from the constructor's context and reused for every thumbnail load on this
     * adapter.
     */
    private RequestManager mRequestManager;
    /**
     * One Gson instance reused to parse the thumb JSON column on every bind.
     */
    private Gson mGson = new Gson();

    public NoteGridCursorAdapter(Context context, NoteListFragment parentFragment, Common.Filter f, boolean inActionMode) {
        super(context, parentFragment, f, inActionMode);
        mRequestManager = Glide.with(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.item_note_card, parent, false);

        // Caching the child views here spares bindView, which runs on every recycle, from repeated
        // findViewById lookups.
        ViewHolder holder = new ViewHolder();
        holder.check = (ToggleImageButton) view.findViewById(R.id.checked);
        holder.head = (TextView) view.findViewById(R.id.head_title);
        holder.attachment = (ImageView) view.findViewById(R.id.attachment);
        holder.option = (ImageView) view.findViewById(R.id.options);
        holder.unencryptLayout = (LinearLayout) view.findViewById(R.id.unencrypt_layout);
        holder.encryptLayout = (LinearLayout) view.findViewById(R.id.encrypt_layout);
        holder.lockTitle = (TextView) view.findViewById(R.id.lock_title);
        holder.icon = (ImageView) view.findViewById(R.id.icon);
        holder.title = (TextView) view.findViewById(R.id.title);
        holder.info = (TextView) view.findViewById(R.id.info);
        view.setTag(holder);

        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();

        // Both branches set background and visibility explicitly, because a recycled card keeps
        // whatever state the previous row left on it.
        if (mInActionMode) {
            view.setBackgroundResource(R.drawable.item_actionmode_card_bg);
            holder.option.setVisibility(View.INVISIBLE);
            // In action mode the check button's visibility is left to this listener: it shows when
            // checked and hides when unchecked, but only while mInActionMode is still true.
            holder.check.setOnCheckedChangeListener(new ToggleImageButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(ToggleImageButton buttonView, boolean checked) {
                    if (mInActionMode) {
                        buttonView.setVisibility(checked ? View.VISIBLE : View.GONE);
                    }
                }
            });
        } else {
            view.setBackgroundResource(R.drawable.item_card_bg);
            holder.check.setVisibility(View.GONE);
            holder.option.setVisibility(View.VISIBLE);
        }

        // The cursor's query must supply every column read here by name.
        String noteId = cursor.getString(cursor.getColumnIndex("object_id"));
        String title = cursor.getString(cursor.getColumnIndex("title"));
        String desc = cursor.getString(cursor.getColumnIndex("desc"));
        String thumb = cursor.getString(cursor.getColumnIndex("thumb"));
        int encrypt = cursor.getInt(cursor.getColumnIndex("encrypt"));

        setPopupMenu(cursor, holder.option);

        // The formatter and sort preference are rebuilt on each bind, so a changed sort setting
        // appears on the next rebind.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        SharedPreferences sortPref = mContext.getSharedPreferences("pref_sort", Context.MODE_PRIVATE);
        int sortType = sortPref.getInt("sort_type", Common.NOTE_SORT_BY_MTIME);
        long time = 0;
        // sort type 2 shows the modification time, any other the creation time
        switch (sortType) {
            case Common.NOTE_SORT_BY_MTIME:
                time = cursor.getLong(cursor.getColumnIndex("mtime"));
                // Stored times are seconds, so multiplying by 1000 gives the milliseconds Date
                // expects, e.g. 60 becomes 60000, one minute after the epoch.
                holder.head.setText(sdf.format(new Date(time * 1000)));
                break;
            default:
                time = cursor.getLong(cursor.getColumnIndex("ctime"));
                holder.head.setText(sdf.format(new Date(time * 1000)));
        }

        // Only the value 1 counts as encrypted; any other value takes the plain branch.
        if (encrypt == 1) {
            holder.unencryptLayout.setVisibility(View.GONE);
            holder.encryptLayout.setVisibility(View.VISIBLE);
            holder.lockTitle.setText(title);
            // Encrypted cards skip the thumbnail and attachment lookups entirely.
            holder.attachment.setVisibility(View.GONE);
        } else {
            holder.unencryptLayout.setVisibility(View.VISIBLE);
            holder.encryptLayout.setVisibility(View.GONE);
            holder.title.setText(title);
            holder.info.setText(desc);

            // Hidden first so a recycled card never keeps an earlier note's thumbnail when this
            // note has none or its file is missing.
            holder.icon.setVisibility(View.GONE);
            // Gson returns null for a null or empty thumb string, which skips the file lookup.
            ThumbVo thumbVo = mGson.fromJson(thumb, ThumbVo.class);
            if (thumbVo != null) {
                DownloadManager dm = DownloadManager.getInstance(mContext, noteId);
                File file = dm.getFile(noteId, "thumb", "thumb.png");
                // The thumbnail shows only when the returned file is non-null and exists on disk.
                if (file != null && file.exists()) {
                    // Glide decodes at 400 by 400, crops to fill the icon and fades it in.
                    mRequestManager.load(file)
                            .override(400, 400)
                            .centerCrop()
                            .animate(android.R.anim.fade_in)
                            .into(holder.icon);
                    holder.icon.setVisibility(View.VISIBLE);
                }
            }

            setAttachmentIconVisible(context, noteId, holder.attachment);
        }
    }

}
