/*
 * Renders each note as a card and adds its option menu by calling the base class's setPopupMenu.
 * getView reuses rows through ViewHolder, switches the card between action-mode and normal
 * styling, and headers it with the modified or created time per the saved sort preference.
 * Encrypted notes show only a locked title. Plain notes show title, brief, a cached thumbnail
 * loaded through Glide, and an attachment icon whose visibility is settled by a task on
 * BACKGROUND_EXECUTOR. The note id stored in the attachment view's tag lets a late task tell
 * whether the card still shows its note.
 */
package com.zalvono.dsnote.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.signature.StringSignature;
import com.zalvono.dsnote.Common;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.daos.NoteDao;
import com.zalvono.dsnote.fragments.NoteListFragment;
import com.zalvono.dsnote.utils.DateUtils;
import com.zalvono.dsnote.utils.DownloadManager;
import com.zalvono.dsnote.utils.NoteUtils;

import java.io.File;

public class NoteGridAdapter extends NoteBaseAdapter {
    private final RequestManager mRequestManager;


    public NoteGridAdapter(Context context, NoteListFragment fragment, Common.Filter filter, boolean inActionMode) {
        super(context, fragment, filter, inActionMode);
        // Glide.with(context) ties image loads to the context's lifecycle, so loads stop when it
        // is destroyed.
        mRequestManager = Glide.with(context);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder viewHolder;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        final NoteDao noteDao = getItem(position);

        // A null view means no row is being recycled, so the card layout is inflated and its
        // children cached in a new ViewHolder; otherwise the holder saved in the tag is reused.
        if (view == null) {
            // inflate layout
            viewHolder = new ViewHolder();
            // The card layout replaces the item_note resource handed to ArrayAdapter in the base
            // constructor.
            view = inflater.inflate(R.layout.item_note_card, parent, false);

            viewHolder.checkButton = view.findViewById(R.id.checked);
            viewHolder.headView = view.findViewById(R.id.head_title);
            viewHolder.attachmentView = view.findViewById(R.id.attachment);
            viewHolder.optionView = view.findViewById(R.id.options);

            viewHolder.unEncryptLayout = view.findViewById(R.id.unencrypt_layout);
            viewHolder.encryptLayout = view.findViewById(R.id.encrypt_layout);

            viewHolder.lockTitleView = view.findViewById(R.id.lock_title);

            viewHolder.iconView = view.findViewById(R.id.icon);
            viewHolder.titleView = view.findViewById(R.id.title);
            viewHolder.infoView = view.findViewById(R.id.info);

            view.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // switch checkbox
        if (mInActionMode) {
            view.setBackgroundResource(R.drawable.item_actionmode_card_bg);
            // INVISIBLE rather than GONE keeps the options icon's space, so the card layout does
            // not shift when action mode toggles.
            viewHolder.optionView.setVisibility(View.INVISIBLE);

            // The listener shows the check button when checked and hides it when unchecked, but
            // only while action mode is still on at the time of the change.
            viewHolder.checkButton.setOnCheckedChangeListener((button, checked) -> {
                if (mInActionMode) {
                    button.setVisibility(checked ? View.VISIBLE : View.GONE);
                }
            });

        } else {
            view.setBackgroundResource(R.drawable.item_card_bg);
            // Outside action mode the check button is always hidden and the options icon shown.
            viewHolder.checkButton.setVisibility(View.GONE);
            viewHolder.optionView.setVisibility(View.VISIBLE);
        }

        // set up pop-up menu
        setPopupMenu(noteDao, viewHolder.optionView);

        // head title
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("pref_sort", Context.MODE_PRIVATE);
        // The preference is read on every bind, so a changed sort type takes effect as rows are
        // rebound.
        int sortType = sharedPreferences.getInt("sort_type", Common.NOTE_SORT_BY_MTIME);
        if (sortType == Common.NOTE_SORT_BY_MTIME) {
            final long mtime = noteDao.getMtime();
            // Times are stored in seconds and multiplied by 1000 for milliseconds: 1,700,000,000
            // becomes 1,700,000,000,000.
            String str = DateUtils.getDateTimeString(getContext(), mtime * 1000);
            viewHolder.headView.setText(str);
        } else {
            // Any sort type other than NOTE_SORT_BY_MTIME shows the creation time.
            final long ctime = noteDao.getCtime();
            String str = DateUtils.getDateTimeString(getContext(), ctime * 1000);
            viewHolder.headView.setText(str);
        }


        final String noteId = noteDao.getNoteId();
        final String title = noteDao.getTitle();
        final String brief = noteDao.getBrief();
        // Remembers which note this card shows, so a late attachment check for an earlier note is ignored.
        viewHolder.attachmentView.setTag(R.id.attachment, noteId);

        // encrypted notes show only the title and no attachment icon
        if (noteDao.isEncrypt()) {
            viewHolder.unEncryptLayout.setVisibility(View.GONE);
            viewHolder.encryptLayout.setVisibility(View.VISIBLE);

            viewHolder.lockTitleView.setText(title);

            viewHolder.attachmentView.setVisibility(View.GONE);

        } else {
            viewHolder.unEncryptLayout.setVisibility(View.VISIBLE);
            viewHolder.encryptLayout.setVisibility(View.GONE);

            viewHolder.titleView.setText(title);
            viewHolder.infoView.setText(brief);

            // image
            viewHolder.iconView.setVisibility(View.GONE);
            // The icon was hidden just above so a recycled card never keeps an earlier note's
            // thumbnail; it is shown again only when a thumbnail file exists on disk.
            if (noteDao.getThumbVo() != null) {
                Context context = getContext();
                DownloadManager downloadManager = DownloadManager.getInstance(context, noteId);
                File thumbFile = downloadManager.getFile(noteId, "thumb", "thumb.png");
                if (thumbFile != null && thumbFile.exists()) {
                    // The image is scaled to 400 by 400 and center-cropped. The signature is the
                    // file's last-modified time, so rewriting the thumbnail at the same path makes
                    // Glide load it again instead of using its cached copy.
                    mRequestManager.load(thumbFile)
                            .override(400, 400)
                            .centerCrop()
                            .animate(android.R.anim.fade_in)
                            .signature(new StringSignature(String.valueOf(thumbFile.lastModified())))
                            .into(viewHolder.iconView);
                    viewHolder.iconView.setVisibility(View.VISIBLE);
                }
            }

            // if there are attachments then set VISIBLE attachments
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... voids) {
                    // Runs off the main thread on the shared pool; the result is applied in
                    // onPostExecute on the main thread.
                    return NoteUtils.hasAttachments(getContext(), noteDao.getNoteId());
                }

                @Override
                protected void onPostExecute(Boolean hasFiles) {
                    Object boundId = viewHolder.attachmentView.getTag(R.id.attachment);
                    // The comparison handles a null note id: the result applies only when the tag
                    // still holds the same id, or both are null.
                    if (noteId == null ? boundId != null : !noteId.equals(boundId)) {
                        return;
                    }
                    viewHolder.attachmentView.setVisibility(hasFiles ? View.VISIBLE : View.GONE);
                }
            }.executeOnExecutor(BACKGROUND_EXECUTOR);
        }

        return view;
    }
}
