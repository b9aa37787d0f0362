/*
 * Removes one attachment from a note on the server and records the note's new version and times
 * locally. perform() looks up the note's remote id and version by local id. If no row is found, it
 * returns an empty NoteSetVo with no network call. Otherwise setNote sends a note SET whose
 * attachment list holds a single delete entry for mData's remote file id. parseNote then writes
 * the reply's version, mtime and ctime back to the note row. Request failures are caught in
 * perform and returned inside the Result.
 */
package com.zalvono.dsnote.tasks.pushactions;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zalvono.dsnote.callables.operations.Attachment;
import com.zalvono.dsnote.loaders.Result;
import com.zalvono.dsnote.net.ApiNSNote;
import com.zalvono.dsnote.net.ApiRequest;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.vos.api.NoteSetVo;

import java.io.IOException;

public class DeleteAttachmentAction {
    private static final String TAG = DeleteAttachmentAction.class.getSimpleName();
    private static final String SZ_DEVICE = "device";
    private static final String SZ_COMMIT_MSG = "commit_msg";
    private static final String SZ_ATTACHMENT = "attachment";

    private static final String SZ_OBJECT_ID = "object_id";
    private static final String SZ_VERSION = "ver";


    private Context mContext;
    private String mNoteId;
    /**
     * Parsed from the action's JSON payload. Only the remote file id is sent to the server.
     */
    private Data mData;

    public DeleteAttachmentAction(Context context, String noteId, String data) {
        mContext = context;
        mNoteId = noteId;

        Gson gson = new Gson();
        mData = gson.fromJson(data, Data.class);
    }

    public Result<NoteSetVo> perform() {

        // get noteObjId and version
        Cursor cursor = mContext.getContentResolver().query(NoteProvider.CONTENT_URI_NOTES,
                new String[] { "remote_object_id", "version" },
                "object_id = ?", new String[] { mNoteId }, null);

        Result<NoteSetVo> result;
        // The cursor is closed in the finally block after setNote returns or throws, so it stays
        // open for the whole request.
        if (cursor != null && cursor.moveToFirst()) {
            String noteObjId = cursor.getString(cursor
                    .getColumnIndex("remote_object_id"));
            String version = cursor.getString(cursor.getColumnIndex("version"));
            try {
                NoteSetVo setVo = setNote(noteObjId, version);
                parseNote(mNoteId, setVo);
                result = new Result<>(setVo);
            } catch (IOException ioe) {
                Log.e(TAG, "DeleteAttachmentAction:", ioe);
                result = new Result<>(ioe);
            } finally {
                cursor.close();
            }
        } else {
            if (cursor != null) {
                cursor.close();
            }
            // No local row means there is no note to update, so an empty NoteSetVo stands in for a
            // reply.
            result = new Result<>(new NoteSetVo());
        }
        return result;
    }

    /**
     * The version read from the local row is sent as the base version, with a commit message
     * holding the device model.
     */
    private NoteSetVo setNote(String noteObjId, String version) throws IOException {
        ApiNSNote<NoteSetVo> request = new ApiNSNote<>(mContext, NoteSetVo.class);
        request.setApiName("SYNO.NoteStation.Note")
                .setApiMethod(com.zalvono.dsnote.net.ApiNSNote.Method.SET)
                .setApiVersion(1);

        final Gson gson = new Gson();
        request.putParam(SZ_OBJECT_ID, gson.toJson(noteObjId));
        request.putParam(SZ_VERSION, gson.toJson(version));
        // For a delete, the second Attachment argument is the remote file id, where the create
        // action passes the kind "file". The remaining fields are null.
        request.putParam(SZ_ATTACHMENT,
                gson.toJson(new Attachment[] {
                        new Attachment("delete", mData.getRemoteFileId(),
                                null, null, null) }));

        JsonObject obj = new JsonObject();
        obj.addProperty(SZ_DEVICE, Build.MODEL);
        request.putParam(SZ_COMMIT_MSG, gson.toJson(obj));

        final NoteSetVo setVo = request.call();
        // A null reply or a failed reply without an error block yields a plain IOException, so only
        // a failed reply with an error block yields an API error code.
        if (setVo == null || !setVo.isSuccess()) {
            if (setVo == null || setVo.getError() == null) {
                Log.e(TAG, "DeleteAttachmentAction: no error code in reply");
                throw new IOException("DeleteAttachmentAction: no error code in reply");
            }
            final int errorCode = setVo.getError().getCode();
            Log.e(TAG, "DeleteAttachmentAction: " + errorCode);
            throw ApiRequest.ErrorCode.fromErrorCode(errorCode);
        }
        return setVo;
    }

    /**
     * Skips the update when the reply or its data block is null, leaving the local version
     * unchanged.
     */
    private void parseNote(String noteId, NoteSetVo noteVo) {
        if (noteVo != null) {
            final NoteSetVo.NoteSetDataVo dataVo = noteVo.getData();
            if (dataVo != null) {
                ContentValues cv = new ContentValues();
                cv.put("version", dataVo.getVer());
                cv.put("mtime", dataVo.getMtime());
                cv.put("ctime", dataVo.getCtime());
                mContext.getContentResolver().update(NoteProvider.CONTENT_URI_NOTES, cv,
                        "object_id = ? ",
                        new String[] { noteId });
            }
        }
    }

    public static class Data {
        private String remoteFileId;
        private String format;

        public String getRemoteFileId() {
            return remoteFileId;
        }

        public String getFormat() {
            return format;
        }

        /**
         * format is kept with the id but is not part of the delete request built in setNote.
         */
        public Data(String remoteFileId, String format) {
            this.remoteFileId = remoteFileId;
            this.format = format;
        }
    }
}
