/*
 * Builds an export snapshot for a chosen list of notebook ids by querying the note content
 * provider on a background thread. For each notebook it reads the notebook row, then its live
 * notes, then each note's attachments. Attachment files are copied into the app cache under their
 * MD5 so the export can refer to them. The loaded ExportDao is cached in a field and handed back
 * on restart. A ContentObserver on the notes URI asks for a reload when notes change.
 */
package com.zalvono.dsnote.loaders;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import androidx.loader.content.AsyncTaskLoader;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalvono.dsnote.daos.ExportAttachmentDao;
import com.zalvono.dsnote.daos.ExportDao;
import com.zalvono.dsnote.daos.ExportNoteDao;
import com.zalvono.dsnote.daos.ExportNotebookDao;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.utils.NoteUtils;
import com.zalvono.sylib.util.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.codec.binary.Hex;

/**
 * The result is held in mExportDao between starts; onReset drops it and unregisters the observer.
 */
public class GenerateExportLoader extends AsyncTaskLoader<ExportDao> {
    private static final String TAG = GenerateExportLoader.class.getSimpleName();

    /**
     * Iteration order of this list is the order of notebooks in the export; the constructor keeps
     * the caller's list reference.
     */
    private final ArrayList<String> mNotebookIds;
    private final Gson mGson;

    private ExportDao mExportDao;

