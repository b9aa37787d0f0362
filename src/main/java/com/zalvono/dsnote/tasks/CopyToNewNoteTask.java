/*
 * Copies a note on the server into a new note and mirrors the copy in the local content provider.
 * doNetworkAction reads the source note's notebook id and title from the notes table and maps both
 * to server ids. It then asks the server to copy the given version under a title suffixed with a
 * date built from mtime. parseCopy inserts a local row for the new note, fetchNote loads its full
 * data, and parseNote fills that row, stores content and attachments, and queues search indexing.
 * doNetworkAction reads the values given to setNoteId, setVersion and setMtime, so they must be
 * set before the task runs.
 */
package com.zalvono.dsnote.tasks;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zalvono.dsnote.net.ApiNSNote;
import com.zalvono.dsnote.net.ApiRequest;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.utils.DateUtils;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.utils.NoteUtils;
import com.zalvono.dsnote.utils.Utils;
import com.zalvono.dsnote.vos.api.AttachmentVo;
import com.zalvono.dsnote.vos.api.BasicVo;
import com.zalvono.dsnote.vos.api.NoteSetVo;
import com.zalvono.dsnote.vos.api.NoteVo;
import com.zalvono.dsnote.vos.api.OwnerVo;
import com.zalvono.dsnote.workers.FullTextSearchWorker;
import com.zalvono.lib.net.NetworkTask;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class CopyToNewNoteTask extends NetworkTask<Void, Void, Void> {

    private static final String SZ_OBJECT_ID = "object_id";
    private static final String SZ_PARENT_ID = "parent_id";
    private static final String SZ_TITLE = "title";
    private static final String SZ_COMMIT_MSG = "commit_msg";
    private static final String SZ_DEVICE = "device";
    private static final String SZ_VERSION = "ver";

    private final Context mContext;
    private final Gson mGson;
    private String mNoteId;
    private String mNotebookId;
    private String mTitle;
    private String mVersion;
    /**
     * Seconds. copyToNewNote multiplies it by 1000 to get milliseconds for DateUtils and uses it
     * only to stamp the copy's title.
     */
    private long mtime;

    public CopyToNewNoteTask(Context context) {
        mContext = context;
        mGson = new Gson();
    }

    public CopyToNewNoteTask setNoteId(String noteId) {
        mNoteId = noteId;
        return this;
    }

    public CopyToNewNoteTask setVersion(String version){
        mVersion = version;
        return this;
    }

    public CopyToNewNoteTask setMtime(long mtime) {
        this.mtime = mtime;
        return this;
    }

    @Override
    protected Void doNetworkAction() throws IOException {
        String[] projection = new String[]{"parent_id", "title"};
        // Only the first matching row is read; mNotebookId and mTitle are filled from it for use
        // in copyToNewNote.
        Cursor cursor = mContext.getContentResolver().query(NoteProvider.CONTENT_URI_NOTES, projection, "object_id = ?", new String[]{mNoteId}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                mNotebookId = cursor.getString(cursor.getColumnIndex("parent_id"));
                mTitle = cursor.getString(cursor.getColumnIndex("title"));
            }
            cursor.close();
        }

        // When no row matched or either column is empty, the task stops here, before any server
        // call.
        if (TextUtils.isEmpty(mNotebookId) || TextUtils.isEmpty(mTitle)) {
            throw new IOException("Empty notebook id or title");
        }

        // Local ids are mapped to server ids; if the notebook has no remote id, the copy goes into
        // the server's default notebook instead.
        String remoteNoteId = Utils.getRemoteNoteId(mContext, mNoteId);
        String remoteNotebookId = Utils.getRemoteNotebookId(mContext, mNotebookId);
        if (remoteNotebookId == null) {
            remoteNotebookId = Utils.fetchRemoteDefaultNotebookId(mContext);
        }
        // The order matters: parseCopy inserts the local row for the new id, and parseNote later
        // updates by remote_object_id, which would match nothing if that row were missing.
        NoteSetVo noteSetVo = copyToNewNote(remoteNoteId, mVersion, remoteNotebookId);
        String noteId = parseCopy(noteSetVo, mNotebookId);
        NoteVo noteVo = fetchNote(noteId);
        parseNote(noteVo);
        return null;
    }

    private NoteSetVo copyToNewNote(String remoteNoteId, String version, String remoteNotebookId) throws IOException {
        ApiNSNote apiNSNote = new ApiNSNote(mContext);
        apiNSNote.setApiName("SYNO.NoteStation.Note").setApiMethod(ApiNSNote.Method.COPY).setApiVersion(1);
        // Each parameter is JSON-encoded by Gson, so the string n1 is sent as "n1" with quotes,
        // and a null value becomes the text null.
        apiNSNote.putParam(SZ_OBJECT_ID, mGson.toJson(remoteNoteId));
        apiNSNote.putParam(SZ_VERSION, mGson.toJson(version));
        apiNSNote.putParam(SZ_PARENT_ID, mGson.toJson(remoteNotebookId));
        // Example: mtime 90 gives 90000 ms; a source title Plan then yields a copy titled Plan, a
        // spaced dash, and the formatted date.
        String dateStr = DateUtils.getDateTimeString(mContext, mtime * 1000);
        String copyNoteTitle = mTitle + " - " + dateStr;
        apiNSNote.putParam(SZ_TITLE, mGson.toJson(copyNoteTitle));
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty(SZ_DEVICE, Utils.getDeviceName());
        // The commit message is a JSON object holding only the device name, serialised to a single
        // string parameter.
        apiNSNote.putParam(SZ_COMMIT_MSG, mGson.toJson(jsonObject));

        // A null response throws IOException and an error object throws the exception built from
        // its code; either way the local database is not yet touched.
        NoteSetVo noteSetVo = apiNSNote.call(NoteSetVo.class);
        if (noteSetVo == null) {
            throw new IOException("empty value object");
        }
        BasicVo.ErrorCodeVo errorCodeVo = noteSetVo.getError();
        if (errorCodeVo != null) {
            throw ApiRequest.ErrorCode.fromErrorCode(errorCodeVo.getCode());
        }

        return noteSetVo;
    }


    private NoteVo fetchNote(String noteId) throws IOException {
        ApiNSNote api = new ApiNSNote(mContext);
        api.setApiName("SYNO.NoteStation.Note").setApiMethod(ApiNSNote.Method.GET).setApiVersion(1);
        api.putParam(SZ_OBJECT_ID, mGson.toJson(noteId));

        NoteVo noteVo = api.call(NoteVo.class);
        if (noteVo == null) {
            throw new IOException("empty value object");
        }
        BasicVo.ErrorCodeVo errorCodeVo = noteVo.getError();
        if (errorCodeVo != null) {
            throw ApiRequest.ErrorCode.fromErrorCode(errorCodeVo.getCode());
        }
        return noteVo;
    }

    /**
     * Completes the row that parseCopy inserted with the full server data. Tags, thumb and acl are
     * stored as JSON text. Content is stored through NoteUtils, attachment rows are rebuilt, and
     * indexing is queued once these steps are done.
     */
    private void parseNote(NoteVo noteVo) throws IOException {
        if (noteVo == null) {
            throw new IOException("Empty noteVo");
        }
        NoteVo.NoteDataVo dataVo = noteVo.getData();
        if (dataVo == null) {
            throw new IOException("Empty dataVo");
        }

        ContentValues cv = new ContentValues();
        cv.put("remote_object_id", dataVo.getObjectId());
        cv.put("source_url", dataVo.getSourceURL());

        cv.put("tags", mGson.toJson(dataVo.getTags()));

        cv.put("latitude", dataVo.getLatitude());
        cv.put("longitude", dataVo.getLongitude());
        cv.put("title", dataVo.getTitle());

        cv.put("thumb", mGson.toJson(dataVo.getThumb()));

        cv.put("desc", dataVo.getBrief());

        OwnerVo ownerVo = dataVo.getOwner();
        // The owner's uid and display name go to NetUtils.setOwner, while the row keeps only the
        // uid.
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

        ContentResolver cr = mContext.getContentResolver();
        // Matches on remote_object_id, which parseCopy set equal to the copy's object id.
        cr.update(NoteProvider.CONTENT_URI_NOTES, cv, "remote_object_id = ? ", new String[]{dataVo.getObjectId()});

        String content = dataVo.getContent();
        NoteUtils.setContent(dataVo.getObjectId(), content);

        parseAttachment(dataVo.getObjectId(), dataVo.getAttachment());

        FullTextSearchWorker.enqueueIndexNote(mContext, dataVo.getObjectId());
    }

    /**
     * First passes the path of every file row whose parent_id is noteId to NoteUtils.delete; the
     * rows themselves stay. Then it writes one row per map entry. A null map ends the method after
     * the deletion step.
     */
    private void parseAttachment(String noteId, HashMap<String, AttachmentVo> attachmentMap) {
        Cursor fileCursor = mContext.getContentResolver().query(NoteProvider.CONTENT_URI_FILES,
                new String[]{"path"},
                "parent_id = ?",
                new String[]{noteId},
                null);
        if (fileCursor != null) {
            while (fileCursor.moveToNext()) {
                NoteUtils.delete(fileCursor.getString(fileCursor.getColumnIndex("path")));
            }
            fileCursor.close();
        }

        if (attachmentMap == null) {
            return;
        }

        Set<Map.Entry<String, AttachmentVo>> entrySet = attachmentMap.entrySet();
        for (Map.Entry<String, AttachmentVo> entry : entrySet) {
            String fileId = entry.getKey();
            AttachmentVo value = entry.getValue();

            ContentValues cv = new ContentValues();
            cv.put("remote_file_id", fileId);
            cv.put("md5", value.getMD5());
            cv.put("filename", value.getName());
            cv.put("size", value.getSize());
            cv.put("width", value.getWidth());
            cv.put("height", value.getHeight());
            cv.put("type", value.getType());
            cv.put("convert", value.isConvert());
            cv.put("rotate", value.isRotate());
            cv.put("source", value.getSource());
            // Seconds from the local clock, not a server time.
            cv.put("ctime", System.currentTimeMillis() / 1000L);

            String ref = value.getRef();
            // ref is only set when non-empty, so an update leaves any existing ref column as it
            // was and an insert omits it.
            if (!TextUtils.isEmpty(ref)) {
                cv.put("ref", ref);
            }

            cv.put("parent_id", noteId);

            ContentResolver cr = mContext.getContentResolver();
            // Update-then-insert keyed on the pair of remote_file_id and parent_id. For key f1 on
            // a fresh note the update changes 0 rows, so a row is inserted with both file_id and
            // remote_file_id set to f1.
            int cnt = cr.update(NoteProvider.CONTENT_URI_FILES, cv, "remote_file_id"
                    + " = ? and " + "parent_id" + " = ?", new String[]{fileId, noteId});
            if (cnt <= 0) {
                cv.put("file_id", fileId);
                cr.insert(NoteProvider.CONTENT_URI_FILES, cv);
            }
        }
    }

    /**
     * The second argument is the local notebook id and becomes the copy's parent_id. The server's
     * new object id is used as both the local object_id and the remote_object_id, and is returned
     * for fetchNote.
     */
    private String parseCopy(NoteSetVo noteSetVo, String noteId) throws IOException {
        if (noteSetVo == null) {
            throw new IOException("Empty NoteSetVo");
        }
        NoteSetVo.NoteSetDataVo noteSetDataVo = noteSetVo.getData();
        if (noteSetDataVo == null) {
            throw new IOException("Empty NoteSetDataVo");
        }

        String copyObjectId = noteSetDataVo.getObjectId();
        ContentValues cv = new ContentValues();
        cv.put("object_id", copyObjectId);
        cv.put("remote_object_id", copyObjectId);
        cv.put("version", noteSetDataVo.getVer());
        cv.put("mtime", noteSetDataVo.getMtime());
        cv.put("ctime", noteSetDataVo.getCtime());
        cv.put("parent_id", noteId);
        cv.put("title", noteSetDataVo.getTitle());

        NoteUtils.createNoteIfNotExists(copyObjectId);

        cv.put("perm", "owner");
        ContentResolver cr = mContext.getContentResolver();
        cr.insert(NoteProvider.CONTENT_URI_NOTES, cv);
        return copyObjectId;
    }

}
