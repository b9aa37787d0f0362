/*
 * Rolls a note back to an earlier version on the server and then refreshes the local copy from the
 * server's reply. doNetworkAction resolves the remote id, asks the server to restore the given
 * version, fetches the note again, and hands the result to parseNote. parseNote writes the
 * metadata to the notes provider, stores the content, replaces the note's attachment rows and
 * queues full-text indexing. The fetch has to follow the restore so that the local copy matches
 * the restored version. setNoteId and setVersion supply the inputs before the task runs.
 */
package com.zalvono.dsnote.tasks;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.zalvono.dsnote.net.ApiNSNote;
import com.zalvono.dsnote.net.ApiNSNoteVersion;
import com.zalvono.dsnote.net.ApiRequest;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.utils.NoteUtils;
import com.zalvono.dsnote.utils.Utils;
import com.zalvono.dsnote.vos.api.AttachmentVo;
import com.zalvono.dsnote.vos.api.BasicVo;
import com.zalvono.dsnote.vos.api.NoteVo;
import com.zalvono.dsnote.vos.api.OwnerVo;
import com.zalvono.dsnote.workers.FullTextSearchWorker;
import com.zalvono.lib.net.NetworkTask;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class RestoreNoteTask extends NetworkTask<Void, Void, Void> {

    private static final String SZ_OBJECT_ID = "object_id";
    private static final String SZ_VERSION = "ver";

    private final Context mContext;
    private final Gson mGson;

    private String mNoteId;
    private String mVersion;

    /**
     * Keeps the application context when one exists, so the task does not hold on to a
     * shorter-lived context such as an Activity.
     */
    public RestoreNoteTask(Context context) {
        if (context.getApplicationContext() != null) {
            mContext = context.getApplicationContext();
        } else {
            mContext = context;
        }
        mGson = new Gson();
    }

    public RestoreNoteTask setNoteId(String noteId) {
        this.mNoteId = noteId;
        return this;
    }

    public RestoreNoteTask setVersion(String version) {
        this.mVersion = version;
        return this;
    }

    @Override
    protected Void doNetworkAction() throws IOException {
        String remoteObjectId = Utils.getRemoteNoteId(mContext, mNoteId);
        // The restore reply is checked only for errors, so a second request is needed to get the
        // note data that is written locally.
        restoreNote(remoteObjectId, mVersion);
        NoteVo vo = fetchNote(remoteObjectId);
        parseNote(vo);

        return null;
    }

    private void restoreNote(String objectId, String version) throws IOException {
        ApiNSNoteVersion apiNoteVersion = new ApiNSNoteVersion(mContext);
        apiNoteVersion.setApiName("SYNO.NoteStation.Note.Version")
                .setApiMethod(ApiNSNoteVersion.Method.RESTORE)
                .setApiVersion(1);
        apiNoteVersion.putParam(SZ_OBJECT_ID, mGson.toJson(objectId));
        apiNoteVersion.putParam(SZ_VERSION, mGson.toJson(version));
        // The reply is parsed as a NoteVo, but only its error field is looked at.
        NoteVo vo = apiNoteVersion.call(NoteVo.class);
        if (vo == null)
            throw new IOException("empty value object");

        BasicVo.ErrorCodeVo error = vo.getError();
        if (error != null)
            throw ApiRequest.ErrorCode.fromErrorCode(error.getCode());
    }

    private NoteVo fetchNote(String objectId) throws IOException {
        ApiNSNote apiNote = new ApiNSNote(mContext);
        apiNote.setApiName("SYNO.NoteStation.Note")
                .setApiMethod(ApiNSNote.Method.GET)
                .setApiVersion(1);
        apiNote.putParam(SZ_OBJECT_ID, mGson.toJson(objectId));
        NoteVo vo = apiNote.call(NoteVo.class);

        if (vo == null)
            throw new IOException("empty value object");

        BasicVo.ErrorCodeVo error = vo.getError();
        if (error != null) {
            throw ApiRequest.ErrorCode.fromErrorCode(error.getCode());
        }

        return vo;
    }

    private void parseNote(NoteVo vo) throws IOException {
        if (vo == null)
            throw new IOException("Empty noteVo");

        NoteVo.NoteDataVo dataVo = vo.getData();
        if (dataVo == null)
            throw new IOException("Empty dataVo");

        // The keys are notes-provider column names, and tags, thumb and acl are stored as JSON
        // text produced by Gson.
        ContentValues cv = new ContentValues();
        cv.put("remote_object_id", dataVo.getObjectId());
        cv.put("source_url", dataVo.getSourceURL());
        cv.put("tags", mGson.toJson(dataVo.getTags()));
        cv.put("latitude", dataVo.getLatitude());
        cv.put("longitude", dataVo.getLongitude());
        cv.put("title", dataVo.getTitle());
        cv.put("thumb", mGson.toJson(dataVo.getThumb()));
        cv.put("desc", dataVo.getBrief());

        // owner
        OwnerVo ownerVo = dataVo.getOwner();
        // The owner's uid and display name are recorded through NetUtils before the uid is stored
        // in the note row.
        NetUtils.setOwner(mContext, ownerVo.getUID(), ownerVo.getDisplayName());

        cv.put("owner", ownerVo.getUID());
        cv.put("acl", mGson.toJson(dataVo.getAcl()));
        cv.put("version", dataVo.getVer());
        cv.put("mtime", dataVo.getMtime());
        cv.put("ctime", dataVo.getCtime());
        cv.put("recycle", dataVo.isRecycle());
        cv.put("encrypt", dataVo.isEncrypt());

        cv.put("latitude", dataVo.getLatitude());
        cv.put("longitude", dataVo.getLongitude());
        cv.put("location", dataVo.getLocation());

        // Matches the row by remote object id, not by local id, so if no row has that id, nothing
        // is written.
        mContext.getContentResolver().update(NoteProvider.CONTENT_URI_NOTES, cv,
                "remote_object_id = ? ",
                new String[]{
                        dataVo.getObjectId()
                });

        String content = dataVo.getContent();
        // The content is stored by local note id through NoteUtils, separately from the provider
        // row.
        NoteUtils.setContent(mNoteId, content);

        parseAttachment(mNoteId, dataVo.getAttachment());
        // Indexing is queued only after the content and attachments have been written.
        FullTextSearchWorker.enqueueIndexNote(mContext, mNoteId);
    }

    /**
     * Replaces every file row of the local note: it deletes the stored files by path, deletes
     * their rows, then inserts one row for each map entry.
     */
    private void parseAttachment(String localNoteId, HashMap<String, AttachmentVo> attachmentVos) {

        // The paths are read before the rows are deleted, because afterward nothing in the
        // provider points to those files.
        Cursor cursor = mContext.getContentResolver().query(NoteProvider.CONTENT_URI_FILES,
                new String[]{"path"},
                "parent_id = ?",
                new String[]{localNoteId},
                null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                NoteUtils.delete(cursor.getString(cursor.getColumnIndex("path")));
            }
            cursor.close();
        }

        ContentResolver contentResolver = mContext.getContentResolver();
        contentResolver.delete(NoteProvider.CONTENT_URI_FILES,
                "parent_id = ?",
                new String[]{localNoteId});

        // By this point the old rows are gone, so a null map leaves the note with no attachments.
        if (attachmentVos == null) return;
        for (Map.Entry<String, AttachmentVo> entries : attachmentVos.entrySet()) {
            String refId = entries.getKey();
            AttachmentVo vo = entries.getValue();

            ContentValues cv = new ContentValues();
            // The map key is written as both remote_file_id and file_id.
            cv.put("remote_file_id", refId);
            cv.put("md5", vo.getMD5());
            cv.put("filename", vo.getName());
            cv.put("size", vo.getSize());
            cv.put("width", vo.getWidth());
            cv.put("height", vo.getHeight());
            cv.put("type", vo.getType());
            cv.put("convert", vo.isConvert());
            cv.put("rotate", vo.isRotate());
            cv.put("source", vo.getSource());
            // The creation time is the local clock in whole seconds, so 12345 ms gives 12.
            cv.put("ctime", System.currentTimeMillis() / 1000);

            String ref = vo.getRef();
            // ref is written only when it is non-empty; otherwise the column gets no value from
            // this insert.
            if (!TextUtils.isEmpty(ref))
                cv.put("ref", ref);

            cv.put("parent_id", localNoteId);
            cv.put("file_id", refId);

            contentResolver.insert(NoteProvider.CONTENT_URI_FILES, cv);
        }
    }
}
