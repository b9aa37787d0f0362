/*
 * Removes one attachment from a note in four steps. It deletes the attachment's file, clears the
 * note's thumbnail if this image was the thumbnail source, and pushes ATTACHMENT_DELETE to
 * SyncService. Last, it deletes the attachment's rows from the files table and the search
 * attachments table. The push is built from the note's stored password and the attachment's remote
 * id, and both are looked up before the local rows are deleted. The result counts the rows removed
 * from both tables.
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
import com.zalvono.dsnote.models.FileInfo;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.providers.SearchProvider;
import com.zalvono.dsnote.services.SyncService;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.utils.NoteUtils;
import com.zalvono.dsnote.utils.ServiceHelper;
import com.zalvono.dsnote.utils.Utils;
import com.zalvono.dsnote.vos.api.ThumbVo;
import com.zalvono.sylib.util.IOUtils;

import java.util.ArrayList;
import java.util.List;

public class DeleteAttachmentLoader extends AsyncTaskLoader<Integer> {

    private final String mFileId;
    private final String mPath;
    private final CreateAttachmentLoader.AttachType mType;
    private final String mNoteId;
    private final Gson mGson;

    public DeleteAttachmentLoader(@NonNull Context context,
                                  @NonNull String fileId,
                                  @NonNull String path,
                                  @NonNull String type,
                                  @NonNull String noteId) {
        super(context);
        mFileId = fileId;
        mPath = path;
        // The type string is converted once here; only the IMAGE value triggers the thumbnail
        // check.
        mType = CreateAttachmentLoader.AttachType.fromString(type);
        mNoteId = noteId;

        mGson = new Gson();
    }

    @Nullable
    @Override
    public Integer loadInBackground() {

        ContentResolver cr = getContext().getContentResolver();

        // The attachment file at mPath is removed first, whatever the type.
        NoteUtils.delete(mPath);

        if (mType == CreateAttachmentLoader.AttachType.IMAGE) {
            Cursor cursor = null;
            try {
                Uri myTargetUri = Uri.parse(NoteProvider.CONTENT_URI_NOTES + "/" + mNoteId);
                cursor = cr.query(
                        myTargetUri,
                        new String[]{
                                "thumb",
                                "thumb_path",
                        },
                        null,
                        null,
                        null);
                if (cursor != null && cursor.moveToFirst()) {
                    // thumb holds a ThumbVo as JSON. A null or empty value parses to null, and the
                    // thumbnail is then left alone.
                    String thumb = cursor.getString(cursor.getColumnIndex("thumb"));
                    ThumbVo thumbVo = mGson.fromJson(thumb, ThumbVo.class);
                    // The thumbnail is cleared only when it was made from this file; a thumbnail
                    // from another image stays.
                    if (thumbVo != null && thumbVo.getThumbSource().equals(mFileId)) {
                        String path = cursor.getString(cursor.getColumnIndex("thumb_path"));
                        NoteUtils.delete(path);

                        ContentValues cv = new ContentValues();
                        // Empty strings, not nulls, are written to thumb and thumb_path.
                        cv.put("thumb", "");
                        cv.put("thumb_path", "");
                        cr.update(myTargetUri, cv, null, null);
                    }
                }
            } finally {
                IOUtils.closeSilently(cursor);
            }
        }

        Intent intent = new Intent(getContext(), SyncService.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("action", SyncService.Action.PUSH);
        bundle.putSerializable("push", RequestEnum.ATTACHMENT_DELETE);
        bundle.putSerializable("source", mNoteId);
        SetNoteOperation.Data.Builder builder = new SetNoteOperation.Data.Builder();
        // If the note has a stored password, the push is flagged as encrypted and carries that
        // password; otherwise the builder's encrypt and password are left unset.
        String encPassword = NetUtils.getNotePassword(getContext(), mNoteId);
        if (!TextUtils.isEmpty(encPassword)) {
            builder.setEncrypt(true);
            builder.setPassword(encPassword);
        }

        // The remote id is looked up while the file's rows still exist, since they are deleted
        // only at the end. With no remote id, the payload lists no files.
        String remoteFileId = Utils.getRemoteFileId(getContext(), mFileId, mNoteId);
        if (!TextUtils.isEmpty(remoteFileId)) {
            List<FileInfo> fileInfos = new ArrayList<>();
            FileInfo fileInfo = new FileInfo();
            fileInfo.action = "delete";
            fileInfo.remoteFileId = remoteFileId;
            fileInfos.add(fileInfo);

            builder.setFileInfos(fileInfos);
        }
        SetNoteOperation.Data data = builder.create();
        bundle.putString("data", mGson.toJson(data));

        intent.putExtras(bundle);
        ServiceHelper.startService(getContext(), intent);

        // Returns the sum of rows deleted from the two tables, each limited to rows whose
        // parent_id is this note. For example, one file row plus one search row returns 2, and 0
        // means nothing matched.
        return cr.delete(Uri.parse(NoteProvider.CONTENT_URI_FILES + "/" + mFileId),
                "parent_id = ? ",
                new String []{mNoteId})
                + cr.delete(Uri.parse(SearchProvider.CONTENT_URI_ATTACHES + "/" + mFileId),
                "parent_id = ? ",
                new String []{mNoteId});
    }
}
