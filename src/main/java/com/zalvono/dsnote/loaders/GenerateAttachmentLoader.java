/*
 * Loads the downloadable attachment list for one note. It first reads the note's encrypt flag and
 * token into fields exposed by isEncrypt and getToken. It then lists the note's file rows that
 * have no ref, ordered by filename ignoring case, each carrying that token. No content observer is
 * registered, so a reload happens only on first start or after a content change is flagged.
 */
package com.zalvono.dsnote.loaders;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.loader.content.AsyncTaskLoader;

import com.zalvono.dsnote.models.DownloadAttachmentInfo;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.sylib.util.IOUtils;

import java.util.ArrayList;
import java.util.List;

public class GenerateAttachmentLoader extends AsyncTaskLoader<List<DownloadAttachmentInfo>> {

    private final String mNoteId;
    /**
     * This field and mToken are written on the worker thread by loadInBackground, so read them
     * after a result is delivered. Before the first load they hold false and null.
     */
    private boolean mEncrypt = false;
    private List<DownloadAttachmentInfo> mAll;
    private String mToken = null;

    public GenerateAttachmentLoader(Context context, String noteId) {
        super(context);
        mNoteId = noteId;
    }

    public boolean isEncrypt() {
        return mEncrypt;
    }

    public String getToken() {
        return mToken;
    }

    @Override
    public List<DownloadAttachmentInfo> loadInBackground() {
        ContentResolver cr = getContext().getContentResolver();
        Cursor cursor = null;
        try {
            // When the note row is missing, mEncrypt and mToken keep their previous values.
            cursor = cr.query(Uri.parse(NoteProvider.CONTENT_URI_NOTES + "/" + mNoteId),
                    new String[]{"encrypt", "token"},
                    null,
                    null,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                int encryptIndex = cursor.getColumnIndex("encrypt");
                mEncrypt = (cursor.getInt(encryptIndex) == 1);

                int tokenIndex = cursor.getColumnIndex("token");
                mToken = cursor.getString(tokenIndex);
            }
        } finally {
            IOUtils.closeSilently(cursor);
        }
        List<DownloadAttachmentInfo> result = new ArrayList<>();
        try {
            // Rows with a ref are excluded. FetchNoteLoader.parseAttachment stores a ref only when
            // the server sends a non-empty one.
            cursor = cr.query(NoteProvider.CONTENT_URI_FILES,
                    null,
                    "parent_id = ? and " +
                            "ref is null",
                    new String[] {mNoteId},
                    "filename collate nocase asc");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int fileIdIndex = cursor.getColumnIndex("file_id");
                    String id = cursor.getString(fileIdIndex);

                    int fileNameIndex = cursor.getColumnIndex("filename");
                    String name = cursor.getString(fileNameIndex);

                    int fileSizeIndex = cursor.getColumnIndex("size");
                    long size = cursor.getLong(fileSizeIndex);

                    // Each entry carries the note's token read above, or null when the note row
                    // was not found.
                    DownloadAttachmentInfo info = new DownloadAttachmentInfo(id, name, size, mToken);
                    result.add(info);
                }
            }
        } finally {
            IOUtils.closeSilently(cursor);
        }
        return result;
    }

    /**
     * Drops results after reset, delivers only while started, and releases the old list only when
     * it is a different object.
     */
    @Override
    public void deliverResult(List<DownloadAttachmentInfo> data) {
        if(isReset()){
            releaseResources(data);
            return;
        }
        List<DownloadAttachmentInfo> oldData = mAll;
        mAll = data;
        if (isStarted()) {
            super.deliverResult(mAll);
        }
        if (oldData != null && oldData != mAll) {
            releaseResources(oldData);
        }
    }

    @Override
    protected void onStartLoading () {
        if (mAll != null) {
            deliverResult(mAll);
        }
        if (takeContentChanged() || mAll == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading () {
        cancelLoad();
    }

    @Override
    public void onCanceled(List<DownloadAttachmentInfo> data) {
        super.onCanceled(data);
        releaseResources(data);
    }

    @Override
    protected void onReset () {
        super.onReset();
        onStopLoading();
        if (mAll != null) {
            releaseResources(mAll);
            mAll = null;
        }
    }

    /**
     * Clears the list in place, so callers must not keep a delivered list after it is replaced or
     * the loader is reset.
     */
    private void releaseResources(List<DownloadAttachmentInfo> data) {
        if (data != null) {
            data.clear();
        }
    }
}
