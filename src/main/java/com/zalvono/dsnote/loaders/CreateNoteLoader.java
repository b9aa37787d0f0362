/*
 * Creates one note: picks a usable parent notebook, writes the note's starting content through
 * NoteUtils, then inserts the note row into the notes provider. Callers set its fields with the
 * chained setters before the loader starts. loadInBackground reads those fields and may overwrite
 * the notebook id. It queues no SyncService push, unlike the other create loaders here.
 */
package com.zalvono.dsnote.loaders;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.AsyncTaskLoader;

import com.zalvono.dsnote.exceptions.AESException;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.utils.AES256Cipher;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.utils.NoteUtils;
import com.zalvono.sylib.util.IOUtils;

public class CreateNoteLoader extends AsyncTaskLoader<Result<Void>> {

    private String mNoteId;
    private String mTitle;
    private String mNotebookId;
    private boolean mEncrypt;
    private String mPassword;

    public CreateNoteLoader(@NonNull Context context) {
        super(context);
    }

    public CreateNoteLoader setNoteId(String noteId) {
        mNoteId = noteId;
        return this;
    }

    public CreateNoteLoader setTitle(String title) {
        mTitle = title;
        return this;
    }

    public CreateNoteLoader setNotebookId(String notebookId) {
        mNotebookId = notebookId;
        return this;
    }

    public CreateNoteLoader setEncrypt(boolean encrypt) {
        mEncrypt = encrypt;
        return this;
    }

    public CreateNoteLoader setPassword(String password) {
        mPassword = password;
        return this;
    }

    @Nullable
    @Override
    public Result<Void> loadInBackground() {
        ContentValues cv = new ContentValues();

        // Must run before parent_id is put, because it may replace mNotebookId with the default
        // notebook id.
        checkParentExists();

        cv.put("object_id", mNoteId);
        cv.put("title", mTitle);
        cv.put("owner", NetUtils.getLinkedUID(getContext()));
        cv.put("parent_id", mNotebookId);
        NoteUtils.createNoteIfNotExists(mNoteId);
        // With encryption on, the stored content is the empty string encrypted with mPassword
        // rather than plain empty text; if AES throws, the exception is only printed and no
        // content is set.
        if (mEncrypt) {
            try {
                String enc = new AES256Cipher().encrypt("", mPassword);
                NoteUtils.setContent(mNoteId, enc);
            } catch (AESException e) {
                e.printStackTrace();
            }
        } else {
            NoteUtils.setContent(mNoteId, "");
        }
        cv.put("encrypt", mEncrypt);
        // Seconds, not milliseconds: 5,999 ms divides down to 5, and ctime and mtime start equal.
        long currentTime = System.currentTimeMillis() / 1000;
        cv.put("ctime", currentTime);
        cv.put("mtime", currentTime);
        cv.put("perm", "owner");
        cv.put("empty", 1);

        getContext().getContentResolver().insert(NoteProvider.CONTENT_URI_NOTES, cv);
        return null;
    }

    /**
     * Leaves mNotebookId as it is when it equals the default notebook id or names an existing
     * notebook row. A null id, or an id with no matching row, becomes the default notebook id.
     */
    private void checkParentExists() {
        if (!NetUtils.getDefaultNotebookId(getContext()).equals(mNotebookId)) {
            if (mNotebookId == null) {
                mNotebookId = NetUtils.getDefaultNotebookId(getContext());
            } else {
                Cursor cursor = getContext().getContentResolver().query(NoteProvider.CONTENT_URI_NOTEBOOKS,
                        new String[]{"object_id"},
                        "object_id = ? ",
                        new String[]{mNotebookId},
                        null);
                int count = 0;
                // A null cursor counts as zero rows, so the id falls back to the default.
                if (cursor != null) {
                    count = cursor.getCount();
                }
                IOUtils.closeSilently(cursor);

                if (count == 0) {
                    mNotebookId = NetUtils.getDefaultNotebookId(getContext());
                }
            }
        }
    }
}
