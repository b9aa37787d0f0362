/*
 * Pushes the local state of one note to the server and writes the server's answer back into the
 * local database. perform reads the note row from NoteProvider and stops with NoteNotExistVo if
 * the row is gone. It creates the note remotely through CreateNoteOperation when the row has no
 * remote id or version. It then sends either a plain set request or, for encrypted notes with
 * attachment changes, a polled task that needs a token. Both paths build their parameters with
 * composeRequestParams from mData, then call parseResponse to store the new version, times and
 * remote file ids, and finally remove temporary source files.
 */
package com.zalvono.dsnote.callables.operations;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonObject;
import com.zalvono.dsnote.App;
import com.zalvono.dsnote.models.FileInfo;
import com.zalvono.dsnote.net.ApiEncrypt;
import com.zalvono.dsnote.net.ApiNSNote;
import com.zalvono.dsnote.net.ApiNSNoteEncrypt;
import com.zalvono.dsnote.net.ApiNSNotePolling;
import com.zalvono.dsnote.net.ApiRequest;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.utils.NoteUtils;
import com.zalvono.dsnote.utils.Utils;
import com.zalvono.dsnote.vos.api.AttachmentVo;
import com.zalvono.dsnote.vos.api.BasicVo;
import com.zalvono.dsnote.vos.api.EncryptVo;
import com.zalvono.dsnote.vos.api.NoteNotExistVo;
import com.zalvono.dsnote.vos.api.NoteSetVo;
import com.zalvono.dsnote.vos.api.NoteVo;
import com.zalvono.dsnote.vos.api.PollingSetStatusVo;
import com.zalvono.dsnote.vos.api.PollingVo;
import com.zalvono.dsnote.vos.api.TokenVo;
import com.zalvono.sylib.security.KeyStoreHelper;
import com.zalvono.sylib.util.IOUtils;
import com.zalvono.sylibx.syhttp3.util.CgiEncryption;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Pair;

public class SetNoteOperation extends Operation {
    private static final String TAG = "SetNoteOperation";
    /* key */
    protected static final String SZ_OBJECT_ID      = "object_id";
    /**
     * Like SZ_OBJECT_ID above, these are request parameter names; every value put under them is
     * first JSON-encoded with sGson.
     */
    protected static final String SZ_VER           = "ver";
    protected static final String SZ_BRIEF          = "brief";
    protected static final String SZ_CONTENT        = "content";
    protected static final String SZ_CTIME          = "ctime";
    protected static final String SZ_ENCRYPT        = "encrypt";
    protected static final String SZ_LATITUDE       = "latitude";
    protected static final String SZ_LONGITUDE      = "longitude";
    protected static final String SZ_LOCATION       = "location";
    protected static final String SZ_MTIME          = "mtime";
    protected static final String SZ_TAG            = "tag";
    protected static final String SZ_TASK_ID        = "task_id";
    protected static final String SZ_TOKEN          = "token";
    protected static final String SZ_TITLE          = "title";
    protected static final String SZ_SOURCE_URL     = "source_url";
    protected static final String SZ_ATTACHMENT     = "attachment";
    protected static final String SZ_PARENT_ID      = "parent_id";
    protected static final String SZ_COMMIT_MSG     = "commit_msg";
    protected static final String SZ_PASSWORD       = "password";
    protected static final String SZ_DEVICE         = "device";
    protected static final String SZ_DURATION       = "duration";


    /**
     * Sent under SZ_DURATION when createToken asks the server for a new token.
     */
    protected static final int TOKEN_DURATION = 600;

    /**
     * Parsed from the constructor's JSON; composeRequestParams reads it to fill each request, and
     * other methods read its file list and password.
     */
    protected             Data mData;
    protected             String mNoteId;

    protected             Context mContext;

    /**
     * When the JSON marks the note as encrypted, the stored password is decrypted here so that
     * later requests and link rewriting use the decrypted value.
     */
    public SetNoteOperation(Context context, String noteId, String jsonData) {
        mContext = context;
        mNoteId = noteId;

        mData = sGson.fromJson(jsonData, Data.class);
        // decrypt password
        if (mData.encrypt != null && mData.encrypt) {
            mData.decryptPassword();
        }
    }

