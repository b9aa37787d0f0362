/*
 * Copies a batch of URIs into a note's attachment folder on the loader's background thread,
 * records each copy as a file row and queues a server push for it. loadInBackground walks the
 * queued (uri, type, ref) triples, and saveFileFromUri copies the bytes either from a file path or
 * through the ContentResolver, settles the saved name and extension, and deletes the source when
 * it came from this app's own URIs. updateFileDB then writes the file row, rewrites images in
 * place, stores the note content and hands a push request to SyncService. The note model must be
 * set before loading, and the static locker counts saves in progress across every instance.
 */
package com.zalvono.dsnote.loaders;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.exifinterface.media.ExifInterface;
import androidx.loader.content.AsyncTaskLoader;

import com.google.gson.Gson;
import com.zalvono.dsnote.callables.operations.RequestEnum;
import com.zalvono.dsnote.callables.operations.SetNoteOperation;
import com.zalvono.dsnote.exceptions.AESException;
import com.zalvono.dsnote.models.FileInfo;
import com.zalvono.dsnote.models.NoteCursorModel;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.providers.SearchProvider;
import com.zalvono.dsnote.services.SyncService;
import com.zalvono.dsnote.utils.AES256Cipher;
import com.zalvono.dsnote.utils.ContentUtil;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.utils.NoteUtils;
import com.zalvono.dsnote.utils.ServiceHelper;
import com.zalvono.dsnote.utils.Triple;
import com.zalvono.dsnote.utils.Utils;
import com.zalvono.dsnote.vos.api.ThumbVo;
import com.zalvono.sylib.util.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CreateAttachmentLoader extends AsyncTaskLoader<List<FileInfo>> {
    // Debug
    private static final String TAG = CreateAttachmentLoader.class.getSimpleName();

    /**
     * Shared by all loaders: each save increments it before its work and decrements it in a
     * finally block, so isLocked reports true while any save in the process is still running.
     */
    public static final Locker locker = new Locker();

    /**
     * Serializes both the thumbnail descriptor and the push data, so one instance serves the
     * loader thread and the thumbnail threads.
     */
    private final Gson mGson = new Gson();

    // Members
    private List<Triple<Uri, AttachType, String>> mTupleList;
    /**
     * Supplies the noteId, the content, the encrypt flag and the password; loadInBackground reads
     * noteId without a null check, so this must be set before the load starts.
     */
    private NoteCursorModel mNoteCursorModel;

    public CreateAttachmentLoader(@NonNull Context context) {
        super(context);
    }

    // public
    public CreateAttachmentLoader setTuple(@NonNull Triple<Uri, AttachType, String> tuple) {
        // Created lazily so that single tuples can be chained; after setTuples, this appends into
        // the caller's list object rather than into a private one.
        if (mTupleList == null) mTupleList = new ArrayList<>();
        mTupleList.add(tuple);
        return this;
    }

    public CreateAttachmentLoader setTuples(@NonNull List<Triple<Uri, AttachType, String>> tuples) {
        // Keeps the caller's list itself and drops anything added earlier through setTuple.
        mTupleList = tuples;
        return this;
    }

    public CreateAttachmentLoader setNoteInfo(NoteCursorModel noteCursorModel) {
        mNoteCursorModel = noteCursorModel;
        return this;
    }

    @Nullable
    @Override
    public List<FileInfo> loadInBackground() {
        // Returns null rather than an empty list when there is no note id or no work; a tuple
        // whose save fails is dropped, so the result can be shorter than the input or empty.
        if (TextUtils.isEmpty(mNoteCursorModel.noteId) || mTupleList == null) return null;

        List<FileInfo> result = new ArrayList<>();
        for (Triple<Uri, AttachType, String> tuple : mTupleList) {
            FileInfo fileInfo = saveFileFromUri(tuple.getLeft(), tuple.getMiddle(), tuple.getRight());
            if (fileInfo != null) result.add(fileInfo);
        }
        return result;
    }

    /**
     * Returns null whenever no copied file exists at the end; left is the source URI, middle the
     * attachment type, right the reference string stored with the row.
     */
    private FileInfo saveFileFromUri(Uri uri, AttachType type, String refString) {
        ContentResolver contentResolver = getContext().getContentResolver();
        InputStream inputStream =  null;
        File output = null;
        String filename = null;
        Cursor cursor = null;
        String extension;
        FileInfo fileInfo = new FileInfo();
        // Provisional id from the clock, distinct even for two saves within the same millisecond.
        // The file branch later replaces it with the saved file's name minus its extension.
        fileInfo.fileId = "file_" + CopyNoteLoader.nextIdTime();

        // Decides whether the source is deleted after a successful copy; the file branch can clear
        // it again.
        boolean fromDsApp = Utils.isDSNoteInternalUri(getContext(), uri);
        boolean filePath = false;

        // Taken before the try, so the finally below always pairs it with exactly one removeLock,
        // even on an early return or an exception.
        locker.addLock();

        try {
            // Any scheme starting with "file" goes through direct file access; every other scheme
            // goes through the ContentResolver.
            if(uri.getScheme().startsWith("file")) {
                filePath = true;
                try{
                    File source = new File(uri.getPath());
                    // A source whose canonical path lies inside the app's data directory is
                    // refused unless the URI is recognised as this app's own and has no ".."
                    // segment; refusing also clears fromDsApp, and because the IOException is
                    // caught below, output stays null and the method returns null.
                    if (isInsideAppData(source) && (!fromDsApp || uri.getPathSegments().contains(".."))) {
                        fromDsApp = false;
                        throw new IOException("Unreadable file uri: " + uri);
                    }
                    inputStream = new FileInputStream(source);
                    output = NoteUtils.saveInputStreamToAttachment(inputStream, mNoteCursorModel.noteId, fileInfo.fileId, null);
                    filename = output.getName();
                    // The saved name becomes the file id minus its extension, e.g. "abc.jpg" gives
                    // "abc"; a name like ".png" has its dot at index 0, so the whole name is kept.
                    fileInfo.fileId = filename;
                    int index = filename.lastIndexOf(".");
                    if (index > 0) {
                        fileInfo.fileId = filename.substring(0, index);
                    }
                } catch (IOException e) {
                    Log.e(TAG, "saveFileFromUri-file", e);
                } finally {
                    IOUtils.closeSilently(inputStream);
                }
            } else {
                try {
                    inputStream = contentResolver.openInputStream(uri);
                    output = NoteUtils.saveInputStreamToAttachment(inputStream, mNoteCursorModel.noteId, fileInfo.fileId, null);
                    // The display name is looked up only after the copy; the cursor is closed in
                    // the finally block whether or not the query matched.
                    cursor = contentResolver.query(uri, new String[]{ OpenableColumns.DISPLAY_NAME }, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        filename = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    }

                    // Without a display name, the name is the Base64 of the provisional id plus an
                    // extension taken from the MIME type, e.g. "image/png" maps to "png"; an
                    // unknown type leaves the name without an extension.
                    if (TextUtils.isEmpty(filename)) {
                        String mimeType = contentResolver.getType(uri);
                        extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                        filename = Base64.encodeToString(fileInfo.fileId.getBytes(), Base64.NO_WRAP);
                        if (!TextUtils.isEmpty(extension)) {
                            filename = filename + "." + extension;
                        }
                    } else {
                        // The extension is the text after the last dot, so "report.tar.gz" gives
                        // "gz" and "README" or ".hidden" give "".
                        int index = filename.lastIndexOf(".");
                        if (index > 0) {
                            extension = filename.substring(index + 1);
                        } else {
                            extension = "";
                        }
                    }

                    // With an extension, the copy is moved to fileId.ext in the attachment folder,
                    // falling back to copy-then-delete; output then points at the target, and the
                    // exists check below decides whether it counts. Without an extension, the copy
                    // keeps the name it was saved under.
                    if (!TextUtils.isEmpty(extension)) {
                        String attachFolder = NoteUtils.getAttachmentFolder(mNoteCursorModel.noteId);
                        File file = new File(attachFolder, fileInfo.fileId + "." + extension);
                        if (output != null && output.exists()) {
                            if (!output.renameTo(file)) {
                                if (NoteUtils.copy(output, file)) {
                                    if (!output.delete()) Log.w(TAG, "delete file failed: " + output.getName());
                                }
                            }
                            output = file;
                        }
                    }
                } catch (IOException e) {
                    Log.e(TAG, "saveFileFromUri-content", e);
                } finally {
                    IOUtils.closeSilently(cursor);
                    IOUtils.closeSilently(inputStream);
                }
            }

            // Files handed over from this app's own URIs are removed after being copied into the
            // attachment folder, only when the copy succeeded; a delete error is only logged.
            if (fromDsApp && output != null && output.exists()) {
                try {
                    if (filePath) {
                        NoteUtils.delete(new File(uri.getPath()));
                    } else {
                        getContext().getContentResolver().delete(uri, null, null);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "saveFileFromUri-delete", e);
                }
            }

            // A missing file here means the copy, the rename or the source check failed, so
            // nothing is recorded.
            if (output == null || !output.exists()) return null;

            FileInfo info = updateFileDB(filename, output, type, refString, fileInfo);
            ContentValues values = new ContentValues();
            // Clears the note's "empty" flag once it has at least one attachment.
            values.put("empty", 0);
            contentResolver.update(Uri.parse(NoteProvider.CONTENT_URI_NOTES + "/" + mNoteCursorModel.noteId), values, null, null);
            return info;
        } finally {
            locker.removeLock();
        }
    }

    /**
     * Canonical paths resolve symlinks and ".." before the comparison, and the appended separator
     * stops a sibling such as "/x/app2/f" from matching the directory "/x/app"; a canonicalisation
     * failure surfaces as the IOException that the caller treats as unreadable.
     */
    private boolean isInsideAppData(File file) throws IOException {
        String dataDir = new File(getContext().getApplicationInfo().dataDir).getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
    }

    /**
     * Inserts the file row, rewrites images in place (EXIF rotation, downscale), stores the note
     * content and queues a push to the server. The returned FileInfo is the same object passed in,
     * now filled, or null when the note cannot be encrypted.
     */
    private FileInfo updateFileDB(String filename, File file, AttachType type, String refString, FileInfo fileInfo) {
        ContentResolver contentResolver = getContext().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("filename", filename);
        // The size of the copied file; replaced further down when an image is downscaled.
        values.put("size", file.length());
        values.put("file_id", fileInfo.fileId);

        String path = file.getPath();
        values.put("path", path);
        values.put("type", type.toString());
        values.put("ref", refString);
        values.put("parent_id", mNoteCursorModel.noteId);

        fileInfo.attachType = type;
        fileInfo.setFilePath(path);
        fileInfo.ref = refString;
        fileInfo.filename = filename;
        FileInputStream inputStream =  null;
        if (type == AttachType.IMAGE) {
            File tempFile;
            // Decodes the full image at ARGB_8888; a null result skips rotation and downscaling,
            // although a thumbnail is still attempted.
            Bitmap bitmapOrig = BitmapFactory.decodeFile(path, new BitmapFactory.Options() {{ inPreferredConfig = Bitmap.Config.ARGB_8888; }});
            FileOutputStream fos = null;
            try {
                int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                // Only real EXIF rotations rewrite the file, and it is written as PNG to the same
                // path whatever its extension; PNG is lossless, so the quality value has no
                // effect.
                if (bitmapOrig != null && orientation != ExifInterface.ORIENTATION_NORMAL && orientation != ExifInterface.ORIENTATION_UNDEFINED) {
                    bitmapOrig = Utils.rotateBitmap(bitmapOrig, orientation);
                    fos = new FileOutputStream(path);
                    bitmapOrig.compress(Bitmap.CompressFormat.PNG, 90, fos);
                }
            } catch (IOException e) {
                Log.e(TAG, "updateFileDB: ", e);
            } finally {
                IOUtils.closeSilently(fos);
            }

            // Either side reaching 1024 triggers a downscale, e.g. 3000×800 qualifies and
            // 1023×1023 does not; the already rotated file is first copied to the temp folder and
            // recorded as the original path.
            if (bitmapOrig != null && (bitmapOrig.getWidth() >= 1024 || bitmapOrig.getHeight() >= 1024)) {
                Bitmap bitmap = Utils.resizeBitmap(bitmapOrig);
                NoteUtils.mkdir(NoteUtils.TEMP_PATH);
                // The temp name joins the note id and the file name, so attachments of different
                // notes that share a file name do not overwrite each other.
                tempFile = new File(NoteUtils.TEMP_PATH, mNoteCursorModel.noteId + "_" + file.getName());
                NoteUtils.copy(file, tempFile);
                fileInfo.setOrigFilePath(tempFile.getPath());

                try {
                    fos = new FileOutputStream(path);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
                } catch (Exception e) {
                    Log.e(TAG, "Save file:", e);
                } finally {
                    IOUtils.closeSilently(fos);
                }

                // Re-reads the file so the stored size matches the downscaled image.
                file = new File(path);
                values.put("size", file.length());
            }

            // True only when the note had no thumbnail yet and a background thread was started to
            // make one.
            fileInfo.needThumb = createNoteThumbIfNecessary(mNoteCursorModel.noteId, fileInfo.fileId, path);
        }

        // If hashing fails, the file row gets no md5 column while the search row receives "".
        String md5 = "";
        try {
            inputStream = new FileInputStream(file);
            md5 = Utils.generateMD5(inputStream);
            values.put("md5", md5);
        } catch (Exception ignore) {
        } finally {
            IOUtils.closeSilently(inputStream);
        }

        // The file row is inserted before encryption is tried, so it remains even when the method
        // returns null below.
        contentResolver.insert(NoteProvider.CONTENT_URI_FILES, values);

        String content = mNoteCursorModel.content;
        // Encrypted notes are stored and pushed encrypted and are left out of the attachment
        // search index; if encryption throws, no content is stored or pushed and the attachment
        // is reported as failed.
        if (mNoteCursorModel.encrypt) {
            try {
                content = new AES256Cipher().encrypt(mNoteCursorModel.content, mNoteCursorModel.password);
            } catch (AESException e) {
                Log.e(TAG, "updateFileDB", e);
                return null;
            }
        } else {
            ContentValues searchValues = new ContentValues();
            searchValues.put("parent_id", mNoteCursorModel.noteId);
            searchValues.put("file_id", fileInfo.fileId);
            searchValues.put("filename", fileInfo.filename);
            searchValues.put("md5", md5);
            // Creation time is stored in whole seconds.
            searchValues.put("ctime", System.currentTimeMillis() / 1000);
            searchValues.put("status", 101);
            contentResolver.insert(SearchProvider.CONTENT_URI_ATTACHES, searchValues);
        }

        // Stores the encrypted text for encrypted notes and the plain content otherwise.
        NoteUtils.setContent(mNoteCursorModel.noteId, content);

        syncCreateAttachment(content, mNoteCursorModel.noteId, fileInfo);
        return fileInfo;
    }

    /**
     * Returns false when thumb.png already exists; otherwise it starts a thread and returns true
     * at once, before the thumbnail is written, so true does not mean the thumbnail succeeded.
     */
    private boolean createNoteThumbIfNecessary(final String noteId, final String fileId, final String path) {
        String thumbFolder = NoteUtils.getThumbFolder(noteId);
        final File thumbFile = new File(thumbFolder, "thumb.png");
        if (thumbFile.exists()) return false;

        new Thread(() -> {
            ThumbVo thumbVo = new ThumbVo();
            thumbVo.setName("thumb.png");
            thumbVo.setSize(thumbFile.length());
            thumbVo.setType("raw");
            thumbVo.setThumbSource(fileId);

            BitmapFactory.Options thumbOption = new BitmapFactory.Options();
            // The sample size comes from Utils.getScaleFactor with a 100×100 target and shrinks
            // the decoded thumbnail.
            thumbOption.inSampleSize = Utils.getScaleFactor(thumbOption, 100, 100);
            Bitmap thumbBitmap = BitmapFactory.decodeFile(path, thumbOption);
            // An undecodable image ends the thread without writing a file or touching the note
            // row.
            if (thumbBitmap == null) return;

            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(new File(thumbFolder, "thumb.png"));
                thumbBitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
            } catch (IOException e) {
                Log.e(TAG, "createNoteThumbIfNecessary", e);
            } finally {
                IOUtils.closeSilently(fos);
            }

            final String thumbPath = new File(thumbFolder, "thumb.png").getPath();
            ContentValues thumbContentValues = new ContentValues();
            // The note row receives the descriptor as JSON together with the thumbnail path.
            thumbContentValues.put("thumb", mGson.toJson(thumbVo));
            thumbContentValues.put("thumb_path", thumbPath);
            Uri upUri = Uri.parse(NoteProvider.CONTENT_URI_NOTES + "/" + noteId);
            getContext().getContentResolver().update(upUri, thumbContentValues, null, null);
        }).start();

        return true;
    }

    /**
     * Builds a PUSH request of type ATTACHMENT_CREATE for the note, holding its content and this
     * single file, and starts SyncService with it.
     */
    private void syncCreateAttachment(String content, final String noteId, FileInfo fileInfo) {
        Intent serviceIntent = new Intent(getContext(), SyncService.class);
        Bundle serviceData = new Bundle();
        serviceData.putSerializable("action", SyncService.Action.PUSH);
        serviceData.putSerializable("push", RequestEnum.ATTACHMENT_CREATE);
        serviceData.putSerializable("source", noteId);

        SetNoteOperation.Data.Builder builder = new SetNoteOperation.Data.Builder().setContent(content);

        // Get password
        String password = NetUtils.getNotePassword(getContext(), noteId);
        if (!TextUtils.isEmpty(password)) {
            builder.setEncrypt(true);
            builder.setPassword(password);
        }

        // Attach file
        List<FileInfo> fileInfos = new ArrayList<>();
        // Marks the file entry for the push as a created, raw-format attachment.
        fileInfo.action = "create";
        fileInfo.format = "raw";
        fileInfos.add(fileInfo);

        builder.setFileInfos(fileInfos);
        SetNoteOperation.Data data = builder.create();

        // If ContentUtil returns an id for the serialized data, the intent carries only that id
        // under "fileid"; an empty id means the full JSON travels inline under "data".
        String fileid = ContentUtil.save("syncCreateAttachment", mGson.toJson(data));
        if (TextUtils.isEmpty(fileid)) {
            serviceData.putString("data", mGson.toJson(data));
        } else {
            serviceData.putString("fileid", fileid);
        }

        serviceIntent.putExtras(serviceData);
        ServiceHelper.startService(getContext(), serviceIntent);
    }

    /**
     * Attachment type
     */
    public enum  AttachType {
        IMAGE, BINARY, PAINTING;

        /**
         * Upper-cases with the English locale, so "image" maps to IMAGE; a name outside the three
         * constants makes valueOf throw IllegalArgumentException.
         */
        public static AttachType fromString(@NonNull String string) {
            return AttachType.valueOf(string.toUpperCase(Locale.ENGLISH));
        }

        @Override
        public String toString() {
            // The lower-case form, e.g. "image", is what the "type" column stores, and fromString
            // reads it back.
            return this.name().toLowerCase(Locale.ENGLISH);
        }
    }

    /**
     * A counter of saves in progress; every method synchronizes on the instance, so increments
     * from concurrent loaders are not lost.
     */
    public static class Locker {
        private int value = 0;

        /**
         * Only the outer class can construct it, and the shown code makes a single shared
         * instance.
         */
        private Locker() {}

        public synchronized void addLock() {
            ++value;
        }

        public synchronized void removeLock() {
            // Never goes below zero: a remove without a matching add leaves the count at 0.
            value = value > 0 ? --value : 0;
        }

        public synchronized boolean isLocked() {
            return value > 0;
        }
    }
}
