/*
 * Downloads one attachment of a note, or the note's thumbnail, into that note's file folder and
 * reports progress as it goes. doNetworkAction reads the file row from the note provider, checks
 * free storage and that the paths stay inside the folder, records the destination path, and gets a
 * token for encrypted notes through checkToken and createToken. It then calls download, which
 * streams the server response through copy into a temporary file and moves that file into place.
 * Progress goes from ProgressReportFile.write to publishProgress, then to onProgressUpdate and the
 * listener, and into the row's progress column. abort removes the temporary file, and copy throws
 * once the task is aborted, so an aborted copy does not reach the rename.
 */
package com.zalvono.dsnote.tasks;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.google.gson.Gson;
import com.zalvono.dsnote.exceptions.NoEnoughStorageException;
import com.zalvono.dsnote.net.ApiEncrypt;
import com.zalvono.dsnote.net.ApiNSNote;
import com.zalvono.dsnote.net.ApiNSNoteEncrypt;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.providers.SearchProvider;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.utils.NoteUtils;
import com.zalvono.dsnote.utils.StorageUtils;
import com.zalvono.dsnote.utils.Utils;
import com.zalvono.dsnote.utils.VoUtils;
import com.zalvono.dsnote.vos.api.BasicVo;
import com.zalvono.dsnote.vos.api.EncryptVo;
import com.zalvono.dsnote.vos.api.TokenVo;
import com.zalvono.lib.net.NetworkTask;
import com.zalvono.sylib.util.IOUtils;
import com.zalvono.sylibx.syhttp3.util.CgiEncryption;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * The task takes no input, publishes progress as an Integer percent, and returns the downloaded
 * file paired with the row's ref value.
 */
public class DownloadTask extends NetworkTask<Void, Integer, Pair<File, String>> {

    /**
     * Appended to the final filename to name the in-progress file; doNetworkAction also checks
     * that this name stays inside the target folder.
     */
    public static final String TEMP_SUFFIX = ".sydownload";

    private static final String TAG = DownloadTask.class.getSimpleName();
    private static final String SZ_OBJECT_ID = "object_id";
    private static final String SZ_FILE_ID = "file_id";
    private static final String SZ_TOKEN = "token";
    private static final String SZ_PASSWORD = "password";
    private static final String SZ_FORMAT = "format";
    private static final String SZ_FORMAT_RAW = "raw";
    private static final String SZ_THUMB = "thumb";
    private static final String SZ_DURATION = "duration";
    private static final int BUFFER_SIZE = 8 * 1024;
    private static final int TOKEN_DURATION = 10 * 60; // Token time out in seconds

    private final Context mContext;
    private final Gson mGson;
    /**
     * Set to 0 in the constructor and not changed anywhere in this class, so write always compares
     * the running percent against zero.
     */
    private final int mLastPercent;
    private File mFile;
    private File mTempFile;
    /**
     * Expected size in bytes, read from the file row's size column and used as the denominator for
     * the percent; it stays 0 when no row matches.
     */
    private long mTotal;
    private int mPercent;
    private OnPreExecuteListener mPreExecuteListener;
    private OnProgressListener mProgressListener;

    private String mNoteId;
    private String mFileId;
    /**
     * Holds the token of the latest download, or null for a note that is not encrypted, so
     * toCompareURL can add it to the request.
     */
    private String mToken;
    /**
     * doNetworkAction overwrites a value given through setRef with the row's ref column whenever a
     * row is found.
     */
    private String mRef;

    public interface OnPreExecuteListener {
        void onPreExecute(String noteId, String fileId);
    }

    public void setOnPreExecuteListener(OnPreExecuteListener listener) {
        mPreExecuteListener = listener;
    }

    public interface OnProgressListener {
        void onProgressChanged(String noteId, String fileId, int percent);
    }

    public void setOnProgressChangedListener(OnProgressListener listener) {
        mProgressListener = listener;
    }

    public DownloadTask(Context context) {
        mContext = context;
        mLastPercent = 0;
        mPercent = 0;
        mGson = new Gson();
    }

    public DownloadTask setNoteId(String noteId) {
        mNoteId = noteId;
        return this;
    }

    public String getNoteId() {
        return mNoteId;
    }

