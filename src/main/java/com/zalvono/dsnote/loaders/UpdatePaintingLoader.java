/*
 * Applies an edited painting to an existing note attachment and returns the resulting FileInfo, or
 * null when an input is missing, the image file is absent or encryption fails. The caller sets the
 * image path, ref and note model through the chained setters before the load starts. The
 * attachment's file id is looked up by ref within the note. The files row then gets the new name,
 * size and MD5, and a note thumbnail may be regenerated on a separate thread. For unencrypted
 * notes the attachment index row is updated. Finally the note content is stored and a SyncService
 * push is started.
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
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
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
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.utils.NoteUtils;
import com.zalvono.dsnote.utils.ServiceHelper;
import com.zalvono.dsnote.utils.Utils;
import com.zalvono.dsnote.vos.api.ThumbVo;
import com.zalvono.sylib.util.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UpdatePaintingLoader extends AsyncTaskLoader<FileInfo> {
    private static final String TAG = "UpdatePaintingLoader";

    private final Gson mGson = new Gson();

    private String mImagePath;
    private String mRef;
    private NoteCursorModel mNoteCursorModel;

    public UpdatePaintingLoader(@NonNull Context context) {
        super(context);
    }

    public UpdatePaintingLoader setImagePath(String imagePath) {
        mImagePath = imagePath;
        return this;
    }

    public UpdatePaintingLoader setRef(String ref) {
        mRef = ref;
        return this;
    }

    public UpdatePaintingLoader setNoteInfo(NoteCursorModel noteCursorModel) {
        mNoteCursorModel = noteCursorModel;
        return this;
    }

    @Override
    public FileInfo loadInBackground() {
        // Any missing piece ends the load with null before the database is touched.
        if (mNoteCursorModel == null || TextUtils.isEmpty(mNoteCursorModel.noteId) || TextUtils.isEmpty(mRef) || TextUtils.isEmpty(mImagePath)) {
            return null;
        }

        // This id names the files row to update, becomes the FileInfo's fileId and serves as the
        // thumbnail source.
        String oldFileObjectId = Utils.getFileIdByRef(getContext(), mRef, mNoteCursorModel.noteId);
        File imageFile = new File(mImagePath);
        String filename = imageFile.getName();
        // A path that no longer exists on disk yields null without any update or sync.
        if (imageFile.exists()) {
            return updateFileDB(filename, imageFile, oldFileObjectId);
        } else {
            return null;
        }
    }

    private FileInfo updateFileDB(@NonNull String name, @NonNull File originFile, String fileObjectId) {
        ContentResolver resolver = getContext().getContentResolver();
        // If hashing throws, md5 stays empty and is never put into values, so the files update
        // leaves the stored md5 as it was.
        String md5 = "";

        ContentValues values = new ContentValues();
        values.put("filename", name);
        values.put("size", originFile.length());

        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(originFile);
            md5 = Utils.generateMD5(fileInputStream);
            values.put("md5", md5);
        } catch (Exception e) {
        } finally {
            IOUtils.closeSilently(fileInputStream);
        }

        String imagePath = originFile.getPath();

        FileInfo fileInfo = new FileInfo();
        fileInfo.attachType = CreateAttachmentLoader.AttachType.PAINTING;
        fileInfo.setFilePath(imagePath);
        fileInfo.ref = mRef;
        fileInfo.filename = name;
        fileInfo.fileId = fileObjectId;
        // Runs before the files update. True only means a thumbnail job was started, not that it
        // finished, and that flag becomes needThumb.
        boolean noteThumbCreated = createNoteThumbIfNecessary(mNoteCursorModel.noteId, fileObjectId, imagePath);
        fileInfo.needThumb = noteThumbCreated;
        // The row is addressed by appending the file id to the files URI, so no selection is
        // passed.
        resolver.update(Uri.parse(NoteProvider.CONTENT_URI_FILES + "/" + fileInfo.fileId), values, null, null);

        // Starts as the note's plain text. It is replaced by ciphertext for encrypted notes, and
        // that ciphertext is what gets stored and pushed.
        String content = mNoteCursorModel.content;
        // The note is stored and pushed encrypted when the note is encrypted. If encryption fails,
        // nothing is saved or synced and null is returned.
        if (mNoteCursorModel.encrypt) {
            try {
                AES256Cipher cipher = new AES256Cipher();
                content = cipher.encrypt(mNoteCursorModel.content, mNoteCursorModel.password);
            } catch (AESException e) {
                Log.e(TAG, "updateFileDB", e);
                return null;
            }
        } else {
            // Only unencrypted notes get this update: the attachment row for this file id under
            // this note receives the new md5 and status 101.
            ContentValues attachmentsValues = new ContentValues();
            attachmentsValues.put("md5", md5);
            attachmentsValues.put("status", 101);
            String where = "parent_id = ?";
            String[] selectionArgs = new String[]{ mNoteCursorModel.noteId };
            resolver.update(Uri.parse(SearchProvider.CONTENT_URI_ATTACHES + "/" + fileInfo.fileId), attachmentsValues, where, selectionArgs);
        }

        NoteUtils.setContent(mNoteCursorModel.noteId, content);

        // The push is queued only after the local content is written, so the service sees the
        // saved state.
        syncUpdateAttachment(content, mNoteCursorModel.noteId, fileInfo);

        return fileInfo;
    }

    /**
     * Returns true and starts a thread when the note has no thumbnail, or when its thumbnail is
     * the generated thumb.png in the note's thumb folder. A thumbnail stored at any other path is
     * left alone, and the method returns false.
     */
    private boolean createNoteThumbIfNecessary(String noteId, String fileObjectId, String imagePath) {
        boolean needCreateThumb = false;

        ContentResolver resolver = getContext().getContentResolver();

        String noteThumbFolder = NoteUtils.getThumbFolder(noteId);

        Cursor cursor = null;
        try {
            cursor = resolver.query(Uri.parse(NoteProvider.CONTENT_URI_NOTES + "/" + noteId), new String[]{"thumb_path"}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String currentThumbPath = cursor.getString(cursor.getColumnIndex("thumb_path"));
                // The path is compared without case against folder/thumb.png. This is how a
                // thumbnail this code made earlier is told apart from one chosen elsewhere, and
                // only the former is regenerated.
                if (TextUtils.isEmpty(currentThumbPath) || currentThumbPath.equalsIgnoreCase(noteThumbFolder + File.separator + "thumb.png")) {
                    needCreateThumb = true;
                }
            }
        } finally {
            IOUtils.closeSilently(cursor);
        }

        if (!needCreateThumb) {
            return false;
        }

        // The thread is not joined, so the loader can deliver its result before thumb.png is
        // written or the note row changes.
        new Thread(() -> {
            ThumbVo thumbVo = new ThumbVo();
            thumbVo.setName("thumb.png");
            thumbVo.setType("raw");
            thumbVo.setThumbSource(fileObjectId);

            BitmapFactory.Options opts = new BitmapFactory.Options();
            // The sample size comes from Utils.getScaleFactor for a 100 by 100 target, so the
            // decoded bitmap is downscaled.
            opts.inSampleSize = Utils.getScaleFactor(opts, 100, 100);
            Bitmap srcBmp = BitmapFactory.decodeFile(imagePath, opts);
            // If the image cannot be decoded, the thread ends and the note row stays untouched.
            if (srcBmp == null) {
                return;
            }

            FileOutputStream outputStream = null;
            try {
                File thumbFile = new File(noteThumbFolder, "thumb.png");
                outputStream = new FileOutputStream(thumbFile);
                srcBmp.compress(Bitmap.CompressFormat.PNG, 90, outputStream);

            } catch (IOException e) {
                Log.e(TAG, "createNoteThumbIfNecessary", e);

            } finally {
                IOUtils.closeSilently(outputStream);
            }

            // The size is read after the stream is closed. If the write failed, File.length
            // reports 0 for a missing file.
            File thumbFile = new File(noteThumbFolder, "thumb.png");
            thumbVo.setSize(thumbFile.length());
            String imagePath1 = thumbFile.getPath();

            ContentValues values = new ContentValues();
            values.put("thumb", mGson.toJson(thumbVo));
            values.put("thumb_path", imagePath1);
            // The note is matched by object_id in a selection rather than by an id in the URI
            // path.
            getContext().getContentResolver().update(NoteProvider.CONTENT_URI_NOTES, values, "object_id = ? ", new String[]{ noteId });
        }).start();

        return true;
    }

    /**
     * Queues an ATTACHMENT_MODIFY push with the note content. When a password is stored locally
     * for the note, the push is marked encrypted and carries that password.
     */
    private void syncUpdateAttachment(String content, String noteId, FileInfo fileInfo) {
        Intent intent = new Intent(getContext(), SyncService.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("action", SyncService.Action.PUSH);
        bundle.putSerializable("push", RequestEnum.ATTACHMENT_MODIFY);
        bundle.putSerializable("source", noteId);
        SetNoteOperation.Data.Builder builder = new SetNoteOperation.Data.Builder();
        builder.setContent(content);
        String localPassword = NetUtils.getNotePassword(getContext(), noteId);
        if (!TextUtils.isEmpty(localPassword)) {
            builder.setEncrypt(true);
            builder.setPassword(localPassword);
        }
        List<FileInfo> fileInfoList = new ArrayList<>();
        // The file entry is sent only when the file already has a remote id. Otherwise the push
        // carries the content alone.
        String remoteFileId = Utils.getRemoteFileId(getContext(), fileInfo.fileId, noteId);
        if (!TextUtils.isEmpty(remoteFileId)) {
            // These writes change the same FileInfo that loadInBackground returns, so the caller
            // also sees action, format and remoteFileId.
            fileInfo.action = "modify";
            fileInfo.format = "raw";
            fileInfo.remoteFileId = remoteFileId;
            fileInfoList.add(fileInfo);
        }
        if (fileInfoList.size() > 0) {
            builder.setFileInfos(fileInfoList);
        }
        SetNoteOperation.Data data = builder.create();
        bundle.putString("data", mGson.toJson(data));
        intent.putExtras(bundle);

        ServiceHelper.startService(getContext(), intent);
    }
}