    /**
     * Returns NoteNotExistVo when the local row is missing, the polled status object on the
     * encrypted attachment path, or the set response otherwise.
     */
    @Override
    public BasicVo perform() throws IOException {
        String remoteObjectId = null;
        String version = null;
        int encrypt = 0;
        String token = null;
        String parentId = null;
        String title = null;
        boolean isDbNoteMissing = false;
        Cursor cursor = null;
        // Loads the remote id, title, version, encryption flag, token and notebook id of the note;
        // the cursor is closed in finally even if a column read throws.
        try {
            Uri uri = Uri.parse(NoteProvider.CONTENT_URI_NOTES + "/" + mNoteId);
            cursor = mContext.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                remoteObjectId = cursor.getString(cursor.getColumnIndex("remote_object_id"));
                title = cursor.getString(cursor.getColumnIndex("title"));
                version = cursor.getString(cursor.getColumnIndex("version"));
                // Any stored value other than 1 counts as not encrypted.
                encrypt = cursor.getInt(cursor.getColumnIndex("encrypt")) == 1 ? 1 : 0;
                token = cursor.getString(cursor.getColumnIndex("token"));
                parentId = cursor.getString(cursor.getColumnIndex("parent_id"));
            } else {
                isDbNoteMissing = true;
            }
        } finally {
            IOUtils.closeSilently(cursor);
        }

        // The local note was removed, so only the temporary copies made for its attachments need
        // cleanup before reporting that the note does not exist.
        if (isDbNoteMissing) {
            deleteTempFilesIfNecessary();
            return NoteNotExistVo.INSTANCE;
        }

        // A note without a remote id or version has never reached the server, so it is created
        // first to obtain both before the content is set.
        if (TextUtils.isEmpty(remoteObjectId) || TextUtils.isEmpty(version)) { // need create
            long ctime = NoteUtils.getNoteCreateTime(mContext, mNoteId);
            // The create call carries only title, notebook and creation time; content and
            // attachments follow in the set request below.
            CreateNoteOperation.Data.Builder builder = new CreateNoteOperation.Data.Builder()
                    .setTitle(title)
                    .setNotebookId(parentId)
                    .setCtime(ctime);

            // Encrypted notes must be created with the password from mData, which the constructor
            // has already decrypted.
            if (0 != encrypt) { // set password
                builder.setEncrypt(true);
                builder.setPassword(mData.password);
            }

            CreateNoteOperation.Data data = builder.create();

            CreateNoteOperation operation = new CreateNoteOperation(mContext, mNoteId, data);
            BasicVo vo = operation.perform();

            // The create step can also find the local note gone, which ends this operation the
            // same way as a missing row.
            if (vo instanceof NoteNotExistVo) {
                deleteTempFilesIfNecessary();
                return NoteNotExistVo.INSTANCE;
            } else if (vo instanceof NoteSetVo) {
                // The new remote id and version replace the empty values read from the database
                // and feed the set step below.
                NoteSetVo ver = (NoteSetVo) vo;
                assertErrorCodeVo(ver);
                NoteSetVo.NoteSetDataVo data1 = ver.getData();
                if (data1 == null) {
                    throw new IOException("empty data value object");
                }
                remoteObjectId = data1.getObjectId();
                version = data1.getVer();
            } else {
                throw new IOException("vo convert error : " + vo);
            }

        }

        List<FileInfo> fileInfos = mData.getFileInfos();
        // The polled path runs only when the note is encrypted and the file list has at least one
        // entry; an encrypted note with no file changes uses the plain set call.
        boolean needAsyncSetEncrypt = 0 != encrypt
                && null != fileInfos && fileInfos.size() > 0;

        PollingSetStatusVo encryptVo = null;
        NoteVo setNoteVo = null;
        if (needAsyncSetEncrypt) {
            encryptVo = setEncrypt(remoteObjectId, token, version);
            // The finished status carries note data in the same shape as a plain set response, so
            // the same parseResponse stores it.
            parseResponse(encryptVo.getData().getData());
            // Local attachment files and thumbnails are removed only when this preference is on;
            // it defaults to false.
            boolean deleteAttachments = PreferenceManager.getDefaultSharedPreferences(mContext)
                    .getBoolean("delete_attachments_when_leave_encrypt", false);
            if (deleteAttachments) {
                deleteThisAttachments();
            }
        } else {
            setNoteVo = setNote(remoteObjectId, version);
            parseResponse(setNoteVo.getData());
        }