    public DownloadTask setFileId(String fileId) {
        mFileId = fileId;
        return this;
    }

    public String getFileId() {
        return mFileId;
    }

    public DownloadTask setToken(String token) {
        mToken = token;
        return this;
    }

    public String getToken() {
        return mToken;
    }

    public DownloadTask setRef(String ref) {
        mRef = ref;
        return this;
    }

    public String getRef() {
        return mRef;
    }

    @Override
    protected Pair<File, String> doNetworkAction() throws IOException {
        String parentPath = NoteUtils.getFileFolder(mNoteId, mFileId);
        NoteUtils.mkdir(parentPath);

        String fileid = null;
        String filename = null;
        ContentResolver resolver = mContext.getContentResolver();
        Cursor cursor = null;
        String md5 = null;

        try {
            // When no row matches, filename and fileid stay null and the check below rejects them
            // unless the id is thumb. The storage check runs only when a row is found.
            cursor = resolver.query(NoteProvider.CONTENT_URI_FILES, null, "file_id = ? and parent_id = ?",
                    new String[]{mFileId, mNoteId}, null);
            if (cursor != null && cursor.moveToFirst()) {
                mTotal = cursor.getLong(cursor.getColumnIndex("size"));
                filename = cursor.getString(cursor.getColumnIndex("filename"));
                fileid = cursor.getString(cursor.getColumnIndex("remote_file_id"));
                mRef = cursor.getString(cursor.getColumnIndex("ref"));
                md5 = cursor.getString(cursor.getColumnIndex("md5"));

                long availableStorage = StorageUtils.getAvailableStorage(parentPath);
                if (mTotal > availableStorage) {
                    throw new NoEnoughStorageException("No enough storage");
                }
            }
        } finally {
            IOUtils.closeSilently(cursor);
        }

        // A thumbnail has no file row of its own, so it gets a fixed local name and a fixed remote
        // id instead.
        if (mFileId.equals("thumb")) {
            filename = "thumb.png";
            fileid = "thumb";
        }

        if (TextUtils.isEmpty(filename) || TextUtils.isEmpty(fileid)) {
            throw new IOException("Invalid filename or remoteFileId");
        }

        // The filename comes from provider data, so both the final path and the temporary path are
        // resolved and must stay inside the folder before anything is written.
        if (!isInsideFolder(parentPath, NoteUtils.getFilePath(mNoteId, mFileId, filename))
                || !isInsideFolder(parentPath, NoteUtils.getFilePath(mNoteId, mFileId, filename + TEMP_SUFFIX))) {
            throw new IOException("Invalid filename");
        }

        // Before downloading
        if (mPreExecuteListener != null) {
            mPreExecuteListener.onPreExecute(mNoteId, mFileId);
        }

        // The final path is written to the row before the download starts. Thumbnails are skipped
        // because they have no row to update.
        if (!mFileId.equals("thumb")) {
            ContentValues values = new ContentValues();
            values.put("path", NoteUtils.getFilePath(mNoteId, mFileId, filename));
            resolver.update(Uri.parse(NoteProvider.CONTENT_URI_FILES + "/" + mFileId), values,
                    "parent_id = ? ", new String[]{mNoteId});
        }

        // checkToken returns null for a note that is not encrypted; the value is also kept in
        // mToken for toCompareURL.
        String token = checkToken(mNoteId);
        mToken = token;
        mFile = download(mNoteId, mFileId, fileid, filename, mTotal, token);

        if (!mFileId.equals("thumb")) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            boolean hasTextContent = prefs.getBoolean("ns_enable_attachment_text_search", false);
            boolean enableSearchPdfTxt = prefs.getBoolean("enable_attachment_text_search", false);

            // A search entry is queued only when both preferences are true; the value 101 is
            // written as given.
            if (hasTextContent & enableSearchPdfTxt) {
                ContentValues values = new ContentValues();
                values.put("parent_id", mNoteId);
                values.put("file_id", mFileId);
                values.put("filename", filename);
                values.put("md5", md5);
                values.put("ctime", System.currentTimeMillis() / 1000);
                values.put("status", 101);
                resolver.insert(SearchProvider.CONTENT_URI_ATTACHES, values);
            }
        }

