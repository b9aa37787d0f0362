/*
 * Pushes a local note's edits to the server and creates the remote note first if it has no remote
 * object id or version yet. perform reads the note's row from the note provider and, when needed,
 * runs CreateNoteOperation to get an object id and version. It then takes one of two paths.
 * Encrypted notes that carry attachment entries go through a polling task that is started, polled
 * until finished, then stopped. All other notes use a single version-2 set call. Both paths send
 * the fields that composeRequestParams builds from mData, and perform cleans up temp files before
 * it returns normally.
 */
package com.zalvono.dsnote.callables.operations;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonObject;
import com.zalvono.dsnote.models.FileInfo;
import com.zalvono.dsnote.net.ApiNSNote;
import com.zalvono.dsnote.net.ApiNSNotePolling;
import com.zalvono.dsnote.net.ApiRequest;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.utils.NoteUtils;
import com.zalvono.dsnote.utils.Utils;
import com.zalvono.dsnote.vos.api.BasicVo;
import com.zalvono.dsnote.vos.api.NoteNotExistVo;
import com.zalvono.dsnote.vos.api.NoteSetVo;
import com.zalvono.dsnote.vos.api.NoteVo;
import com.zalvono.dsnote.vos.api.NoteVoV2;
import com.zalvono.dsnote.vos.api.PollingSetStatusVo;
import com.zalvono.dsnote.vos.api.PollingVo;
import com.zalvono.sylib.util.IOUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps no state of its own: mContext, mNoteId and mData, and helpers such as parseResponse,
 * checkToken and deleteTempFilesIfNecessary, come from SetNoteOperation.
 */
public class SetNoteOperationV2 extends SetNoteOperation {

    private static final String TAG = SetNoteOperationV2.class.getSimpleName();

    public SetNoteOperationV2(Context context, String noteId, String data) {
        super(context, noteId, data);
    }

    /**
     * Returns the last server response (a create, polling-status or set VO), or NoteNotExistVo
     * when the local row is gone. Failures are thrown as IOException, which skips the temp-file
     * cleanup at the end.
     */
    @Override
    public BasicVo perform() throws IOException {
        BasicVo response = null;
        // These hold the provider row's values; objectId and ver are replaced by the create
        // response when the note is not yet on the server.
        String objectId = null, title = null, ver = null, token = null, parentId = null;
        int encrypt = 0;
        boolean noteNotExist = false;

        Cursor cursor = null;
        try {
            Uri uri = Uri.parse(NoteProvider.CONTENT_URI_NOTES + "/" + mNoteId);
            cursor = mContext.getContentResolver().query(uri, null, null, null, null);
            // A null cursor or an empty result means the local note was deleted, which is reported
            // as NoteNotExistVo rather than as an error.
            if (cursor == null || !cursor.moveToFirst()) {
                noteNotExist = true;
            } else {
                objectId = cursor.getString(cursor.getColumnIndex("remote_object_id"));
                title = cursor.getString(cursor.getColumnIndex("title"));
                ver = cursor.getString(cursor.getColumnIndex("version"));
                // Only a stored 1 counts as encrypted; any other value, such as 2 or 0, becomes 0.
                encrypt = cursor.getInt(cursor.getColumnIndex("encrypt")) == 1 ? 1 : 0;
                token = cursor.getString(cursor.getColumnIndex("token"));
                parentId = cursor.getString(cursor.getColumnIndex("parent_id"));
            }
        } finally {
            // Runs even if a column lookup throws, so the cursor is never left open.
            IOUtils.closeSilently(cursor);
        }

        if (noteNotExist) {
            deleteTempFilesIfNecessary();
            return NoteNotExistVo.INSTANCE;
        }

        // The set call needs both a remote object id and a version, so a note missing either is
        // created first. For example, a row whose remote_object_id is empty runs
        // CreateNoteOperation, and its NoteSetDataVo supplies the objectId and ver used below.
        if (TextUtils.isEmpty(objectId) || TextUtils.isEmpty(ver)) {
            long ctime = NoteUtils.getNoteCreateTime(mContext, mNoteId);

            CreateNoteOperation.Data.Builder builder = new CreateNoteOperation.Data.Builder()
                    .setTitle(title)
                    .setNotebookId(parentId)
                    .setCtime(ctime);

            // The password is passed on only for encrypted notes.
            if (encrypt != 0) {
                builder.setEncrypt(true)
                        .setPassword(mData.password);
            }

            CreateNoteOperation.Data data = builder.create();

            CreateNoteOperation op = new CreateNoteOperation(mContext, mNoteId, data);
            response = op.perform();

            // The create step can also find the local note gone, and that ends the operation the
            // same way as an empty cursor.
            if (response instanceof NoteNotExistVo) {
                deleteTempFilesIfNecessary();
                return response;
            } else if (response instanceof NoteSetVo) {
                NoteSetVo vo = (NoteSetVo) response;
                assertErrorCodeVo(vo);

                NoteSetVo.NoteSetDataVo setData = vo.getData();
                if (setData == null) {
                    throw new IOException("empty data value object");
                }

                objectId = setData.getObjectId();
                ver = setData.getVer();
            } else {
                // Any response type other than these two is treated as a failure.
                throw new IOException("vo convert error : " + response);
            }
        }

        List<FileInfo> list = mData.fileInfos;
        // The polling path runs only when the note is encrypted and at least one FileInfo entry is
        // present; an encrypted note with a null or empty list uses the plain set call.
        if (encrypt != 0 && list != null && list.size() > 0) {
            PollingSetStatusVo statusVo = setEncrypt(objectId, token, ver);
            response = statusVo;
            // The inner data of the final status response is what gets written back locally.
            parseResponse(statusVo.getData().getData());

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
            // The preference defaults to false, so this note's attachments are removed only when
            // the user has turned it on.
            if (pref.getBoolean("delete_attachments_when_leave_encrypt", false)) {
                deleteThisAttachments();
            }

        } else {
            NoteVoV2 vo = setNote(objectId, ver);
            response = vo;
            // setNote has already rejected a null or empty list, so element 0 exists.
            parseResponse(vo.getData().getData().get(0));
        }

        // Reached only when no step above threw.
        deleteTempFilesIfNecessary();
        return response;
    }

