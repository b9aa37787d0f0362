/*
 * Saves an edited note in the background and queues the matching sync pushes. The builder-style
 * setters fill the fields, and loadInBackground then runs every step on them. If a password is
 * set, the content is first encrypted. The content is stored, the notes row is updated, a
 * NOTE_SAVE push is sent to SyncService, the attachment rows are added or removed, and a full-text
 * index job is queued. mContent is replaced by the ciphertext, so every later step, including each
 * per-image ATTACHMENT_CREATE push, sees the encrypted text.
 */
package com.zalvono.dsnote.loaders;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.AsyncTaskLoader;

import com.google.gson.Gson;
import com.zalvono.dsnote.callables.operations.RequestEnum;
import com.zalvono.dsnote.callables.operations.SetNoteOperation;
import com.zalvono.dsnote.exceptions.AESException;
import com.zalvono.dsnote.models.FileInfo;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.services.SyncService;
import com.zalvono.dsnote.utils.AES256Cipher;
import com.zalvono.dsnote.utils.CollectionUtils;
import com.zalvono.dsnote.utils.ContentUtil;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.utils.NoteUtils;
import com.zalvono.dsnote.utils.ServiceHelper;
import com.zalvono.dsnote.utils.Utils;
import com.zalvono.dsnote.vos.api.ThumbVo;
import com.zalvono.dsnote.vos.html.ImageVo;
import com.zalvono.dsnote.workers.FullTextSearchWorker;
import com.zalvono.sylib.util.IOUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SetNoteLoader extends AsyncTaskLoader<Result<Integer>> {

    /**
     * One Gson instance reads the stored thumb JSON and serializes both sync payloads.
     */
    private final Gson mGson;
    private String      mNoteId;
    /**
     * Null or empty leaves the stored title and brief unchanged, because both updateNoteDB and
     * syncNoteSave skip empty values.
     */
    private String      mTitle   = null;
    private String      mContent;
    private String      mBrief   = null;
    /**
     * Latitude and longitude are written and synced only as a pair; if either is null, neither is
     * sent.
     */
    private Double      mLatitude;
    private Double      mLongitude;
    /**
     * A non-empty password turns on encryption of the content and sets the row's encrypt flag;
     * empty means plain text with encrypt false.
     */
    private String      mPassword;
    /**
     * Images to copy into the note's attachment folder, keyed by their source path and ref.
     */
    private ArrayList<ImageVo>  mCreateImageVos;
    /**
     * Refs of attachments removed from the note; they drive the thumbnail reset, the remote delete
     * entries and the local file-row deletion.
     */
    private ArrayList<String>   mDeleteRefs;

    public SetNoteLoader(@NonNull Context context) {
        super(context);
        mGson = new Gson();
    }

    public SetNoteLoader setNoteId(String noteId) {
        mNoteId = noteId;
        return this;
    }

    public SetNoteLoader setTitle(@Nullable String title) {
        mTitle = title;
        return this;
    }

    public SetNoteLoader setContent(String content) {
        mContent = content;
        return this;
    }

    public SetNoteLoader setBrief(@Nullable String brief) {
        mBrief = brief;
        return this;
    }

    public SetNoteLoader setLatitude(Double latitude) {
        mLatitude = latitude;
        return this;
    }

    public SetNoteLoader setLongitude(Double longitude) {
        mLongitude = longitude;
        return this;
    }

    public SetNoteLoader setPassword(String password) {
        mPassword = password;
        return this;
    }

    public SetNoteLoader setCreateImageVos(ArrayList<ImageVo> createImageVos) {
        mCreateImageVos = createImageVos;
        return this;
    }

    public SetNoteLoader setDeleteRefs(ArrayList<String> deleteRefs) {
        mDeleteRefs = deleteRefs;
        return this;
    }

    @Override
    public Result<Integer> loadInBackground() {
        // Encryption happens before anything is written, so an AESException returns a failed
        // Result with no stored content, no DB change and no sync.
        if (!TextUtils.isEmpty(mPassword)) {
            try {
                AES256Cipher aes256Cipher = new AES256Cipher();
                mContent = aes256Cipher.encrypt(mContent, mPassword);
            } catch (AESException e) {
                return new Result<>(e);
            }
        }

        // The content is stored before the row and the pushes, so all of them refer to content
        // that is already saved.
        NoteUtils.setContent(mNoteId, mContent);
        updateNoteDB();
        // Runs before updateFileDB, which deletes the file rows for mDeleteRefs, so the
        // ref-to-file-id lookups here and in updateNoteDB happen while those rows still exist.
        syncNoteSave();
        updateFileDB();
        FullTextSearchWorker.enqueueIndexNote(getContext(), mNoteId);
        // 0 signals success; errors are only reported for the encryption step.
        return new Result<>(0);
    }

    private void updateNoteDB() {
        ContentValues contentValues = new ContentValues();
        if (!TextUtils.isEmpty(mTitle)) {
            contentValues.put("title", mTitle);
        }
        if (!TextUtils.isEmpty(mBrief)) {
            contentValues.put("desc", mBrief);
        }
        // mtime is kept in whole seconds; for example, 5,999 ms becomes 5.
        contentValues.put("mtime", System.currentTimeMillis() / 1000);
        if (mLatitude != null && mLongitude != null) {
            contentValues.put("latitude", mLatitude);
            contentValues.put("longitude", mLongitude);
        }
        // Stored as a boolean derived from whether a password was given, so saving without a
        // password marks the note unencrypted.
        contentValues.put("encrypt", !TextUtils.isEmpty(mPassword));

        // Saving always marks the note as non-empty.
        contentValues.put("empty", 0);

        ContentResolver contentResolver = getContext().getContentResolver();
        Uri uri = Uri.parse(NoteProvider.CONTENT_URI_NOTES + "/" + mNoteId);

        // The thumbnail is checked only when attachments are being removed, because only then can
        // its source file go away.
        if (mDeleteRefs != null && mDeleteRefs.size() > 0) {
            Cursor cursor = null;
            try {
                cursor = contentResolver.query(uri, new String[]{
                        "thumb", "thumb_path"
                }, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    String thumb = cursor.getString(cursor.getColumnIndex("thumb"));
                    // The thumb column holds JSON whose thumb source is compared with the file id
                    // of each removed ref.
                    ThumbVo objects = mGson.fromJson(thumb, ThumbVo.class);
                    if (objects != null) {
                        for (String ref : mDeleteRefs) {
                            String fileId = Utils.getFileIdByRef(getContext(), ref, mNoteId);
                            // When the thumbnail came from a deleted attachment, its cached file
                            // is deleted and both thumb columns are blanked in the same update
                            // below. The first match ends the loop.
                            if (objects.getThumbSource().equals(fileId)) {
                                String thumbPath = cursor.getString(cursor.getColumnIndex("thumb_path"));
                                NoteUtils.delete(thumbPath);
                                contentValues.put("thumb", "");
                                contentValues.put("thumb_path", "");
                                break;
                            }
                        }
                    }

                }
            } finally {
                IOUtils.closeSilently(cursor);
            }
        }

        // A single update writes the note fields, the timestamps and any thumbnail reset together.
        contentResolver.update(uri, contentValues, null, null);
    }

    private void updateFileDB() {
        ContentResolver contentResolver = getContext().getContentResolver();
        File attachmentsFolder;
        File newImage;
        File originImage;
        // Each image whose source file still exists is copied, registered in the files table and
        // pushed on its own. Missing sources are skipped without error.
        if (mCreateImageVos != null && mCreateImageVos.size() > 0) {
            for (ImageVo imageVo : mCreateImageVos) {
                String filepath = imageVo.getSrc();
                originImage = new File(filepath);

                if (originImage.exists()) {
                    attachmentsFolder = new File(NoteUtils.getAttachmentFolder(mNoteId));
                    // The copy keeps the source file name inside the note's attachment folder.
                    newImage = new File(attachmentsFolder, originImage.getName());
                    NoteUtils.copy(originImage, newImage);

                    FileInfo fileInfo = new FileInfo();
                    // The id comes from the clock in milliseconds, distinct even for two images
                    // copied within the same millisecond.
                    fileInfo.fileId = "file_" + CopyNoteLoader.nextIdTime();
                    fileInfo.setFilePath(newImage.getPath());
                    fileInfo.ref = imageVo.getRef();
                    fileInfo.filename = newImage.getName();
                    fileInfo.attachType = CreateAttachmentLoader.AttachType.IMAGE;

                    ContentValues valueFiles = new ContentValues();
                    valueFiles.put("file_id", fileInfo.fileId);
                    // filename records the source file's name, and size is measured on the copy.
                    valueFiles.put("filename", originImage.getName());
                    valueFiles.put("size", newImage.length());
                    valueFiles.put("path", newImage.getPath());
                    valueFiles.put("type", fileInfo.attachType.toString());
                    valueFiles.put("ref", imageVo.getRef());
                    valueFiles.put("parent_id", mNoteId);
                    contentResolver.insert(NoteProvider.CONTENT_URI_FILES, valueFiles);

                    // mContent is already encrypted here when a password was set.
                    syncCreateAttachment(mContent, mNoteId, fileInfo);
                }
            }
        }

        if (mDeleteRefs != null && mDeleteRefs.size() > 0) {
            // Batches keep the selection arguments below the database limit
            for (List<String> refs : CollectionUtils.partition(mDeleteRefs, 998)) {
                // The clause is built with one placeholder per ref; for refs [a, b] it becomes
                // "parent_id = ? and (ref = ? or ref = ?)" with arguments [noteId, a, b].
                StringBuilder where = new StringBuilder("parent_id = ? and (");

                for (int i = 0; i < refs.size(); ++i) {
                    if (i > 0) {
                        where.append(" or ");
                    }
                    where.append("ref = ?");
                }

                where.append(")");

                List<String> whereArgs = new ArrayList<>();
                // The note id goes first to match the leading placeholder, so a batch of 998 refs
                // uses 999 arguments.
                whereArgs.add(mNoteId);
                whereArgs.addAll(refs);

                contentResolver.delete(NoteProvider.CONTENT_URI_FILES, where.toString(), whereArgs.toArray(new String[whereArgs.size()]));
            }
        }
    }

    private void syncNoteSave() {
        Context context = getContext();
        Intent intent = new Intent(context, SyncService.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("action", SyncService.Action.PUSH);
        // The note id is sent as the source so the push can be matched to its note.
        bundle.putSerializable("push", RequestEnum.NOTE_SAVE);
        bundle.putSerializable("source", mNoteId);

        SetNoteOperation.Data.Builder builder = new SetNoteOperation.Data.Builder();

        if (!TextUtils.isEmpty(mTitle)) {
            builder.setTitle(mTitle);
        }

        if (!TextUtils.isEmpty(mBrief)) {
            builder.setBrief(mBrief);
        }

        // The creation time is read from local storage and always sent, along with the current
        // content.
        long ctime = NoteUtils.getNoteCreateTime(getContext(), mNoteId);
        builder.setCtime(ctime);

        builder.setContent(mContent);

        if (mLatitude != null && mLongitude != null) {
            builder.setLatitude(mLatitude);
            builder.setLongitude(mLongitude);
        }

        if (!TextUtils.isEmpty(mPassword)) {
            builder.setEncrypt(true);
            builder.setPassword(mPassword);
        }

        // Only removed attachments that have a remote file id get a delete entry, because files
        // never uploaded have nothing to delete on the server.
        if (mDeleteRefs != null) {
            List<FileInfo> fileInfoList = new ArrayList<>();

            for (String ref : mDeleteRefs) {
                String fileId = Utils.getFileIdByRef(getContext(), ref, mNoteId);
                String remoteFileId = Utils.getRemoteFileId(getContext(), fileId, mNoteId);

                if (!TextUtils.isEmpty(remoteFileId)) {
                    FileInfo fileInfo = new FileInfo();
                    fileInfo.action = "delete";
                    fileInfo.fileId = fileId;
                    fileInfo.remoteFileId = remoteFileId;
                    fileInfoList.add(fileInfo);
                }
            }

            if (fileInfoList.size() > 0) {
                builder.setFileInfos(fileInfoList);
            }

        }

        SetNoteOperation.Data data = builder.create();
        // This runs before either serialization, so the saved payload and the inline payload both
        // carry the data as this call leaves it.
        data.encryptPassword();

    // Pass the payload by file id when it could be saved, otherwise inline
        String fileId = ContentUtil.save("syncNoteSave", mGson.toJson(data));

        if (TextUtils.isEmpty(fileId)) {
            bundle.putString("data", mGson.toJson(data));
        } else {
            bundle.putString("fileid", fileId);
        }
        intent.putExtras(bundle);
        ServiceHelper.startService(context, intent);
    }

    /**
     * Queues an ATTACHMENT_CREATE push for one copied image and marks the given FileInfo with
     * action create and format raw. The password is read back through NetUtils instead of taken
     * from mPassword, and the payload is always sent inline.
     */
    private void syncCreateAttachment(String content, String noteId, FileInfo fileInfo) {
        Context context = getContext();
        Intent intent = new Intent(context, SyncService.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("action", SyncService.Action.PUSH);
        bundle.putSerializable("push", RequestEnum.ATTACHMENT_CREATE);
        bundle.putSerializable("source", noteId);

        SetNoteOperation.Data.Builder builder = new SetNoteOperation.Data.Builder();

        builder.setContent(content);

        String password = NetUtils.getNotePassword(getContext(), noteId);
        if (!TextUtils.isEmpty(password)) {
            builder.setEncrypt(true);
            builder.setPassword(password);
        }

        List<FileInfo> fileInfoList = new ArrayList<>();
        fileInfo.action = "create";
        fileInfo.format = "raw";
        fileInfoList.add(fileInfo);
        builder.setFileInfos(fileInfoList);

        SetNoteOperation.Data data = builder.create();

        bundle.putString("data", mGson.toJson(data));
        intent.putExtras(bundle);
        ServiceHelper.startService(context, intent);
    }
}
