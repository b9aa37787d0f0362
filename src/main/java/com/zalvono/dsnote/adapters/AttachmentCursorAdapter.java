/*
 * Adapts a cursor of a note's attachment rows into list items and runs their download and delete
 * actions. bindView reads each row and looks for the local file and its ".sydownload" temporary
 * copy to choose a downloaded, downloading or not-downloaded layout, then wires the buttons.
 * Downloads go through fetch, which reads the note's "encrypt" and "token" columns. For encrypted
 * notes it may first ask, one time, whether attachments are deleted when encryption is left.
 * Deletes go through remove, which asks for confirmation, runs DeleteAttachmentLoader and, when
 * the row has a ref, passes the path to the Callbacks listener.
 */
package com.zalvono.dsnote.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.zalvono.dsnote.R;
import com.zalvono.dsnote.exceptions.ErrMsg;
import com.zalvono.dsnote.loaders.DeleteAttachmentLoader;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.utils.DownloadManager;
import com.zalvono.dsnote.utils.FileIconMap;
import com.zalvono.dsnote.utils.NoteUtils;
import com.zalvono.sylib.utilities.util.NetworkUtil;
import com.zalvono.lib.util.FileUtils;

import java.io.File;

public class AttachmentCursorAdapter extends CursorAdapter {

    /**
     * Set only through hideDeleteOption and never cleared; it is read during bindView, so rows
     * bound afterwards pick it up.
     */
    private boolean mHideDeleteOption = false;

    private Callbacks mCallbacks;