    /**
     * Runs the encrypted update as a server-side task. It resolves the token, stores it on the
     * local row, starts the task with the full note parameters, polls its status, and sends a stop
     * request once the task has succeeded. The result is the last status response, whose data
     * reports finished and successful.
     */
    @Override
    protected PollingSetStatusVo setEncrypt(String objectId, String token, String ver) throws IOException {
        // check token
        token = checkToken(objectId, token);
        // An empty token after checkToken aborts before the set request is sent.
        if (TextUtils.isEmpty(token)) {
            throw new IOException("token is empty");
        }

        // update token
        ContentValues values = new ContentValues();
        values.put("token", token);
        Uri uri = Uri.parse(NoteProvider.CONTENT_URI_NOTES + "/" + mNoteId);
        // The resolved token is written back so later reads of the row see the same value.
        mContext.getContentResolver().update(uri, values, null, null);

        // set encrypt note
        ApiNSNotePolling request = new ApiNSNotePolling(mContext);
        request.setApiName("SYNO.NoteStation.Note.Polling")
                .setApiMethod(ApiNSNotePolling.Method.SET)
                .setApiVersion(1);

        // Each value is JSON-encoded with sGson, so strings go out quoted.
        request.putParam("object_id", sGson.toJson(objectId));
        request.putParam("ver", sGson.toJson(ver));
        request.putParam("token", sGson.toJson(token));

        // Only this starting request carries the note content and attachments from
        // composeRequestParams; the status and stop requests carry just task_id.
        PollingVo response = composeRequestParams(request).call(PollingVo.class);
        assertErrorCodeVo(response);

        PollingVo.PollingTaskDataVo data = response.getData();
        if (data == null) {
            throw new IOException("empty data value object");
        }

        // This task id links the status and stop requests to the task that was just started.
        String taskId = data.getTaskId();

        ApiNSNotePolling set_status = new ApiNSNotePolling(mContext);
        set_status.setApiName("SYNO.NoteStation.Note.Polling")
                .setApiMethod(ApiNSNotePolling.Method.SET_STATUS)
                .setApiVersion(1);

        set_status.putParam("task_id", sGson.toJson(taskId));

        PollingSetStatusVo vo;
        // Polls every five seconds until isFinish. An unsuccessful finish throws the exception
        // mapped from the server's error code, and a successful finish breaks out. An interrupt
        // during the sleep is printed and polling goes on.
        while (true) {
            vo = set_status.call(PollingSetStatusVo.class);
            assertErrorCodeVo(vo);
            PollingSetStatusVo.SetStatusDataVo statusData = vo.getData();
            if (statusData.isFinish()) {
                if (!statusData.isSuccess()) {
                    int errorCode = statusData.getError().getCode();
                    Log.e(TAG, "setEncrypt failed: " + sGson.toJson(statusData));
                    throw ApiRequest.ErrorCode.fromErrorCode(errorCode);
                } else {
                    break;
                }
            }

            try {
                Thread.sleep(5000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // The stop request is sent only after a successful finish, and its response is not
        // checked.
        ApiNSNotePolling set_stop = new ApiNSNotePolling(mContext);
        set_stop.setApiName("SYNO.NoteStation.Note.Polling")
                .setApiMethod(ApiNSNotePolling.Method.SET_STOP)
                .setApiVersion(1);

        set_stop.putParam("task_id", sGson.toJson(taskId));
        set_stop.call(BasicVo.class);

        return vo;
    }

    /**
     * Sends the edit as one version-2 set call. It rejects a response with null data or an empty
     * data list, so the caller can read element 0 directly.
     */
    private NoteVoV2 setNote(String objectId, String ver) throws IOException {
        ApiNSNote apiRequest = new ApiNSNote(mContext);
        apiRequest.setApiName("SYNO.NoteStation.Note")
                .setApiMethod(ApiNSNote.Method.SET)
                .setApiVersion(2);

        apiRequest.putParam("object_id", sGson.toJson(objectId));
        apiRequest.putParam("ver", sGson.toJson(ver));

        NoteVoV2 vo = composeRequestParams(apiRequest).call(NoteVoV2.class);
        assertErrorCodeVo(vo);

        NoteVoV2.NoteDataVoV2 data = vo.getData();
        if (data == null) {
            throw new IOException("empty data value object");
        }

        List<NoteVo.NoteDataVo> list = data.getData();
        if (list == null || list.size() < 1) {
            throw new IOException("empty data value object");
        }

        return vo;
    }

    /**
     * Copies mData onto the request, leaving out empty strings, zero times, null boxed values and
     * an empty tag list. Content is the exception: any non-null content is sent, even an empty
     * string. Only non-empty content has its note links rewritten, using the password when
     * mData.encrypt is true.
     */
    @Override
    protected <T extends ApiRequest> T composeRequestParams(T apiRequest) {
        String brief = mData.brief;
        if (!TextUtils.isEmpty(brief)) {
            apiRequest.putParam("brief", sGson.toJson(brief));
        }

        String content = mData.content;
        if (content != null) {
            if (!TextUtils.isEmpty(content)) {
                if (mData.encrypt != null && mData.encrypt) {
                    content = NoteUtils.replaceEncryptNoteLink(mContext, content, mData.password);
                } else {
                    content = NoteUtils.replaceNoteLink(mContext, content);
                }
            }

            apiRequest.putParam("content", sGson.toJson(content));
        }

        long ctime = mData.ctime;
        // A ctime or mtime of 0 means unset and is not sent.
        if (ctime != 0) {
            apiRequest.putParam("ctime", sGson.toJson(ctime));
        }

        Boolean encrypt = mData.encrypt;
        if (encrypt != null) {
            apiRequest.putParam("encrypt", sGson.toJson(encrypt));
        }

        Double lat = mData.latitude;
        if (lat != null) {
            apiRequest.putParam("latitude", sGson.toJson(lat));
        }

        Double lon = mData.longitude;
        if (lon != null) {
            apiRequest.putParam("longitude", sGson.toJson(lon));
        }

        String location = mData.location;
        if (!TextUtils.isEmpty(location)) {
            apiRequest.putParam("location", sGson.toJson(location));
        }

        long mtime = mData.mtime;
        if (mtime != 0) {
            apiRequest.putParam("mtime", sGson.toJson(mtime));
        }

        List<String> tags = mData.tag;
        if (tags != null && tags.size() > 0) {
            apiRequest.putParam("tag", sGson.toJson(tags));
        }

        String title = mData.title;
        if (!TextUtils.isEmpty(title)) {
            apiRequest.putParam("title", sGson.toJson(title));
        }

        String sourceUrl = mData.source_url;
        if (!TextUtils.isEmpty(sourceUrl)) {
            apiRequest.putParam("source_url", sGson.toJson(sourceUrl));
        }

        String notebookId = mData.parentId;
        if (!TextUtils.isEmpty(notebookId)) {
            // The local notebook id is translated to its remote id, and parent_id is left out when
            // no remote id exists.
            String remoteNotebookId = Utils.getRemoteNotebookId(mContext, notebookId);
            if (!TextUtils.isEmpty(remoteNotebookId)) {
                apiRequest.putParam("parent_id", sGson.toJson(remoteNotebookId));
            }
        }

        JsonObject commit = new JsonObject();
        // commit_msg is a JSON object with a single device property holding Build.MODEL.
        commit.addProperty("device", Build.MODEL);
        apiRequest.putParam("commit_msg", sGson.toJson(commit));

        List<FileInfo> list = mData.fileInfos;
        // Attachments are handled in two passes. The first builds the JSON descriptor list. The
        // second adds each create or modify file as its own parameter keyed by info.filename.
        if (list != null) {

            List<Attachment> fileList = new ArrayList<Attachment>();
            for (FileInfo info : list) {
                File file;

                String action = info.action;
                String filename = "";
                // Create and modify entries need a local file. The original path is used when set,
                // otherwise the file path. If the file does not exist, the entry is skipped
                // entirely, with no descriptor.
                if (action.equals("create") || action.equals("modify")) {
                    String filepath = info.getFilePath();
                    String realpath = info.getOrigFilePath();
                    if (!TextUtils.isEmpty(realpath)) {
                        filepath = realpath;
                    }

                    file = new File(filepath);
                    if (!file.exists()) {
                        continue;
                    }

                    filename = file.getName();
                }

                Attachment.Builder builder = new Attachment.Builder();
                builder.setAction(info.action);
                switch (info.action) {
                    case "create":
                        // The name is the decimal hashCode of the file's name. For example, a file
                        // named abc gives 96354.
                        builder.setName(Integer.toString(filename.hashCode()));
                        builder.setFormat("raw");
                        builder.setRef(info.ref);
                        builder.setConvert(info.needThumb);
                        builder.setExtra(info.fileId);
                        break;
                    case "modify":
                        builder.setName(Integer.toString(filename.hashCode()));
                        builder.setFileId(info.remoteFileId);
                        builder.setFormat("raw");
                        builder.setRef(info.ref);
                        builder.setConvert(info.needThumb);
                        builder.setExtra(info.fileId);
                        break;
                    // Delete entries need no local file; the remote file id serves as both name
                    // and file id.
                    case "delete":
                        builder.setName(info.remoteFileId);
                        builder.setFileId(info.remoteFileId);
                        break;
                }

                fileList.add(builder.create());
            }

            apiRequest.putParam("attachment", sGson.toJson(fileList));

            // Path resolution and the existence check repeat the first pass, so each uploaded file
            // matches a descriptor that was sent.
            for (FileInfo info : list) {

                if (!info.action.equals("create") && !info.action.equals("modify")) {
                    continue;
                }

                String filepath = info.getFilePath();
                String realpath = info.getOrigFilePath();
                if (!TextUtils.isEmpty(realpath)) {
                    filepath = realpath;
                }

                File file = new File(filepath);
                if (!file.exists()) {
                    continue;
                }

                apiRequest.putParam(info.filename, file);
            }

        }

        return apiRequest;
    }
}