        // Runs on both paths after the server reply has been stored; if an earlier step throws, it
        // is not reached.
        deleteTempFilesIfNecessary();

        // One of the two values is set here, because each branch above assigns its own response or
        // throws.
        if (encryptVo != null) {
            return encryptVo;
        } else if (setNoteVo != null) {
            return setNoteVo;
        } else {
            return null;
        }
    }

    /**
     * Runs the encrypted set as a server task. It obtains a valid token, starts the task with the
     * note fields, polls the task status until it finishes, then stops the task and returns the
     * final status.
     */
    protected PollingSetStatusVo setEncrypt(String remoteObjectId, String token, String version) throws IOException {
        // Reuses the token read from the note row when the server still accepts it, and creates a
        // new one otherwise.
        token = checkToken(remoteObjectId, token);

        if (TextUtils.isEmpty(token)) {
            throw new IOException("token is empty");
        }

        // store the valid token of this note in DB
        ContentValues cs = new ContentValues();
        cs.put("token", token);
        Uri uri = Uri.parse(NoteProvider.CONTENT_URI_NOTES + "/" + mNoteId);
        // perform reads this column on the next run and passes it to checkToken, so a token that
        // is still valid is not created again.
        mContext.getContentResolver().update(uri, cs, null, null);

        // call async set encrypt API
        ApiNSNotePolling apiSetEncrypt = new ApiNSNotePolling(mContext);
        apiSetEncrypt
                .setApiName("SYNO.NoteStation.Note.Polling")
                .setApiMethod(ApiNSNotePolling.Method.SET)
                .setApiVersion(1);
        // Object id, version and token go in first; composeRequestParams then adds the note fields
        // and attachment files to the same request.
        apiSetEncrypt.putParam(SZ_OBJECT_ID, sGson.toJson(remoteObjectId));
        apiSetEncrypt.putParam(SZ_VER, sGson.toJson(version));
        apiSetEncrypt.putParam(SZ_TOKEN, sGson.toJson(token));

        // call API
        PollingVo vo = composeRequestParams(apiSetEncrypt).call(PollingVo.class);
        assertErrorCodeVo(vo);

        // poll the task status until it finishes, then stop the task
        PollingVo.PollingTaskDataVo data = vo.getData();
        if (null == data) {
            throw new IOException("empty data value object");
        }

        // The task id from the start call names the task in the status and stop requests.
        String taskId = data.getTaskId();
        ApiNSNotePolling apiSetEncryptStatus = new ApiNSNotePolling(mContext);
        apiSetEncryptStatus
                .setApiName("SYNO.NoteStation.Note.Polling")
                .setApiMethod(ApiNSNotePolling.Method.SET_STATUS)
                .setApiVersion(1);
        apiSetEncryptStatus.putParam(SZ_TASK_ID, sGson.toJson(taskId));
        // There is no attempt limit; the loop ends only when the server reports the task finished
        // or a call throws.
        while (true) {
            PollingSetStatusVo statusVo = apiSetEncryptStatus.call(PollingSetStatusVo.class);
            assertErrorCodeVo(statusVo);
            PollingSetStatusVo.SetStatusDataVo statusData = statusVo.getData();

            // A status that is not yet finished falls through to the sleep and a fresh status
            // request.
            if (statusData.isFinish()) {
                if (statusData.isSuccess()) {
                    ApiNSNotePolling apiSetEncryptStop = new ApiNSNotePolling(mContext);
                    apiSetEncryptStop
                            .setApiName("SYNO.NoteStation.Note.Polling")
                            .setApiMethod(ApiNSNotePolling.Method.SET_STOP)
                            .setApiVersion(1);
                    apiSetEncryptStop.putParam(SZ_TASK_ID, sGson.toJson(taskId));
                    // The stop call's reply is not checked; the finished status is what the method
                    // returns.
                    apiSetEncryptStop.call(BasicVo.class);
                    return statusVo;
                } else {
                    // The server's error code is turned into the matching ApiRequest.ErrorCode
                    // exception and thrown.
                    int errorCode = statusData.getError().getCode();
                    Log.e(TAG, "setEncrypt failed: " + sGson.toJson(statusData));
                    throw ApiRequest.ErrorCode.fromErrorCode(errorCode);
                }
            }

            // Waits 5000 ms between status requests; an interrupt only prints the stack trace and
            // polling goes on.
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * An empty token leads straight to createToken. A stored token is sent to the check endpoint,
     * and a null or unsuccessful reply also leads to createToken, so a check failure is never
     * thrown from here.
     */
    protected String checkToken(String remoteObjectId, String token) throws IOException {

        String result = token;

        // check token
        if (TextUtils.isEmpty(token)) {
            result = createToken(remoteObjectId);
        } else {
            ApiNSNoteEncrypt apiEncryptCkeck = new ApiNSNoteEncrypt(mContext);
            apiEncryptCkeck
                    .setApiName("SYNO.NoteStation.Note.Encrypt")
                    .setApiMethod(ApiNSNoteEncrypt.Method.CHECK)
                    .setApiVersion(1);
            apiEncryptCkeck.putParam(SZ_OBJECT_ID, sGson.toJson(remoteObjectId));
            apiEncryptCkeck.putParam(SZ_TOKEN, sGson.toJson(token));

            // call API
            BasicVo vo = apiEncryptCkeck.call(BasicVo.class);
            if (null == vo || !vo.isSuccess()) {
                result = createToken(remoteObjectId);
            }
        }

        return result;
    }

    /**
     * Gets encryption info from the server, encrypts the note id, password and duration with it,
     * and sends them to the create endpoint, which returns the token.
     */
    private String createToken(String remoteObjectId) throws IOException{
        // call get info
        ApiEncrypt apiEncryptInfo = new ApiEncrypt(mContext);
        apiEncryptInfo
                .setApiName("SYNO.API.Encryption")
                .setApiMethod(ApiEncrypt.Method.GET_INFO)
                .setApiVersion(1);

        // call API
        EncryptVo vo = apiEncryptInfo.call(EncryptVo.class);
        // The public key, cipher fields and server time used below all come from this reply's
        // data.
        assertErrorCodeVo(vo);
        EncryptVo.CipherDataVo data = vo.getData();
        if (null == data) {
            throw new IOException("empty data value object");
        }

        // compose param
        List<Pair<String, String>> tmpParams = new ArrayList<>();
        // Each value is JSON-encoded before encryption, in the same form as plain request
        // parameters.
        tmpParams.add(new Pair<>(SZ_OBJECT_ID, sGson.toJson(remoteObjectId)));
        tmpParams.add(new Pair<>(SZ_PASSWORD, sGson.toJson(mData.password)));
        tmpParams.add(new Pair<>(SZ_DURATION, sGson.toJson(TOKEN_DURATION)));

        // encrypt
        CgiEncryption cgiEncryptionJava = new CgiEncryption();
        // The server's public key and cipher fields are given to CgiEncryption, which turns the
        // plain parameter list into the encrypted pairs sent below.
        cgiEncryptionJava.setPublicKeyFromB64PKCS(data.getPublicKey());
        cgiEncryptionJava.setCipherText(data.getCipherKey());
        cgiEncryptionJava.setCipherToken(data.getCipherToken());
        // calculate bias
        int bias = data.getServerTime() - (int) (System.currentTimeMillis() / 1000);
        // The bias is the server time minus the local time, in whole seconds; for example, a
        // server time of 1000100 and a local time of 1000000 give a bias of 100.
        cgiEncryptionJava.setTimeBias(bias);
        List<Pair<String, String>> pairList =
                cgiEncryptionJava.encryptFromParamList(tmpParams);

        // call encrypt
        ApiNSNoteEncrypt apiEncryptCrate = new ApiNSNoteEncrypt(mContext);
        // Only the encrypted pairs are sent; the password never goes out as a plain parameter.
        apiEncryptCrate
                .setApiName("SYNO.NoteStation.Note.Encrypt")
                .setApiMethod(ApiNSNoteEncrypt.Method.CREATE)
                .setApiVersion(1)
                .addParams(pairList);
        TokenVo tokenVo = apiEncryptCrate.call(TokenVo.class);
        assertErrorCodeVo(tokenVo);
        TokenVo.TokenDataVo dataVo = tokenVo.getData();
        if (null == dataVo) {
            throw new IOException("empty data value object");
        }
        // The returned value is stored by setEncrypt and sent as the token parameter.
        String cipherText = dataVo.getToken();
        return cipherText;
    }

    // delete local attachments and thumbs of this note
    protected void deleteThisAttachments() {
        // Removes the local file of each entry in mData's file list and then the note's thumbnail
        // folder; with no file list only the folder is removed.
        if (mData != null && mData.fileInfos != null) {
            for (FileInfo info : mData.fileInfos) {
                NoteUtils.delete(info.getFilePath());
            }
        }

        String thumb = NoteUtils.getThumbFolder(mNoteId);
        NoteUtils.delete(thumb);
    }

    /**
     * Plain set request with the remote id and version; the reply goes through assertErrorCodeVo
     * before being returned.
     */
    private NoteVo setNote(String remoteObjectId, String ver) throws IOException {
        ApiNSNote apiNSNote = new ApiNSNote(mContext);

        apiNSNote
                .setApiName("SYNO.NoteStation.Note")
                .setApiMethod(ApiNSNote.Method.SET)
                .setApiVersion(1);
        apiNSNote.putParam(SZ_OBJECT_ID, sGson.toJson(remoteObjectId));
        apiNSNote.putParam(SZ_VER, sGson.toJson(ver));

        NoteVo vo = composeRequestParams(apiNSNote).call(NoteVo.class);
        assertErrorCodeVo(vo);
        return vo;
    }

    /**
     * Adds the note fields from mData to the given request and returns that same request. A field
     * is added only when it is set: strings must be non-empty, wrapper values non-null, times
     * non-zero and tag lists non-empty. Content is the exception and is sent whenever it is
     * non-null.
     */
    @SuppressWarnings("unchecked")
    protected <T extends ApiRequest> T composeRequestParams(T apiRequest) {
        /* ============================ basic info ============================ */
        if (!TextUtils.isEmpty(mData.brief)) {
            apiRequest.putParam(SZ_BRIEF, sGson.toJson(mData.brief));
        }

        // Empty content is still sent, so a note can be cleared; only non-empty content has its
        // note links rewritten.
        if (null != mData.content) {
            String content = mData.content;
            if (!TextUtils.isEmpty(content)) {
                // Encrypted notes rewrite links with the password; a null encrypt flag counts as
                // not encrypted.
                if (Boolean.TRUE.equals(mData.encrypt)) {
                    content = NoteUtils.replaceEncryptNoteLink(mContext, content, mData.password);
                } else {
                    content = NoteUtils.replaceNoteLink(mContext, content);
                }
            }
            apiRequest.putParam(SZ_CONTENT, sGson.toJson(content));
        }
        // A zero time means unset and is left out rather than sent as 0.
        if (0 != mData.ctime) {
            apiRequest.putParam(SZ_CTIME, sGson.toJson(mData.ctime));
        }
        // Sent whenever the flag was present in the input, including false.
        if (null != mData.encrypt) {
            apiRequest.putParam(SZ_ENCRYPT, sGson.toJson(mData.encrypt));
        }
        if (null != mData.latitude) {
            apiRequest.putParam(SZ_LATITUDE, sGson.toJson(mData.latitude));
        }
        if (null != mData.longitude) {
            apiRequest.putParam(SZ_LONGITUDE, sGson.toJson(mData.longitude));
        }
        if (null != mData.location) {
            apiRequest.putParam(SZ_LOCATION, sGson.toJson(mData.location));
        }
        if (0 != mData.mtime) {
            apiRequest.putParam(SZ_MTIME, sGson.toJson(mData.mtime));
        }
        // A null or empty tag list leaves tags out of the request.
        if (null != mData.tag && mData.tag.size() > 0) {
            apiRequest.putParam(SZ_TAG, sGson.toJson(mData.tag));
        }
        if (!TextUtils.isEmpty(mData.title)) {
            apiRequest.putParam(SZ_TITLE, sGson.toJson(mData.title));
        }
        if (!TextUtils.isEmpty(mData.source_url)) {
            apiRequest.putParam(SZ_SOURCE_URL, sGson.toJson(mData.source_url));
        }
        // The local notebook id is mapped to its remote id; if it has none yet, no parent is sent
        // and the note stays where it is on the server.
        if(!TextUtils.isEmpty(mData.parentId)){
            String remoteParentId = Utils.getRemoteNotebookId(mContext, mData.parentId);
            if(!TextUtils.isEmpty(remoteParentId)){
                apiRequest.putParam(SZ_PARENT_ID, sGson.toJson(remoteParentId));
            }
        }
        // Always added, so every request records the device model as its commit message.
        JsonObject obj = new JsonObject();
        obj.addProperty(SZ_DEVICE, android.os.Build.MODEL);
        apiRequest.putParam(SZ_COMMIT_MSG, sGson.toJson(obj));
        /* ============================ attachments ============================ */
        List<FileInfo> fileInfos = mData.getFileInfos();
        // Attachments are described in one JSON list, then each file is put as its own parameter
        // in a second pass.
        if (null != fileInfos) {
            List<Attachment> attachments = new ArrayList<>();
            for (FileInfo info : fileInfos) {
                String action = info.action;
                String filename = "";
                File file;
                // For create or modify, the original path is used when present, and entries whose
                // file is missing are skipped entirely, both in the list and in the upload.
                if (action.equals("create") || action.equals("modify")) {
                    String filePath = info.getFilePath();

                    String origPath = info.getOrigFilePath();
                    if (!TextUtils.isEmpty(origPath)) {
                        filePath = origPath;
                    }

                    file = new File(filePath);
                    if (!file.exists()) {
                        continue;
                    }
                    filename = file.getName();

                }

                Attachment.Builder builder = new Attachment.Builder();
                builder.setAction(info.action);
                switch (info.action) {
                    case "create":
                    case "modify":
                        // The name is the decimal hashCode of the file name; for example, a file
                        // named "a" gets the name "97".
                        builder.setName(Integer.toString(filename.hashCode()));
                        builder.setFormat("raw");
                        builder.setRef(info.ref);
                        builder.setConvert(info.needThumb);
                        // The local file id is sent as extra, and the server returns it so
                        // parseResponse can match each new remote file id to its local row.
                        builder.setExtra(info.fileId);
                        break;
                    // A delete names the server file directly by its remote id; actions other than
                    // these three get only the action set.
                    case "delete":
                        builder.setName(info.remoteFileId);
                        break;
                }
                Attachment parameter = builder.create();
                attachments.add(parameter);
            }

            apiRequest.putParam(SZ_ATTACHMENT, sGson.toJson(attachments));

            // Repeats the path choice and existence check from the first pass, so exactly the
            // files listed as create or modify are uploaded.
            for (FileInfo info : fileInfos) {
                if (info.action.equals("create") || info.action.equals("modify")) {
                    String filePath = info.getFilePath();

                    String origPath = info.getOrigFilePath();
                    if (!TextUtils.isEmpty(origPath)) {
                        filePath = origPath;
                    }

                    File file = new File(filePath);
                    if (!file.exists()) {
                        continue;
                    }
                    // Each file is put under the entry's filename as the parameter name.
                    apiRequest.putParam(info.filename, file);
                }
            }
        }
        return apiRequest;
    }

    /**
     * Stores the server's reply for this note: the version always, mtime and ctime only when
     * non-zero, then a remote file id for each attachment the server returned.
     */
    protected void parseResponse(NoteVo.NoteDataVo noteDataVo) throws IOException {
        if(null == noteDataVo){
            throw new IOException("empty data value object");
        }
        /* update db version, mtime, ctime */
        ContentValues cv = new ContentValues();
        // The stored version is what the next set request sends as ver.
        cv.put("version", noteDataVo.getVer());
        long mtime = noteDataVo.getMtime();
        if (0 != mtime) {
            cv.put("mtime", mtime);
        }
        long ctime = noteDataVo.getCtime();
        if (0 != ctime) {
            cv.put("ctime", ctime);
        }
        Uri uri = Uri.parse(NoteProvider.CONTENT_URI_NOTES + "/" + mNoteId);
        mContext.getContentResolver().update(uri, cv, null, null);

        /* update db file id */
        HashMap<String, AttachmentVo> attachment = noteDataVo.getAttachment();
        // Each key is the server's file id and the extra value is the local file id sent in the
        // request; the update targets only files of this note with that local id.
        if (null != attachment) {
            for (Map.Entry<String, AttachmentVo> entry : attachment.entrySet()) {
                String fileId = entry.getKey();
                String tempFileId = entry.getValue().getExtra();

                ContentValues cs = new ContentValues();
                cs.put("remote_file_id", fileId);
                mContext.getContentResolver().update(NoteProvider.CONTENT_URI_FILES, cs,
                        "file_id = ? and parent_id = ? ",
                        new String[]{tempFileId, mNoteId});
            }
        }
    }

    /**
     * Only original paths under NoteUtils.TEMP_PATH are deleted, so files the user picked from
     * elsewhere are left alone; entries with no original path are skipped.
     */
    protected void deleteTempFilesIfNecessary() {
        List<FileInfo> fileInfos = mData.getFileInfos();
        if (fileInfos == null) return;

        String src = null;
        String tempPath = NoteUtils.TEMP_PATH;
        for (FileInfo fileInfo : fileInfos) {
            src = fileInfo.getOrigFilePath();
            if (src != null && src.startsWith(tempPath))
                NoteUtils.delete(src);
        }
    }

    /**
     * Note fields parsed from JSON or built with Builder. Wrapper types such as Boolean and Double
     * let a missing value stay null, and composeRequestParams leaves null fields out of the
     * request.
     */
    public static class Data {
        protected String brief;
        protected String content;
        protected long ctime;
        protected Boolean encrypt;
        protected Double latitude;
        protected Double longitude;
        protected String location;
        protected long mtime;
        /**
         * owner and perm can be set but are not added to requests by composeRequestParams.
         */
        protected long owner;
        protected String parentId;
        protected String perm;
        protected List<String> tag;
        protected String title;
        protected String source_url;
        protected String password;
        protected List<FileInfo> fileInfos;

        /**
         * Instances come only from Gson parsing or from Builder.
         */
        private Data() {
        }

        public String getPassword() {
            return password;
        }

        public List<FileInfo> getFileInfos() {
            return fileInfos;
        }

        /**
         * Replaces the password with its keystore-encrypted, encoded form. If the result is empty,
         * or the helper throws, the plain password is kept.
         */
        public void encryptPassword() {
            try {
                KeyStoreHelper helper = KeyStoreHelper.get(App.getContext());
                String encryptPwd = helper.encryptAndEncode(password);
                password = TextUtils.isEmpty(encryptPwd) ? password : encryptPwd;
            } catch (Exception e) {
                Log.e(TAG, "Can not encrypt password : " + e);
            }
        }

        /**
         * Replaces the password with its decrypted value; any exception is logged and the password
         * stays as it was.
         */
        public void decryptPassword() {
            try {
                KeyStoreHelper helper = KeyStoreHelper.get(App.getContext());
                password = helper.decryptAsString(password, password);
            } catch (Exception e) {
                Log.e(TAG, "Can not decrypt password : " + e);
            }
        }

        public static class Builder {
            Data data = new Data();

            public Builder() {
            }

            public Builder setBrief(String val) {
                data.brief = val;
                return this;
            }

            public Builder setContent(String val) {
                data.content = val;
                return this;
            }

            public Builder setCtime(long val) {
                data.ctime = val;
                return this;
            }

            public Builder setEncrypt(boolean val) {
                data.encrypt = val;
                return this;
            }

            public Builder setLatitude(Double val) {
                data.latitude = val;
                return this;
            }

            public Builder setLongitude(Double val) {
                data.longitude = val;
                return this;
            }

            public Builder setLocation(String val) {
                data.location = val;
                return this;
            }

            public Builder setMtime(long val) {
                data.mtime = val;
                return this;
            }

            public Builder setOwner(long val) {
                data.owner = val;
                return this;
            }

            public Builder setParentId(String val) {
                data.parentId = val;
                return this;
            }

            public Builder setPerm(String val) {
                data.perm = val;
                return this;
            }

            public Builder setSourceURL(String val) {
                data.source_url = val;
                return this;
            }

            public Builder setTags(List<String> val) {
                data.tag = val;
                return this;
            }

            public Builder setTitle(String val) {
                data.title = val;
                return this;
            }

            public Builder setFileInfos(List<FileInfo> val) {
                data.fileInfos = val;
                return this;
            }

            public Builder setPassword(String pwd) {
                data.password = pwd;
                return this;
            }

            /**
             * Returns the builder's own instance, so setter calls made after create still change
             * the returned Data.
             */
            public Data create() {
                return data;
            }
        }
    }
}