        return new Pair<>(mFile, mRef);
    }

    /**
     * Canonical paths resolve ".." and symbolic links. For example, folder /a/b and path
     * /a/b/../c/x give /a/c/x, which does not start with /a/b/, so the result is false.
     */
    private static boolean isInsideFolder(String folder, String path) throws IOException {
        String base = new File(folder).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        // Adding the separator stops a sibling folder such as /a/bc from matching the base /a/b.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);

        // Only the first value is used; publishProgress in this class always passes a single
        // percent.
        int percent = values[0];
        if (mProgressListener != null) {
            mProgressListener.onProgressChanged(mNoteId, mFileId, percent);
        }
    }

    @Override
    public void abort() {
        // Publishing 0 resets the listeners' progress before the partial temporary file is
        // deleted.
        publishProgress(0);
        if (mTempFile != null && mTempFile.exists()) {
            // delete broken file
            if (!mTempFile.delete()) {
                Log.w(TAG, "delete temp file failed: " + mTempFile.getName());
            }
        }

        super.abort();
    }

    /**
     * Returns null when the note row is missing or not encrypted. Otherwise it reuses the stored
     * token if the server's CHECK call accepts it, or creates a new one, and saves any non-empty
     * token back to the note row.
     */
    private String checkToken(String noteId) throws IOException {
        String token = null;

        ContentResolver resolver = mContext.getContentResolver();
        Cursor cursor = null;
        int encrypt = 0;
        String remoteObjectId = null;
        try {
            cursor = resolver.query(
                    Uri.parse(NoteProvider.CONTENT_URI_NOTES + "/" + noteId),
                    new String[]{"encrypt", "token", "remote_object_id"},
                    null,
                    null,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                encrypt = cursor.getInt(cursor.getColumnIndex("encrypt"));
                token = cursor.getString(cursor.getColumnIndex("token"));
                remoteObjectId = cursor.getString(cursor.getColumnIndex("remote_object_id"));
            }
        } finally {
            IOUtils.closeSilently(cursor);
        }

        // encrypt also stays 0 when no note row is found, so no token is sent in that case.
        if (encrypt == 0) {
            return null;
        }

        if (TextUtils.isEmpty(token)) {
            // Create token with backend info
            token = createToken(noteId, remoteObjectId);
        } else {
            // Check if token is valid or not
            ApiNSNoteEncrypt apiNSNoteEncrypt = new ApiNSNoteEncrypt(mContext);
            apiNSNoteEncrypt.setApiName("SYNO.NoteStation.Note.Encrypt")
                    .setApiMethod(ApiNSNoteEncrypt.Method.CHECK)
                    .setApiVersion(1);
            apiNSNoteEncrypt.putParam(SZ_OBJECT_ID, mGson.toJson(remoteObjectId));
            apiNSNoteEncrypt.putParam(SZ_TOKEN, mGson.toJson(token));
            BasicVo basicVo = apiNSNoteEncrypt.call(BasicVo.class);
            // A null response or a failed check is treated like a missing token, and a fresh one
            // is requested.
            if (basicVo == null || !basicVo.isSuccess()) {
                // Create token with backend info
                token = createToken(noteId, remoteObjectId);
            }
        }

        // The update targets mNoteId rather than the noteId parameter; doNetworkAction passes
        // mNoteId, so both name the same row.
        if (!TextUtils.isEmpty(token)) {
            ContentValues values = new ContentValues();
            values.put("token", token);
            resolver.update(
                    Uri.parse(NoteProvider.CONTENT_URI_NOTES + "/" + mNoteId),
                    values,
                    null,
                    null);
        }

        return token;
    }

    /**
     * Gets the server's public key and cipher info, encrypts the object id, note password and
     * duration with it, and sends them to CREATE. It throws IOException when either response
     * carries no data.
     */
    private String createToken(String noteId, String remoteObjectId) throws IOException {
        String password = NetUtils.getNotePassword(mContext, noteId);

        // get encrypt info
        ApiEncrypt apiEncrypt = new ApiEncrypt(mContext);
        apiEncrypt.setApiName("SYNO.API.Encryption").setApiMethod(ApiEncrypt.Method.GET_INFO).setApiVersion(1);
        EncryptVo encryptVo = apiEncrypt.call(EncryptVo.class);
        VoUtils.assertNotError(encryptVo);
        EncryptVo.CipherDataVo cipherDataVo = encryptVo.getData();
        if (cipherDataVo == null) {
            throw new IOException("cipherDataVo == null");
        }

        // Encrypt the parameters with the server's cipher info
        List<kotlin.Pair<String, String>> params = new ArrayList<>();
        params.add(new kotlin.Pair<>(SZ_OBJECT_ID, mGson.toJson(remoteObjectId)));
        params.add(new kotlin.Pair<>(SZ_PASSWORD, mGson.toJson(password)));
        // The token is requested for TOKEN_DURATION, which is 600 seconds.
        params.add(new kotlin.Pair<>(SZ_DURATION, mGson.toJson(TOKEN_DURATION)));
        CgiEncryption encryption = new CgiEncryption();
        encryption.setPublicKeyFromB64PKCS(cipherDataVo.getPublicKey());
        encryption.setCipherText(cipherDataVo.getCipherKey());
        encryption.setCipherToken(cipherDataVo.getCipherToken());
        // Bias is server time minus device time in seconds; a server at 1000 and a device at 990
        // give 10.
        encryption.setTimeBias(cipherDataVo.getServerTime()
                - ((int) (System.currentTimeMillis() / 1000)));
        List<kotlin.Pair<String, String>> postParams = encryption.encryptFromParamList(params);

        // create token
        ApiNSNoteEncrypt apiNSNoteEncrypt = new ApiNSNoteEncrypt(mContext);
        apiNSNoteEncrypt.setApiName("SYNO.NoteStation.Note.Encrypt")
                .setApiMethod(ApiNSNoteEncrypt.Method.CREATE)
                .setApiVersion(1)
                .addParams(postParams);
        TokenVo tokenVo = apiNSNoteEncrypt.call(TokenVo.class);
        VoUtils.assertNotError(tokenVo);
        TokenVo.TokenDataVo tokenDataVo = tokenVo.getData();
        if (tokenDataVo == null) {
            throw new IOException("tokenDataVo == null");
        }
        return tokenDataVo.getToken();
    }

    /**
     * Download into a temporary file, then move it to its final path.
     *
     * @return File object if success. Otherwise, throw IOException.
     */
    private File download(String noteId, String fileId, String remoteFileId, String filename, long totalBytes, String token)
            throws IOException {
        // Any leftover temporary file is deleted, so copy's append-at-end seek starts from an
        // empty file.
        mTempFile = new File(NoteUtils.getFilePath(noteId, fileId, filename + TEMP_SUFFIX));
        if (mTempFile.exists()) {
            mTempFile.delete();
        }
        InputStream inputStream = null;
        // The server is addressed by the remote note id, while local paths use the local note and
        // file ids.
        String remoteNoteId = Utils.getRemoteNoteId(mContext, noteId);

        ApiNSNote apiNSNote = new ApiNSNote(mContext);
        apiNSNote
                .setApiName("SYNO.NoteStation.Note")
                .setApiMethod(ApiNSNote.Method.DOWNLOAD)
                .setApiVersion(1)
                .putParam(SZ_OBJECT_ID, mGson.toJson(remoteNoteId))
                .putParam(SZ_FILE_ID, mGson.toJson(remoteFileId))
                .putParam(SZ_FORMAT, mGson.toJson(SZ_FORMAT_RAW))
                .putParam(SZ_THUMB, mGson.toJson(true));
        if (!TextUtils.isEmpty(token)) {
            apiNSNote.putParam(SZ_TOKEN, mGson.toJson(token));
        }

        // copy closes this stream whether it finishes or throws.
        inputStream = apiNSNote.call();
        copy(inputStream, mTempFile);
        mFile = new File(NoteUtils.getFilePath(mNoteId, mFileId, filename));

        // rename file name
        if (mTempFile != null && mTempFile.exists()) {
            // renameTo can fail, for example across file systems, so the data is copied instead.
            // The temporary file is deleted only when that copy succeeds.
            if (!mTempFile.renameTo(mFile)) {
                // rename failed, fall back to copying to the destination
                if (NoteUtils.copy(mTempFile, mFile)) {
                    if (!mTempFile.delete()) {
                        Log.w(TAG, "delete temp file failed: " + mTempFile.getName());
                    }
                }
            }
        }

        return mFile;
    }

    /**
     * Returns the number of bytes written. It throws an IOException when the task is aborted, so
     * a partial file does not reach the rename step.
     */
    public long copy(InputStream inputStream, File tempFile) throws IOException {
        // Throws before opening anything, so a null stream from the API call becomes an
        // IOException here.
        if (inputStream == null || tempFile == null) {
            throw new IOException("inputStream == null || tempFile == null");
        }

        BufferedInputStream bufIn = null;
        ProgressReportFile output = null;
        long count = 0;
        int n = 0;
        byte[] buffer = new byte[BUFFER_SIZE];

        try {
            bufIn = new BufferedInputStream(inputStream, BUFFER_SIZE);
            output = new ProgressReportFile(tempFile, "rw");
            // append after any existing content
            output.seek(output.length());

            // The abort flag is checked between chunks. It is checked again after the loop, so a
            // stop caused by abort throws instead of returning a partial count.
            while (!isAborted()) {
                if ((n = bufIn.read(buffer, 0, BUFFER_SIZE)) == -1) {
                    break;
                }
                output.write(buffer, 0, n);
                count += n;
            }
            if (isAborted()) {
                throw new IOException("Download aborted");
            }
        } finally {
            IOUtils.closeSilently(output);
            IOUtils.closeSilently(bufIn);
            IOUtils.closeSilently(inputStream);
        }

        return count;
    }

    /**
     * Writes through to the file and turns the number of bytes written into a percent of mTotal,
     * which it publishes and stores in the file row.
     */
    private final class ProgressReportFile extends RandomAccessFile {
        private long progress = 0;

        public ProgressReportFile(File temp, String mode) throws FileNotFoundException {
            super(temp, mode);

            ContentValues values = new ContentValues();
            values.put("progress", 0);
            // Opening the output resets the row's progress column to 0 before any bytes arrive.
            mContext.getContentResolver().update(Uri.parse(NoteProvider.CONTENT_URI_FILES + "/" + mFileId),
                    values, "parent_id = ? ", new String[]{mNoteId});
        }

        @Override
        public void write(byte[] buffer, int offset, int length) throws IOException {
            super.write(buffer, offset, length);

            progress += length;

            // Example: with mTotal 200000, three 8192-byte writes give 24576 bytes, which is 12
            // percent. When mTotal is 0, dividing by zero gives infinity, which casts to
            // Integer.MAX_VALUE.
            mPercent = (int) ((progress * 100.0) / mTotal);

            // With mLastPercent fixed at 0, this fires on every write once the percent reaches 10,
            // and each time it also updates the provider row.
            if ((mPercent - mLastPercent) >= 10) {
                publishProgress(mPercent);

                ContentValues values = new ContentValues();
                values.put("progress", mPercent);
                mContext.getContentResolver()
                        .update(Uri.parse(NoteProvider.CONTENT_URI_FILES + "/" + mFileId), values,
                                "parent_id = ? ", new String[]{mNoteId});
            }
        }
    }

    /**
     * Builds the same DOWNLOAD request from the local note and file ids and the cached mToken, and
     * returns its string form.
     */
    public String toCompareURL() {
        ApiNSNote apiNSNote = new ApiNSNote(mContext);
        apiNSNote.setApiName("SYNO.NoteStation.Note")
                .setApiMethod(ApiNSNote.Method.DOWNLOAD)
                .setApiVersion(1);
        apiNSNote.putParam(SZ_OBJECT_ID, mGson.toJson(mNoteId));
        apiNSNote.putParam(SZ_FILE_ID, mGson.toJson(mFileId));
        apiNSNote.putParam(SZ_FORMAT, mGson.toJson(SZ_FORMAT_RAW));
        apiNSNote.putParam(SZ_THUMB, mGson.toJson(true));
        if (!TextUtils.isEmpty(mToken)) {
            apiNSNote.putParam(SZ_TOKEN, mGson.toJson(mToken));
        }

        return apiNSNote.toString();
    }
}
