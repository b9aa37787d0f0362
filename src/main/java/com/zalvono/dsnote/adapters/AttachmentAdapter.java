/*
 * Shows a note's attachments as list rows and handles their download and delete actions. bindView
 * checks the local disk for each row: a finished file, a temporary ".sydownload" file, or neither.
 * From that it decides whether to show progress, size, a delete button or a download button.
 * Download requests pass through fetch, which reads the owning note's encrypt flag and token
 * before handing the file to DownloadManager. Deletes pass through a confirmation dialog and then
 * a DeleteAttachmentLoader. Once the loader finishes, the Callbacks listener can remove an
 * embedded reference. The hide-delete flag is shared state that changes how every later bind lays
 * out its row.
 */
package com.zalvono.dsnote.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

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

public class AttachmentAdapter extends CursorAdapter {

    /**
     * Hooks for the hosting screen. Within this adapter, removeEmbeddedFile is called only after a
     * delete finishes for an attachment whose ref is non-empty, and it receives that attachment's
     * local path.
     */
    public interface Callbacks {

        public void imageUpdated(String noteId, String filePath);
        public void removeEmbeddedFile(String filePath);
    }

    /**
     * May stay null if setCallbacks is never called, so the delete callback checks for null before
     * using it.
     */
    private Callbacks mCallbacks;

    /**
     * Used both to ask whether a file is already queued and to start downloads, so the row state
     * and the download actions rely on the same queue.
     */
    private DownloadManager mDownloadManager;

    /**
     * One-way switch: hideDeleteOption sets it and nothing here clears it, so every later bind
     * hides the delete button.
     */
    private boolean mHideDeleteOption = false;