    /**
     * Created with the Handler of the thread that constructs the loader, so that thread needs a
     * Looper.
     */
    private ContentObserver mObserver = new ContentObserver(new Handler()) {

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            // Hands the change to the Loader framework, which reloads at once if started or flags
            // the change for takeContentChanged in onStartLoading.
            onContentChanged();
        }
    };

    public GenerateExportLoader(Context context, ArrayList<String> notebookIds) {
        super(context);
        mNotebookIds = notebookIds;
        mGson = new Gson();
    }

    /**
     * Runs one notebook query, one notes query and one attachment query per note, so the cost
     * grows with the number of notes.
     */
    @Override
    public ExportDao loadInBackground() {
        List<Pair<ExportNotebookDao, List<ExportNoteDao>>> notebookPairs = new ArrayList<>();

        ContentResolver contentResolver = getContext().getContentResolver();

        Cursor cursor = null;
        for (String nbOID : mNotebookIds) {
            ExportNotebookDao notebookDao = null;
            try {
                // get notebook
                cursor = contentResolver.query(NoteProvider.CONTENT_URI_NOTEBOOKS, null, "object_id = ? ", new String[]{nbOID}, "title collate nocase asc");
                // Only the first matching row is read, because object_id selects a single
                // notebook.
                if (cursor != null && cursor.moveToFirst()) {
                    long ctime = cursor.getLong(cursor.getColumnIndex("ctime"));
                    long mtime = cursor.getLong(cursor.getColumnIndex("mtime"));
                    String stack = cursor.getString(cursor.getColumnIndex("stack"));
                    String title = cursor.getString(cursor.getColumnIndex("title"));
                    // Stays null when no notebook row matches, which later drops this id from the
                    // export.
                    notebookDao = ExportNotebookDao.createNotebook(nbOID, ctime, mtime, stack, title);
                }
            } finally {
                IOUtils.closeSilently(cursor);
            }

            List<ExportNoteDao> exportNoteDaoList = new ArrayList<>();
            // The notes query runs even when the notebook was not found; those notes are then
            // discarded.
            try {
                // get notes of notebook
                cursor = contentResolver.query(
                        NoteProvider.CONTENT_URI_NOTES,
                        null,
                        "recycle = ? and empty = ? and parent_id = ? ",
                        new String[]{"0", "0", nbOID},
                        "title collate nocase asc");

                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String nOID = cursor.getString(cursor.getColumnIndex("object_id"));
                        String title = cursor.getString(cursor.getColumnIndex("title"));
                        String content = NoteUtils.getContent(nOID);
                        String desc = cursor.getString(cursor.getColumnIndex("desc"));
                        // Only the stored value 1 counts as true; any other integer reads as
                        // false.
                        boolean encrypt = cursor.getInt(cursor.getColumnIndex("encrypt")) == 1;
                        long ctime = cursor.getLong(cursor.getColumnIndex("ctime"));
                        long mtime = cursor.getLong(cursor.getColumnIndex("mtime"));
                        // The query filters on recycle = 0, so this is always false for exported
                        // notes.
                        boolean recycle = cursor.getInt(cursor.getColumnIndex("recycle")) == 1;
                        double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
                        double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
                        String location = cursor.getString(cursor.getColumnIndex("location"));
                        String tagsStr = cursor.getString(cursor.getColumnIndex("tags"));
                        ArrayList<String> tags = null;
                        // Tags are stored as a JSON string array; a null or empty column leaves
                        // tags null rather than an empty list.
                        if (!TextUtils.isEmpty(tagsStr)) {
                            Type type = new TypeToken<ArrayList<String>>() {
                            }.getType();
                            tags = mGson.fromJson(tagsStr, type);
                        }
                        String sourceUrl = cursor.getString(cursor.getColumnIndex("source_url"));
                        List<ExportAttachmentDao> exportAttachmentDaoList = createAttachments(nOID);
                        // The export never carries a password for encrypted notes.
                        String encryptPass = null;

                        ExportNoteDao exportNoteDao = ExportNoteDao.createNote(nOID, title, content, desc, encrypt, ctime, mtime, recycle, latitude, longitude, location, tags, sourceUrl, encryptPass, nbOID);

                        // Keyed by file id, so if two attachment rows share a file id the later
                        // row replaces the earlier one.
                        HashMap<String, ExportAttachmentDao> tmpMap = new HashMap<>();
                        for (ExportAttachmentDao attachmentDao : exportAttachmentDaoList) {
                            tmpMap.put(attachmentDao.getFileId(), attachmentDao);
                        }
                        exportNoteDao.setAttachment(tmpMap);

                        exportNoteDaoList.add(exportNoteDao);
                    }
                }
            } finally {
                IOUtils.closeSilently(cursor);
            }

            // Only notebooks whose row was found are exported, in the order of mNotebookIds.
            if (notebookDao != null) {
                Pair<ExportNotebookDao, List<ExportNoteDao>> nbPair = new Pair<>(notebookDao, exportNoteDaoList);
                notebookPairs.add(nbPair);
            }
        }

        // Cached by deliverResult so that a later onStartLoading can redeliver it without querying again.
        return ExportDao.createExportDao(notebookPairs);
    }

    /**
     * Returns the note's attachments, each with its file copied into the cache dir. Rows whose MD5
     * cannot be stored or computed are left out.
     */
    private List<ExportAttachmentDao> createAttachments(String noteOID) {
        ContentResolver contentResolver = getContext().getContentResolver();

        List<ExportAttachmentDao> attachmentDaoList = new ArrayList<>();

        Cursor cursor = null;
        try {
            // get attachments of note
            cursor = contentResolver.query(
                    NoteProvider.CONTENT_URI_FILES,
                    null,
                    "parent_id = ? ",
                    new String[]{noteOID},
                    null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String fileOID = cursor.getString(cursor.getColumnIndex("file_id"));
                    boolean convert = cursor.getInt(cursor.getColumnIndex("convert")) == 1;
                    String filename = cursor.getString(cursor.getColumnIndex("filename"));
                    boolean rotate = cursor.getInt(cursor.getColumnIndex("rotate")) == 1;
                    long size = cursor.getLong(cursor.getColumnIndex("size"));
                    String type = cursor.getString(cursor.getColumnIndex("type"));
                    String ref = cursor.getString(cursor.getColumnIndex("ref"));
                    String source = cursor.getString(cursor.getColumnIndex("source"));
                    String path = cursor.getString(cursor.getColumnIndex("path"));
                    String md5 = cursor.getString(cursor.getColumnIndex("md5"));
                    // The file is hashed only when the row has no stored MD5 but does have a path.
                    // A row with neither keeps an empty MD5.
                    if (TextUtils.isEmpty(md5) && !TextUtils.isEmpty(path)) {
                        File file = new File(path);
                        InputStream inputStream = null;
                        try {
                            inputStream = new FileInputStream(file);
                            md5 = generateMD5(inputStream);
                        } catch (NoSuchAlgorithmException e) {
                            Log.e(TAG, "generate md5 failed(NoSuchAlgorithmException): ", e);
                        } catch (IOException e) {
                            Log.e(TAG, "generate md5 failed(IOException): ", e);
                        } finally {
                            IOUtils.closeSilently(inputStream);
                        }

                        // A read or digest failure leaves md5 null, so the attachment is skipped
                        // instead of exported without a hash.
                        if (md5 == null) {
                            Log.w(TAG, "cannot generate md5, ignore this attachment: " + path);
                            continue;
                        }
                    }

                    ExportAttachmentDao exportAttachmentDao = ExportAttachmentDao.createAttachment(fileOID, convert, md5, filename, rotate, size, type, ref, source, null);
                    if (!TextUtils.isEmpty(path)) {
                        File srcFile = new File(path);
                        // The cache name comes from the content hash, so identical files shared by
                        // several notes map to one cached copy.
                        File dstFile = new File(getContext().getCacheDir(), "file_" + md5);
                        // An existing cached copy is reused without comparing contents.
                        if (!dstFile.exists()) {
                            NoteUtils.copy(srcFile, dstFile);
                        }
                        exportAttachmentDao.setFile(dstFile);
                    }

                    attachmentDaoList.add(exportAttachmentDao);
                }
            }
        } finally {
            IOUtils.closeSilently(cursor);
        }

        return attachmentDaoList;
    }

    /**
     * Streams the input through an MD5 digest and returns it as lowercase hex. The caller opens
     * and closes the stream.
     */
    private String generateMD5(InputStream is) throws NoSuchAlgorithmException, IOException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        digest.reset();
        byte[] buffer = new byte[2048];
        int len;
        // Reads in 2048-byte chunks; for example, a 5000-byte file feeds 2048, 2048 and 904 bytes
        // before read returns -1.
        while ((len = is.read(buffer)) != -1) {
            digest.update(buffer, 0, len);
        }

        byte[] encodedChars = digest.digest();
        // Each of the 16 digest bytes becomes two hex characters, giving 32 characters.
        return new String(Hex.encodeHex(encodedChars));
    }

    @Override
    public void deliverResult(ExportDao data) {
        // After a reset the result is not cached or delivered. The notebook list is cleared so
        // nothing keeps it.
        if (isReset()) {
            // an async query came in while the loader is stopped.  We
            // don't need the result.
            if (data != null) {
                releaseResources(data);
            }
            return;
        }

        // Cached so onStartLoading can redeliver it.
        mExportDao = data;

        // When stopped, the result is only cached and reaches the client on the next start.
        if (isStarted()) {
            //If the Loader is in a started state, have the superclass deliver the
            //results to the client.
            super.deliverResult(mExportDao);
        }

        if (data != null && data != mExportDao) {
            releaseResources(data);
        }
    }

    /**
     * Handles a request to start the Loader.
     * <p>
     * <p>Subclasses must call {@link #deliverResult(Object)} to send the loaded
     * result.
     */
    @Override
    protected void onStartLoading() {
        // A cached result is shown immediately, even if a reload follows.
        if (mExportDao != null) {
            deliverResult(mExportDao);
        }

        // Registered again on every start, so the previous registration is removed first.
        getContext().getContentResolver().unregisterContentObserver(mObserver);
        getContext().getContentResolver().registerContentObserver(NoteProvider.CONTENT_URI_NOTES, true, mObserver);

        // Reloads when the observer flagged a change while stopped or when nothing has been loaded
        // yet.
        if (takeContentChanged() || mExportDao == null) {
            forceLoad();
        }
    }

    /**
     * Handles a request to stop the Loader.
     */
    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    /**
     * Handles a request to cancel a load.
     *
     * @param data the canceled result
     */
    @Override
    public void onCanceled(ExportDao data) {
        // A cancelled load's result is never delivered, so its notebook list is cleared here.
        super.onCanceled(data);

        // At this point we can release the resources associated with the data if needed.
        releaseResources(data);
    }

    /**
     * Handles a request to completely reset the Loader.
     */
    @Override
    protected void onReset() {
        // After this call isReset() is true, so a load finishing later is discarded by
        // deliverResult.
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        // At this point we can release the resources associated with the data if needed.
        if (mExportDao != null) {
            // Clearing empties the notebook list of the cached object, which the client may also
            // hold.
            releaseResources(mExportDao);
            mExportDao = null;
        }

        // Once set to null, the observer is not recreated by this class.
        if (mObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(mObserver);
            mObserver = null;
        }
    }

    /**
     * Helper function to take care of releasing resources associated with an
     * actively loaded data set.
     */
    private void releaseResources(ExportDao data) {
        // Empties the ExportDao's notebook list in place instead of replacing it.
        if (data != null) {
            data.getNotebookDaoList().clear();
        }
    }
}