    public AttachmentCursorAdapter(final Context context) {
        // The adapter starts with no cursor, so the list is empty until a cursor is supplied.
        super(context, null, 0);
    }

    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.item_attachment, parent, false);

        // Child views are looked up once per inflated row and kept in the tag, so bindView can
        // reuse them for recycled rows.
        final ViewHolder holder = new ViewHolder();
        holder.icon = view.findViewById(R.id.icon);
        holder.title = view.findViewById(R.id.title);
        holder.size = view.findViewById(R.id.size);
        holder.progress = view.findViewById(R.id.progress);
        holder.delete = view.findViewById(R.id.delete);
        holder.download = view.findViewById(R.id.download);

        view.setTag(holder);

        return view;
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
        final ViewHolder holder = (ViewHolder) view.getTag();

        // getColumnIndex needs every one of these columns in the cursor's projection.
        final String fileId = cursor.getString(cursor.getColumnIndex("file_id"));
        final String filename = cursor.getString(cursor.getColumnIndex("filename"));
        final String type = cursor.getString(cursor.getColumnIndex("type"));
        final long size = cursor.getLong(cursor.getColumnIndex("size"));
        final String ref = cursor.getString(cursor.getColumnIndex("ref"));
        final int progress = cursor.getInt(cursor.getColumnIndex("progress"));
        final String noteId = cursor.getString(cursor.getColumnIndex("parent_id"));

        final int iconId = FileIconMap.getInstance().getIconIdByFileName(filename);
        holder.icon.setImageResource(iconId);
        holder.title.setText(filename);
        holder.size.setText(FileUtils.byteCountToDisplaySize(size, 3));

        // an empty file is left over from an interrupted download
        final String path = NoteUtils.getFilePath(noteId, fileId, filename);
        final String tempPath = NoteUtils.getFilePath(noteId, fileId, filename + ".sydownload");
        final File file = new File(path);
        final File sydownloadFile = new File(tempPath);
        // A zero-length file is reported as failed and deleted, so the exists check below is false
        // and the row falls through to the temporary-file or not-downloaded branch.
        if (file.exists() && file.length() == 0) {
            holder.size.setText(R.string.download_failed);
            NoteUtils.delete(file);
        }

        // The three states, in order: the final file exists, so size and delete are shown; only
        // the ".sydownload" copy exists, so a progress bar is filled from the "progress" column;
        // neither exists, so the size is shown with delete or download depending on
        // mHideDeleteOption.
        if (file.exists()) {
            holder.progress.setVisibility(View.GONE);
            holder.size.setVisibility(View.VISIBLE);
            holder.delete.setVisibility(View.VISIBLE);
            holder.download.setVisibility(View.GONE);
        } else if (sydownloadFile.exists()) {
            holder.progress.setProgress(progress);
            holder.progress.setVisibility(View.VISIBLE);
            holder.size.setVisibility(View.GONE);
            holder.delete.setVisibility(View.GONE);
            holder.download.setVisibility(View.GONE);
        } else {
            holder.progress.setVisibility(View.GONE);
            holder.size.setVisibility(View.VISIBLE);
            if (mHideDeleteOption) {
                holder.delete.setVisibility(View.GONE);
                holder.download.setVisibility(View.VISIBLE);
            } else {
                holder.delete.setVisibility(View.VISIBLE);
                holder.download.setVisibility(View.GONE);
            }

            // A download that is already queued shows the waiting text and hides the download
            // button, so the same file cannot be queued twice.
            if (DownloadManager.getInstance(mContext, noteId).isWaiting(noteId, fileId)) {
                holder.size.setText(R.string.download_waiting);
                holder.download.setVisibility(View.GONE);
            }
        }

        // Listeners are set again on every bind because rows are recycled; each lambda captures
        // the current row's values.
        holder.delete.setOnClickListener(view1 -> remove(fileId, path, type, ref, noteId));

        holder.download.setOnClickListener(view12 -> {
            // With no network, an error dialog is shown and no download is started.
            if (! NetworkUtil.isNetworkConnected(mContext)) {
                new ErrMsg(mContext)
                    .setTitle(R.string.download)
                    .setMessage(R.string.error_network_not_available)
                    .setPositiveButton(R.string.str_ok, null)
                    .show();
                return;
            }
            fetch(fileId, filename, noteId);
        });

        // This runs after all three branches, so with the option set, delete is hidden on rows
        // whose file is present too.
        if (mHideDeleteOption) {
            holder.delete.setVisibility(View.GONE);
        }
    }

    public void hideDeleteOption() {
        mHideDeleteOption = true;
    }

    /**
     * Does nothing if this file is already queued. Otherwise it asks for confirmation, then looks
     * up the filename by file_id and parent_id; if no row matches, no download starts.
     */
    public void performDownloadClick(String fileId, String noteId) {
        if (DownloadManager.getInstance(mContext, noteId).isWaiting(noteId, fileId)) {
            return;
        }
        new ErrMsg(mContext)
            .setTitle(R.string.download)
            .setMessage(R.string.confirm_download_attachment)
            .setPositiveButton(R.string.str_ok, (dialog, which) -> {
                final Cursor cursor = mContext.getContentResolver().query(NoteProvider.CONTENT_URI_FILES,
                    new String[]{"filename", "path", "size"},
                    "file_id = ? and parent_id = ?",
                    new String[]{fileId, noteId},
                    null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        final String filename = cursor.getString(cursor.getColumnIndex("filename"));
                        fetch(fileId, filename, noteId);
                    }

                    cursor.close();
                }
            })
            .setNegativeButton(R.string.cancel, null)
            .show();
    }

    public void setCallbacks(final Callbacks mCallbacks) {
        this.mCallbacks = mCallbacks;
    }

    /**
     * The listener gets the attachment's local path after an attachment with a non-empty ref has
     * been deleted.
     */
    public interface Callbacks {
        void removeEmbeddedFile(String filePath);
    }

    /**
     * The note is looked up by object_id. Only when "encrypt" equals 1 is the note's token passed
     * to getFile; a missing note or null cursor falls through to the call without a token at the
     * end.
     */
    private void fetch(final String fileId, final String filename, final String noteId) {
        final DownloadManager downloadManager = DownloadManager.getInstance(mContext, noteId);
        final Cursor cursor = mContext.getContentResolver().query(NoteProvider.CONTENT_URI_NOTES,
                new String[]{"encrypt", "token"},
                "object_id = ?",
                new String[]{noteId},
                null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                final int encryptInt = cursor.getInt(cursor.getColumnIndex("encrypt"));
                final String token = cursor.getString(cursor.getColumnIndex("token"));

                if (encryptInt == 1) {
                    // The "asked already" flag is kept in the "pref_editor" preferences file,
                    // while the answer goes to the default preferences under
                    // "delete_attachments_when_leave_encrypt".
                    final SharedPreferences sharedPref = mContext.getSharedPreferences("pref_editor", Context.MODE_PRIVATE);
                    final boolean showDeleteQuestion = sharedPref.getBoolean("show_delete_attach_info", true);
                    if (showDeleteQuestion) {
                        final AlertDialog alertDialog = new AlertDialog.Builder(mContext)
                                .setTitle(R.string.download)
                                .setMessage(R.string.delete_attachments_when_leave_encrypt_confirm)
                                .setPositiveButton(R.string.str_yes, (dialog, which)
                                        -> PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                                        .putBoolean("delete_attachments_when_leave_encrypt", true).apply())
                                .setNegativeButton(R.string.str_no, (dialog, which)
                                        -> PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                                        .putBoolean("delete_attachments_when_leave_encrypt", false).apply())
                                .create();

                        // The download starts from the dismiss listener, so it runs after either
                        // button is pressed. The dialog cannot be cancelled, so one of them must
                        // be chosen. Clearing "show_delete_attach_info" here means later downloads
                        // skip the question.
                        alertDialog.setOnDismissListener(dialog -> {
                            sharedPref.edit().putBoolean("show_delete_attach_info", false).apply();
                            downloadManager.getFile(noteId, fileId, filename, token);
                        });
                        alertDialog.setCancelable(false);
                        alertDialog.setCanceledOnTouchOutside(false);
                        alertDialog.show();
                    } else {
                        downloadManager.getFile(noteId, fileId, filename, token);
                    }
                    cursor.close();
                    // The cursor is closed and the method returns, so the token-less getFile call
                    // at the end is not reached for encrypted notes.
                    return;
                }
            }
            cursor.close();
        }
        downloadManager.getFile(noteId, fileId, filename);
    }

    /**
     * Asks before deleting. The attachment's fields go into a Bundle, which onCreateLoader reads
     * back to build the loader. mContext must be an AppCompatActivity for the LoaderManager
     * lookup, otherwise the cast throws.
     */
    private void remove(final String fileId, final String filePath, final String fileType, final String ref, final String noteId) {
        new AlertDialog.Builder(mContext)
            .setTitle(R.string.delete)
            .setMessage(R.string.delete_attachment_confirm)
            .setPositiveButton(R.string.str_ok, (dialog, which) -> {
                final Bundle bundle = new Bundle();
                bundle.putString("fileId", fileId);
                bundle.putString("filePath", filePath);
                bundle.putString("fileType", fileType);
                bundle.putString("noteId", noteId);

                // restartLoader with the fixed id 801 replaces any earlier delete loader with that
                // id, and forceLoad starts the new one at once.
                LoaderManager.getInstance((AppCompatActivity) mContext).restartLoader(801, bundle, new LoaderManager.LoaderCallbacks<Integer>() {
                    @Override
                    public Loader<Integer> onCreateLoader(int i, Bundle bundle) {
                        final String fileId1 = bundle.getString("fileId");
                        final String filePath1 = bundle.getString("filePath");
                        final String fileType1 = bundle.getString("fileType");
                        final String noteId1 = bundle.getString("noteId");

                        return new DeleteAttachmentLoader(mContext, fileId1, filePath1, fileType1, noteId1);
                    }

                    @Override
                    public void onLoadFinished(Loader<Integer> loader, Integer integer) {
                        // The listener is called only when the row had a non-empty ref and a
                        // listener has been set through setCallbacks.
                        if (! TextUtils.isEmpty(ref) && mCallbacks != null) {
                            mCallbacks.removeEmbeddedFile(filePath);
                        }
                    }

                    @Override
                    public void onLoaderReset(Loader<Integer> loader) {
                    }
                }).forceLoad();
            })
            .setNegativeButton(R.string.cancel, null)
            .show();
    }

    /**
     * Holds the child views of one attachment row so that bindView does not search the view tree
     * again.
     */
    private static class ViewHolder {
        ImageView icon;
        TextView title;
        TextView size;
        ProgressBar progress;
        ImageButton delete;
        ImageButton download;
    }
}
