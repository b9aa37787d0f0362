/*
 * Duplicates one or more notes into a destination notebook on a loader's background thread,
 * optionally switching encryption on the copy. Callers configure it through chained setters;
 * loadInBackground then reads each source note row, inserts a new row with a fresh id, copies the
 * note folder and file rows, and queues a NOTE_COPY push to SyncService. updateFileTable stores
 * the source's file count in mFileCount, which the following syncNoteCopy call sends as the
 * attachment count, so those two calls must stay in that order. The result is the number of notes
 * copied.
 */
package com.zalvono.dsnote.loaders;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.loader.content.AsyncTaskLoader;

import com.google.gson.Gson;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.callables.operations.CopyNoteOperation;
import com.zalvono.dsnote.callables.operations.RequestEnum;
import com.zalvono.dsnote.fragments.CopyMoveDialogFragment;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.services.SyncService;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.utils.NoteUtils;
import com.zalvono.dsnote.utils.ServiceHelper;
import com.zalvono.sylib.util.IOUtils;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class CopyNoteLoader extends AsyncTaskLoader<Result<Integer>> {
    private CopyMoveDialogFragment.EncAction mEncAction = CopyMoveDialogFragment.EncAction.NONE;
    /**
     * A TreeSet drops duplicate ids and makes copies run in sorted id order; setNoteIds replaces
     * the whole set while setNoteId adds one id to it.
     */
    private Set<String> mNoteIds = new TreeSet<>();
    private String mNotebookId;
    private String mContent;
    private String mOldPassword;
    private String mNewPassword;
    /**
     * Attachment count of the note copied most recently, set per note by updateFileTable; it keeps
     * its previous value when the file query returns null.
     */
    private int mFileCount;
    /**
     * Last id time handed out, shared by every instance because it is static, and guarded by the
     * class lock in nextIdTime.
     */
    private static long sLastIdTime;

    /**
     * The current millisecond, moved past the last value handed out, so ids built from it within
     * the same millisecond still differ. The loaders of this package share it for note and file
     * ids.
     */
    static synchronized long nextIdTime() {
        // If the clock reads 5000 on two calls in a row, the first returns 5000 and the second
        // 5001; if the clock reads below the last value, the counter keeps climbing from that
        // value.
        sLastIdTime = Math.max(System.currentTimeMillis(), sLastIdTime + 1);
        return sLastIdTime;
    }


    public CopyNoteLoader(Context context) {
        super(context);
    }

    public CopyNoteLoader setNoteId(final String noteId) {
        mNoteIds.add(noteId);
        return this;
    }

    public CopyNoteLoader setNoteIds(final List<String> noteIds) {
        mNoteIds = new TreeSet<>(noteIds);
        return this;
    }

    public CopyNoteLoader setDestNotebookId(final String notebookId) {
        mNotebookId = notebookId;
        return this;
    }

    public CopyNoteLoader setEncAction(final CopyMoveDialogFragment.EncAction encAction) {
        mEncAction = encAction;
        return this;
    }

    public CopyNoteLoader setContent(final String content) {
        mContent = content;
        return this;
    }

    public CopyNoteLoader setOldPassword(final String oldPassword) {
        mOldPassword = oldPassword;
        return this;
    }

    public CopyNoteLoader setNewPassword(final String newPassword) {
        mNewPassword = newPassword;
        return this;
    }

    @Override
    public Result<Integer> loadInBackground() {
        // Missing input yields a Result carrying an exception, not null, and nothing is copied or
        // pushed.
        if (mNoteIds == null || mNoteIds.isEmpty()) {
            return new Result<>(new Exception("no noteIds"));
        }
        if (TextUtils.isEmpty(mNotebookId)) {
            return new Result<>(new Exception("no destination notebookId"));
        }

        int affected = 0;
        for (String noteId : mNoteIds) {
            Uri noteUri = Uri.parse(NoteProvider.CONTENT_URI_NOTES + "/" + noteId);
            Cursor cursor = null;
            try {
                cursor = getContext().getContentResolver().query(noteUri, null, null, null, null);
                // A source id with no matching row is skipped without error and is not counted.
                if (cursor != null && cursor.moveToFirst()) {
                    String source_url = cursor.getString(cursor.getColumnIndex("source_url"));
                    String tags = cursor.getString(cursor.getColumnIndex("tags"));
                    double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
                    double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
                    String location = cursor.getString(cursor.getColumnIndex("location"));
                    String title = cursor.getString(cursor.getColumnIndex("title"));
                    String desc = cursor.getString(cursor.getColumnIndex("desc"));
                    long owner = cursor.getLong(cursor.getColumnIndex("owner"));
                    String acl = cursor.getString(cursor.getColumnIndex("acl"));
                    String perm = cursor.getString(cursor.getColumnIndex("perm"));
                    int recycle = cursor.getInt(cursor.getColumnIndex("recycle"));
                    int encrypt = cursor.getInt(cursor.getColumnIndex("encrypt"));
                    String thumb = cursor.getString(cursor.getColumnIndex("thumb"));

                    ContentValues values = new ContentValues();
                    // The new id comes from the current millisecond, moved past the last id handed
                    // out so that copies made within the same millisecond still get distinct ids.
                    String newNoteId = "note_" + nextIdTime();
                    values.put("object_id", newNoteId);
                    values.put("source_url", source_url);
                    values.put("tags", tags);
                    values.put("latitude", latitude);
                    values.put("longitude", longitude);
                    values.put("location", location);
                    values.put("desc", desc);
                    values.put("owner", owner);
                    values.put("acl", acl);
                    values.put("perm", perm);
                    values.put("thumb", thumb);
                    values.put("recycle", recycle);
                    values.put("parent_id", mNotebookId);
                    // Times are stored in whole seconds, and both ctime and mtime of the copy are
                    // the moment of copying, not the source's times.
                    long now = System.currentTimeMillis() / 1000;
                    values.put("ctime", now);
                    values.put("mtime", now);
                    // Each case appends a localized suffix to the title and sets the copy's
                    // encrypt flag: NONE and ENCRYPT_TO_ENCRYPT keep the source's flag,
                    // PLAIN_TO_ENCRYPT forces 1 and ENCRYPT_TO_PLAIN forces 0. The suffixed title
                    // is also what syncNoteCopy sends.
                    switch (mEncAction) {
                        case ENCRYPT_TO_ENCRYPT:
                        case NONE:
                        default:
                            title += " - " + getContext().getString(R.string.duplicate);
                            values.put("title", title);
                            values.put("encrypt", encrypt == 1);
                            break;
                        case PLAIN_TO_ENCRYPT:
                            title += " - " + getContext().getString(R.string.encrypt);
                            values.put("title", title);
                            values.put("encrypt", 1);
                            break;
                        case ENCRYPT_TO_PLAIN:
                            title += " - " + getContext().getString(R.string.duplicate);
                            values.put("title", title);
                            values.put("encrypt", 0);
                            break;
                    }

                    // The folder is copied before the content is written, so for any action other
                    // than NONE the copied content is replaced by mContent as given to setContent;
                    // with NONE the copied folder content is kept.
                    NoteUtils.copyNoteFolder(noteId, newNoteId);
                    if (mEncAction == CopyMoveDialogFragment.EncAction.PLAIN_TO_ENCRYPT
                            || mEncAction == CopyMoveDialogFragment.EncAction.ENCRYPT_TO_PLAIN
                            || mEncAction == CopyMoveDialogFragment.EncAction.ENCRYPT_TO_ENCRYPT) {
                        NoteUtils.setContent(newNoteId, mContent);
                    }
                    // The row is inserted after the folder copy, and the file rows that follow use
                    // the new id as their parent.
                    getContext().getContentResolver().insert(NoteProvider.CONTENT_URI_NOTES, values);

                    // update file table
                    updateFileTable(newNoteId, noteId);
                    syncNoteCopy(noteId, newNoteId, title, mNotebookId, mEncAction, mContent, mOldPassword, mNewPassword, mFileCount);
                    ++affected;
                }
            } finally {
                IOUtils.closeSilently(cursor);
            }
        }
        return new Result<>(affected);
    }


    /**
     * Clones every file row whose parent is the old note into a row under the new note, keeping
     * file_id, remote_file_id and size but pointing path into the new note's attachment folder and
     * setting ctime to now in seconds.
     */
    private void updateFileTable(final String newNoteId, final String oldNoteId) {
        Cursor cursor = null;
        try {
            cursor = getContext().getContentResolver().query(NoteProvider.CONTENT_URI_FILES, null,
                    "parent_id = ?", new String[]{ oldNoteId }, null);
            if (cursor != null) {
                mFileCount = cursor.getCount();

                while (cursor.moveToNext()) {
                    final String fileId = cursor.getString(cursor.getColumnIndex("file_id"));
                    final String filename = cursor.getString(cursor.getColumnIndex("filename"));
                    String path;
                    // The suffix is taken after the last dot only when that dot is not the first
                    // character: photo.jpg with file id f1 gives f1.jpg, while .hidden or readme
                    // give just f1.
                    int idx = filename.lastIndexOf(".");
                    if (filename.lastIndexOf(".") > 0) {
                        final String suffix = filename.substring(idx + 1);
                        path = NoteUtils.getAttachmentFolder(newNoteId) + File.separator + fileId + "." + suffix;
                    } else {
                        path = NoteUtils.getAttachmentFolder(newNoteId) + File.separator + fileId;
                    }

                    final String remoteFileId = cursor.getString(cursor.getColumnIndex("remote_file_id"));
                    final long size = cursor.getLong(cursor.getColumnIndex("size"));
                    int width = cursor.getInt(cursor.getColumnIndex("width"));
                    int height = cursor.getInt(cursor.getColumnIndex("height"));
                    final String type = cursor.getString(cursor.getColumnIndex("type"));
                    final String ref = cursor.getString(cursor.getColumnIndex("ref"));
                    final long ctime = System.currentTimeMillis() / 1000;

                    ContentValues values = new ContentValues();
                    values.put("file_id", fileId);
                    values.put("remote_file_id", remoteFileId);
                    values.put("filename", filename);
                    values.put("path", path);
                    values.put("size", size);
                    values.put("width", width);
                    values.put("height", height);
                    values.put("type", type);
                    values.put("ctime", ctime);
                    values.put("ref", ref);
                    values.put("parent_id", newNoteId);
                    getContext().getContentResolver().insert(NoteProvider.CONTENT_URI_FILES, values);
                }
            }
        } finally {
            IOUtils.closeSilently(cursor);
        }
    }


    /**
     * Builds the NOTE_COPY push keyed by the source note id; the data carries the new id, suffixed
     * title, destination, action, content, both passwords and attachment count.
     */
    private void syncNoteCopy(final String oldNoteId, final String newNoteId, final String title, final String notebookId,
                              final CopyMoveDialogFragment.EncAction encAction, final String content, final String oldPassword, final String newPassword,
                              final int fileCount) {
        Intent intent = new Intent(getContext(), SyncService.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("action", SyncService.Action.PUSH);
        bundle.putSerializable("push", RequestEnum.NOTE_COPY);
        bundle.putSerializable("source", oldNoteId);

        String np;
        if (mEncAction == CopyMoveDialogFragment.EncAction.NONE) {
            // without an encryption change, send the source note's password
            np = NetUtils.getNotePassword(getContext(), oldNoteId);
        } else {
            // For any encryption change, the caller's new password is sent as given.
            np = newPassword;
        }

        final CopyNoteOperation.Data data =
                new CopyNoteOperation.Data.Builder().setNewNoteId(newNoteId)
                        .setTitle(title)
                        .setParentId(notebookId)
                        .setEncAction(encAction)
                        .setContent(content)
                        .setOldPassword(oldPassword)
                        .setNewPassword(np)
                        .setAttachmentCount(fileCount)
                        .create();
        // This runs after create and before Gson serialization, so whatever it changes in the data
        // is what reaches the intent.
        data.encryptPassword();

        // The data travels as a JSON string under data, next to the serializable action, push type
        // and source.
        bundle.putString("data", new Gson().toJson(data));
        intent.putExtras(bundle);
        ServiceHelper.startService(getContext(), intent);
    }


}