    public AttachmentAdapter(Context context) {
        // Starts with no cursor and flags 0. Rows appear only after the owner supplies a cursor,
        // and the adapter does not requery by itself.
        super(context, null, 0);
        mDownloadManager = new DownloadManager(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.item_attachment, parent, false);

        // Caching the child views in the row's tag lets bindView reuse recycled rows without
        // calling findViewById again.
        ViewHolder holder = new ViewHolder();
        holder.icon = (ImageView) view.findViewById(R.id.icon);
        holder.title = (TextView) view.findViewById(R.id.title);
        holder.size = (TextView) view.findViewById(R.id.size);
        holder.progress = (ProgressBar) view.findViewById(R.id.progress);
        holder.delete = (ImageButton) view.findViewById(R.id.delete);
        holder.download = (ImageButton) view.findViewById(R.id.download);
        view.setTag(holder);

        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final ViewHolder holder = (ViewHolder) view.getTag();

        // Each of these columns must be in the cursor's projection. A missing column gives index
        // -1, and reading with that index throws.
        final String fileId = cursor.getString(cursor.getColumnIndex("file_id"));
        final String filename = cursor.getString(cursor.getColumnIndex("filename"));
        final String type = cursor.getString(cursor.getColumnIndex("type"));
        final long size = cursor.getLong(cursor.getColumnIndex("size"));
        final String ref = cursor.getString(cursor.getColumnIndex("ref"));
        final int progress = cursor.getInt(cursor.getColumnIndex("progress"));
        final String parentId = cursor.getString(cursor.getColumnIndex("parent_id"));

        int iconResId = FileIconMap.getInstance().getIconIdByFileName(filename);
        holder.icon.setImageResource(iconResId);
        holder.title.setText(filename);
        holder.size.setText(FileUtils.byteCountToDisplaySize(size, 3));

        // Inspect status of file downloading and display file in different manner.
        final String filePath = NoteUtils.getFilePath(parentId, fileId, filename);
        // The temporary file is the final path plus a suffix. For "report.pdf" the row looks for
        // "report.pdf.sydownload", and that file existing means a download is in progress.
        final String tempPath = NoteUtils.getFilePath(parentId, fileId, filename + ".sydownload");

        final File file = new File(filePath);
        final File temp = new File(tempPath);

        // A final file of zero bytes is treated as a failed download. The failure text is set and
        // the file is deleted, so the checks below see whatever is left on disk afterwards.
        if (file != null && file.exists() && file.length() == 0) {
            holder.size.setText(R.string.download_failed);
            NoteUtils.delete(file);
        }

        // Order matters: a finished file wins even if a stale temporary file also exists. The
        // temporary file counts only when no final file is there.
        if (file != null && file.exists()) { // done downloading file
            holder.progress.setVisibility(View.GONE);
            holder.size.setVisibility(View.VISIBLE);
            holder.delete.setVisibility(View.VISIBLE);
            holder.download.setVisibility(View.GONE);
        } else if(temp != null && temp.exists()) { // downloading file
            // The progress value comes from the cursor row and is applied only while the temporary
            // file exists.
            holder.progress.setProgress(progress);
            holder.progress.setVisibility(View.VISIBLE);
            holder.size.setVisibility(View.GONE);
            holder.delete.setVisibility(View.GONE);
            holder.download.setVisibility(View.GONE);
        } else { // file is not downloaded yet
            holder.progress.setVisibility(View.GONE);
            holder.size.setVisibility(View.VISIBLE);
            // With the hide option on, a file that is not yet downloaded offers download instead
            // of delete. Without it, the row offers delete and no download button.
            if (mHideDeleteOption) {
                holder.delete.setVisibility(View.GONE);
                holder.download.setVisibility(View.VISIBLE);
            } else {
                holder.delete.setVisibility(View.VISIBLE);
                holder.download.setVisibility(View.GONE);
            }

            // file is queued for download
            if (mDownloadManager.isWaiting(parentId, fileId)) {
                // Being queued overrides both the plain size text and the download button, so a
                // queued file cannot be requested twice from the row.
                holder.size.setText(R.string.download_waiting);
                holder.download.setVisibility(View.GONE);
            }
        }

        // attachment - delete
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only opens a confirmation dialog. The actual delete runs later through a loader.
                remove(fileId, filename, filePath, type, ref, parentId);
            }
        });

        // attachment - download
        holder.download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The network is checked at click time, not bind time, so a row drawn while
                // offline still works once the connection returns.
                if (!NetworkUtil.isNetworkConnected(mContext)) {
                    new ErrMsg(mContext)
                            .setTitle(R.string.download)
                            .setMessage(R.string.error_network_not_available)
                            .setPositiveButton(R.string.str_ok, null)
                            .show();
                } else {
                    fetch(fileId, filename, filePath, size, parentId);
                }
            }
        });

        // delete button is always hidden when the option is set
        if (mHideDeleteOption) {
            // Applied last because the finished-file branch and the not-downloaded branch can both
            // make delete visible. This line overrides them whenever the option is on.
            holder.delete.setVisibility(View.GONE);
        }
    }

    /**
     * Takes effect on the next bind of each row, not on rows already on screen.
     */
    public void hideDeleteOption() {
        mHideDeleteOption = true;
    }

    /**
     * Starts a download from outside a row, with a confirmation step. The file's name, path and
     * size are looked up in the files table by file_id and parent_id rather than taken from a
     * bound cursor.
     */
    public void performDownloadClick(final String fileId, final String parentId) {
        // Files already waiting for download are left to the download manager.
        if (!mDownloadManager.isWaiting(parentId, fileId)) {
            new ErrMsg(mContext)
                    .setTitle(R.string.download)
                    .setMessage(R.string.confirm_download_attachment)
                    .setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Cursor cursor = mContext.getContentResolver().query(
                                NoteProvider.CONTENT_URI_FILES,
                                new String[]{ "filename", "path", "size" },
                                "file_id = ? and parent_id = ?",
                                new String[]{ fileId, parentId },
                                null);
                            if (cursor != null) {
                                // If no file row matches, the confirmation does nothing. The
                                // cursor is closed whether or not a row was found.
                                if (cursor.moveToFirst()) {
                                    final String filename = cursor.getString(cursor.getColumnIndex("filename"));
                                    final String filePath = cursor.getString(cursor.getColumnIndex("path"));
                                    final long size = cursor.getLong(cursor.getColumnIndex("size"));

                                    fetch(fileId, filename, filePath, size, parentId);
                                }
                                cursor.close();
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        }
    }

    public void setCallbacks(Callbacks callbacks) {
        mCallbacks = callbacks;
    }

    /**
     * Chooses between a plain download and a token download by reading the note row whose
     * object_id is noteId. A note with encrypt equal to 1 uses its token. Anything else uses the
     * plain call, including a missing row or a null cursor.
     */
    private void fetch(final String fileId, final String filename, final String filePath, long size, final String noteId) {
        Cursor cursor = mContext.getContentResolver().query(
                NoteProvider.CONTENT_URI_NOTES,
                new String[]{ "encrypt", "token" },
                "object_id = ?",
                new String[]{ noteId },
                null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                final int encrypt = cursor.getInt(cursor.getColumnIndex("encrypt"));
                final String token = cursor.getString(cursor.getColumnIndex("token"));

                if (encrypt == 1) {
                    final SharedPreferences prefs = mContext.getSharedPreferences("pref_editor", Context.MODE_PRIVATE);
                    // The notice about encrypted attachments defaults to shown and is stored in
                    // the private "pref_editor" preferences, separate from the default preferences
                    // where the user's answer goes.
                    boolean showInfo = prefs.getBoolean("show_delete_attach_info", true);
                    if (showInfo) {
                        AlertDialog ad = new AlertDialog.Builder(mContext)
                                .setTitle(R.string.download)
                                .setMessage(R.string.delete_attachments_when_leave_encrypt_confirm)
                                .setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Yes and No only record the user's choice in the default
                                        // preferences. The download itself starts in the dismiss
                                        // listener below.
                                        PreferenceManager.getDefaultSharedPreferences(mContext)
                                                .edit()
                                                .putBoolean("delete_attachments_when_leave_encrypt", true)
                                                .apply();
                                    }
                                })
                                .setNegativeButton(R.string.str_no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        PreferenceManager.getDefaultSharedPreferences(mContext)
                                                .edit()
                                                .putBoolean("delete_attachments_when_leave_encrypt", false)
                                                .apply();
                                    }
                                })
                                .create();
                        // The dialog cannot be cancelled, so it is dismissed only through Yes or
                        // No. Either way, the notice is turned off for good and the token download
                        // starts after the answer is saved.
                        ad.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                prefs.edit().putBoolean("show_delete_attach_info", false).apply();
                                mDownloadManager.getFile(noteId, fileId, filename, token);
                            }
                        });
                        ad.setCancelable(false);
                        ad.setCanceledOnTouchOutside(false);
                        ad.show();
                    } else {
                        // Once the notice has been seen, encrypted downloads start at once with
                        // the token.
                        mDownloadManager.getFile(noteId, fileId, filename, token);
                    }
                    // Closed here because the early return skips the shared close below.
                    cursor.close();
                    return;
                }
            }
            cursor.close();
        }
        // Reached for unencrypted notes, a note row that is missing, or a null cursor. The
        // download is started without a token.
        mDownloadManager.getFile(noteId, fileId, filename);
    }

    /**
     * Asks for confirmation, then deletes through DeleteAttachmentLoader. The embedded-file
     * callback fires only if the attachment carries a non-empty ref.
     */
    private void remove(
            final String fileId, final String fileName,
            final String filePath, final String type, final String ref, final String parentId) {

        new AlertDialog.Builder(mContext)
                .setTitle(R.string.delete)
                .setMessage(R.string.delete_attachment_confirm)
                .setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Bundle args = new Bundle();
                            args.putString("fileId", fileId);
                            args.putString("filePath", filePath);
                            args.putString("fileType", type);
                            args.putString("noteId", parentId);

                            // Requires the adapter's context to be an ActionBarActivity, because
                            // the loader manager is taken from it. Any other context makes this
                            // cast throw.
                            LoaderManager lm = ((ActionBarActivity) mContext).getSupportLoaderManager();
                            // The fixed id 801 means a new delete replaces any earlier loader with
                            // that id, along with its callbacks.
                            lm.restartLoader(
                                    801,
                                    args,
                                    new LoaderManager.LoaderCallbacks<Integer>() {
                                        @Override
                                        public Loader<Integer> onCreateLoader(int id, Bundle args) {
                                            // The loader's inputs are read back from the Bundle
                                            // that restartLoader was given, not from the enclosing
                                            // method's parameters.
                                            String fileId = args.getString("fileId");
                                            String filePath = args.getString("filePath");
                                            String type = args.getString("fileType");
                                            String noteId = args.getString("noteId");
                                            DeleteAttachmentLoader loader = new DeleteAttachmentLoader(
                                                    mContext, fileId, filePath, type, noteId);
                                            return loader;
                                        }

                                        @Override
                                        public void onLoadFinished(Loader<Integer> loader, Integer i) {
                                            // The Integer result is not inspected. The callback
                                            // depends only on ref being non-empty and a listener
                                            // being set.
                                            if (!TextUtils.isEmpty(ref) && mCallbacks != null) {
                                                mCallbacks.removeEmbeddedFile(filePath);
                                            }
                                        }

                                        @Override
                                        public void onLoaderReset(Loader<Integer> loader) {
                                        }
                                    })
                            .forceLoad();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
    }

    /**
     * Holds the six child views of one row and is stored as that row's tag.
     */
    private class ViewHolder {

        ImageView icon;
        TextView title;
        TextView size;
        ProgressBar progress;
        ImageButton delete;
        ImageButton download;
    }
}
