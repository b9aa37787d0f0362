/*
 * Pushes one locally edited note to the server and writes the server's answer back into the local
 * note and file tables through NoteProvider. The constructor parses the queued change from JSON
 * into Data. perform then reads the note's local row and, when that row has no remote object id or
 * version, creates the note on the server before sending the change. An encrypted note with
 * attachment changes goes through a polling upload, which first obtains or revalidates an access
 * token; every other case uses a single set request. Both senders build the same optional
 * parameters from Data and leave out absent values, and parseNote stores the returned version,
 * times and remote attachment ids.
 */
package com.zalvono.dsnote.tasks.pushactions;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zalvono.dsnote.callables.operations.Attachment;
import com.zalvono.dsnote.loaders.Result;
import com.zalvono.dsnote.models.FileInfo;
import com.zalvono.dsnote.net.ApiEncrypt;
import com.zalvono.dsnote.net.ApiNSNote;
import com.zalvono.dsnote.net.ApiNSNoteEncrypt;
import com.zalvono.dsnote.net.ApiNSNotePolling;
import com.zalvono.dsnote.net.ApiRequest;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.utils.AES256Cipher;
import com.zalvono.dsnote.utils.NoteUtils;
import com.zalvono.dsnote.utils.Utils;
import com.zalvono.dsnote.vos.api.AttachmentVo;
import com.zalvono.dsnote.vos.api.BasicVo;
import com.zalvono.dsnote.vos.api.EncryptVo;
import com.zalvono.dsnote.vos.api.NoteSetVo;
import com.zalvono.dsnote.vos.api.NoteVo;
import com.zalvono.dsnote.vos.api.PollingSetStatusVo;
import com.zalvono.dsnote.vos.api.PollingVo;
import com.zalvono.dsnote.vos.api.TokenVo;
import com.zalvono.lib.util.CgiEncryption;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SetNoteAction {
    private static final String TAG = SetNoteAction.class.getSimpleName();

    /**
     * Sent as the duration parameter of a token request in createToken; it evaluates to 600.
     */
    private static final int TOKEN_DURATION = 10*60;

    /**
     * Request parameter names. Every value put under them is first serialised to JSON by Gson, so
     * strings go out quoted: a title Shop is sent as "Shop".
     */
    private static final String SZ_BRIEF = "brief";
    private static final String SZ_CONTENT = "content";
    private static final String SZ_CTIME = "ctime";
    private static final String SZ_ENCRYPT = "encrypt";
    private static final String SZ_LATITUDE = "latitude";
    private static final String SZ_LONGITUDE = "longitude";
    private static final String SZ_LOCATION = "location";
    private static final String SZ_MTIME = "mtime";
    private static final String SZ_TAG = "tag";
    private static final String SZ_TITLE = "title";
    private static final String SZ_PARENT_ID = "parent_id";
    private static final String SZ_COMMIT_MSG = "commit_msg";
    private static final String SZ_DEVICE = "device";
    private static final String SZ_ATTACHMENT = "attachment";
    private static final String SZ_PASSWORD = "password";
    private static final String SZ_TOKEN = "token";
    private static final String SZ_DURATION = "duration";
    private static final String SZ_TASK_ID = "task_id";
    private static final String SZ_SOURCE_URL = "source_url";
    private static final String SZ_VER = "ver";
    private static final String SZ_OBJECT_ID = "object_id";

    /**
     * Change set parsed by Gson from the JSON passed to the constructor and matched by field name,
     * so the JSON keys are parentId, source_url and tag as written here. Boxed fields stay null
     * when their key is absent, and primitive longs stay 0. The senders treat null, 0, empty
     * strings and empty lists as not set and omit them.
     */
    public static class Data {
        private String brief;
        private String content;
        private long ctime;
        /**
         * Boxed so that a missing key (null) differs from an explicit false; only a non-null value
         * is sent.
         */
        private Boolean encrypt;
        private Double latitude;
        private Double longitude;
        private String location;
        /**
         * Has a getter but no setter here, so it is filled only from the JSON.
         */
        private long mtime;
        private String parentId;
        private String perm;
        private long owner;
        private String source_url;
        private List<String> tag;
        private String title;
        /**
         * Attachment changes. A non-empty list on an encrypted note selects the polling upload in
         * perform. After a successful push, each entry whose origFilePath lies under the temp path
         * is deleted.
         */
        private List<FileInfo> fileInfos;
        /**
         * Used to encrypt the empty initial content of a new encrypted note. It is also sent,
         * encrypted with the server's public key, when a token is created.
         */
        private String password;

        public String getBrief() {
            return brief;
        }

        public void setBrief(String brief) {
            this.brief = brief;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public long getCtime() {
            return ctime;
        }

        public void setCtime(long ctime) {
            this.ctime = ctime;
        }

        /**
         * Returns null when the JSON had no encrypt key.
         */
        public Boolean isEncrypt() {
            return encrypt;
        }

        /**
         * Takes a primitive, so once this is called the stored value can no longer be null.
         */
        public void setEncrypt(boolean encrypt) {
            this.encrypt = encrypt;
        }

        public Double getLatitude() {
            return latitude;
        }

        public void setLatitude(Double latitude) {
            this.latitude = latitude;
        }

        public Double getLongitude() {
            return longitude;
        }

        public void setLongitude(Double longitude) {
            this.longitude = longitude;
        }

        public String getLocation() {
            return location;
        }

        public void setLocation(String location) {
            this.location = location;
        }

        public long getMtime() {
            return mtime;
        }

        public long getOwner() {
            return owner;
        }

        public String getParentId() {
            return parentId;
        }

        public void setParentId(String parentId) {
            this.parentId = parentId;
        }

        public String getPerm() {
            return perm;
        }

        public String getSourceURL() {
            return source_url;
        }

        public void setSourceURL(String source_url) {
            this.source_url = source_url;
        }

        public List<String> getTags() {
            return tag;
        }

        public void setTags(List<String> tag) {
            this.tag = tag;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public List<FileInfo> getFileInfos() {
            return fileInfos;
        }

        public void setFileInfos(List<FileInfo> fileInfos) {
            this.fileInfos = fileInfos;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }
    }

    private Context mContext;
    private Gson mGson;
    /**
     * Local object id of the note. It selects the row in the notes table and, as parent_id, the
     * rows in the files table.
     */
    private String mNoteId;
    private Data mData;

    /**
     * Parses data once here; every later step reads this same Data instance.
     */
    public SetNoteAction(Context context, String noteId, String data) {
        mContext = context;
        mNoteId = noteId;
        mGson = new Gson();
        mData = mGson.fromJson(data, Data.class);
    }

    /**
     * Returns a Result holding the server's note data on success, or the IOException on failure.
     * Exceptions from creation and from the update are caught separately but reported the same
     * way. The polling path can sleep five seconds at a time, so the call blocks until the server
     * finishes.
     */
    public Result<NoteVo.NoteDataVo> perform() {
        String remoteObjId = null;
        String title = null;
        String version = null;
        String token = null;
        String parentId = null;
        boolean encrypt = false;

        // Reads the remote identity, version, encryption flag, stored token and notebook of the
        // local note. If no row matches, these stay null and encrypt stays false, which leads into
        // the create branch.
        Cursor c = mContext.getContentResolver().query(
                NoteProvider.CONTENT_URI_NOTES,
                null,
                "object_id = ?",
                new String[]{mNoteId},
                null);
        if (c != null) {
            if (c.moveToFirst()) {
                remoteObjId = c.getString(c.getColumnIndex("remote_object_id"));
                title = c.getString(c.getColumnIndex("title"));
                version = c.getString(c.getColumnIndex("version"));
                // The column holds 1 for encrypted; any other value counts as plain.
                encrypt = c.getInt(c.getColumnIndex("encrypt")) == 1;
                token = c.getString(c.getColumnIndex("token"));
                parentId = c.getString(c.getColumnIndex("parent_id"));
            }
            c.close();
        }
        if (TextUtils.isEmpty(remoteObjId) || TextUtils.isEmpty(version)) {
            // This note is created locally.
            // We should create the note in the server.
            try {
                // Maps the local notebook id to its server id before the create call.
                String remoteNotebookId = Utils.getRemoteNotebookId(mContext, parentId);
                // Seconds, not milliseconds: 5,250 ms becomes 5.
                long ctime = System.currentTimeMillis() / 1000;
                NoteSetVo createVo = createNote(title, remoteNotebookId, ctime, encrypt);
                // The pair holds the version first and the remote object id second, and the two
                // assignments below depend on that order.
                Pair<String, String> verObjId = parseCreate(mNoteId, createVo);
                version = verObjId.first;
                remoteObjId = verObjId.second;
            } catch (IOException ex) {
                Log.e(TAG, "CreateNoteAction: ", ex);
                return new Result<>(ex);
            }
        }

        // Covers both the upload and the local write-back. An IOException from either is returned
        // as a failed Result, and local writes already made are kept.
        try {
            List<FileInfo> fileInfos = mData.getFileInfos();
            NoteVo.NoteDataVo noteDataVo;
            // Only an encrypted note with at least one attachment change takes the polling path.
            // The encrypt flag here comes from the local row, not from Data's encrypt value.
            if (encrypt && fileInfos != null && fileInfos.size() > 0) {
                noteDataVo = pollingSetNote(remoteObjId, token, version);
                parseNote(mNoteId, noteDataVo);
                // When this preference is on, the local attachment and thumbnail folders of the
                // encrypted note are removed after a successful upload; it defaults to off.
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
                boolean toRemove = settings.getBoolean("delete_attachments_when_leave_encrypt", false);
                if (toRemove) {
                    deleteAttachFiles();
                }
            } else {
                noteDataVo = setNote(remoteObjId, version);
                parseNote(mNoteId, noteDataVo);
            }

            // Runs only after the push succeeded, so temp copies are still there whenever an
            // exception has returned early.
            deleteTempFilesIfNecessary();
            return new Result<>(noteDataVo);
        } catch (IOException ex) {
            Log.e(TAG, "SetNoteAction: ", ex);
            return new Result<>(ex);
        }
    }

    /**
     * Creates an empty note on the server in the given notebook and returns the raw response. A
     * null response, or one carrying an error code, becomes a thrown exception, so callers receive
     * only responses without an error.
     */
    private NoteSetVo createNote(String title, String remoteNotebookId, long ctime, boolean encrypt)
            throws IOException {
        ApiNSNote apiNSNote = new ApiNSNote(mContext);
        apiNSNote.setApiName("SYNO.NoteStation.Note")
                .setApiMethod(ApiNSNote.Method.CREATE)
                .setApiVersion(1);
        Gson gson = new Gson();
        apiNSNote.putParam(SZ_TITLE, gson.toJson(title));
        apiNSNote.putParam(SZ_PARENT_ID, gson.toJson(remoteNotebookId));
        apiNSNote.putParam(SZ_CTIME, gson.toJson(ctime));
        // An encrypted note is created with content that is the empty string encrypted with the
        // change set's password.
        if (encrypt) {
            apiNSNote.putParam(SZ_ENCRYPT, gson.toJson(true));
            AES256Cipher aes = new AES256Cipher();
            String content = aes.encrypt("", mData.getPassword());
            apiNSNote.putParam(SZ_CONTENT, gson.toJson(content));
        }
        NoteSetVo noteVo = apiNSNote.call(NoteSetVo.class);
        if (noteVo == null) {
            throw new IOException("empty value object");
        }
        // The numeric error code is logged and then mapped to an exception, which is thrown.
        BasicVo.ErrorCodeVo error = noteVo.getError();
        if (error != null) {
            int errorCode = error.getCode();
            Log.e(TAG, "createNote: " + errorCode);
            throw ApiRequest.ErrorCode.fromErrorCode(errorCode);
        }
        return noteVo;
    }

    /**
     * Copies the server-assigned object id, version, times and encrypt flag onto the local row
     * matched by object_id. It then returns (version, object id) for the set request that follows.
     */
    private Pair<String, String> parseCreate(String localId, NoteSetVo createVo) throws IOException {
        if (createVo == null) {
            throw new IOException("empty value object");
        }
        // A response without data throws before any local write, so the local row is left
        // untouched in that case.
        NoteSetVo.NoteSetDataVo createDataVo = createVo.getData();
        if (createDataVo == null) {
            throw new IOException("empty value object");
        }
        ContentValues cv = new ContentValues();
        cv.put("remote_object_id", createDataVo.getObjectId());
        cv.put("version", createDataVo.getVer());
        cv.put("mtime", createDataVo.getMtime());
        cv.put("ctime", createDataVo.getCtime());
        cv.put("encrypt", createDataVo.isEncrypt());
        mContext.getContentResolver().update(
                NoteProvider.CONTENT_URI_NOTES,
                cv,
                "object_id = ? ",
                new String[]{localId});
        return new Pair<>(createDataVo.getVer(), createDataVo.getObjectId());
    }

    /**
     * Deletes local copies that were staged under NoteUtils.TEMP_PATH. Files elsewhere, and
     * entries without an origFilePath, are left alone. The test is a plain prefix match on the
     * path string.
     */
    private void deleteTempFilesIfNecessary() {
        List<FileInfo> fileInfos = mData.getFileInfos();
        if (fileInfos != null) {
            for (FileInfo fileInfo : fileInfos) {
                if (fileInfo.origFilePath != null && fileInfo.origFilePath.startsWith(NoteUtils.TEMP_PATH)) {
                    NoteUtils.delete(fileInfo.origFilePath);
                }
            }
        }
    }

    /**
     * Removes this note's attachment folder and thumbnail folder, as NoteUtils resolves them for
     * mNoteId.
     */
    private void deleteAttachFiles() {
        String folder = NoteUtils.getAttachmentFolder(mNoteId);
        NoteUtils.delete(folder);
        folder = NoteUtils.getThumbFolder(mNoteId);
        NoteUtils.delete(folder);
    }

    /**
     * Uploads the change as a server-side task. It first makes sure a usable token exists and
     * saves that token on the local row. It then sends the set request with the token and asks for
     * the task status every five seconds until the task finishes. On success it sends a stop
     * request for the task and returns the note data from the status; a failed task, an error
     * response or a null response throws.
     */
    private NoteVo.NoteDataVo pollingSetNote(String remoteObjId, String token, String version)
            throws IOException {
        // check token or create token
        token = checkToken(remoteObjId, token);
        // An empty token is not stored, so the row keeps its previous value.
        if (!TextUtils.isEmpty(token)) {
            ContentValues cv = new ContentValues();
            cv.put("token", token);
            mContext.getContentResolver().update(
                    NoteProvider.CONTENT_URI_NOTES,
                    cv,
                    "object_id = ?",
                    new String[]{mNoteId});
        }

        // polling set note
        ApiNSNotePolling apiNSNote = new ApiNSNotePolling(mContext);
        apiNSNote.setApiName("SYNO.NoteStation.Note.Polling")
                .setApiMethod(ApiNSNotePolling.Method.SET)
                .setApiVersion(1);
        Gson gson = new Gson();
        apiNSNote.putParam(SZ_OBJECT_ID, gson.toJson(remoteObjId));
        apiNSNote.putParam(SZ_VER, gson.toJson(version));
        apiNSNote.putParam(SZ_TOKEN, gson.toJson(token));

        // Each optional field is sent only when present: non-empty strings, non-zero times,
        // non-null flags and coordinates, and non-empty tag lists.
        String content = mData.getContent();
        if (!TextUtils.isEmpty(content)) {
            apiNSNote.putParam(SZ_CONTENT, gson.toJson(content));
        }
        long ctime = mData.getCtime();
        if (ctime != 0L) {
            apiNSNote.putParam(SZ_CTIME, gson.toJson(ctime));
        }
        Boolean isEncrypt = mData.isEncrypt();
        if (isEncrypt != null) {
            apiNSNote.putParam(SZ_ENCRYPT, gson.toJson(isEncrypt));
        }
        Double latitude = mData.getLatitude();
        if (latitude != null) {
            apiNSNote.putParam(SZ_LATITUDE, gson.toJson(latitude));
        }
        Double longitude = mData.getLongitude();
        if (longitude != null) {
            apiNSNote.putParam(SZ_LONGITUDE, gson.toJson(longitude));
        }
        String location = mData.getLocation();
        if (!TextUtils.isEmpty(location)) {
            apiNSNote.putParam(SZ_LOCATION, gson.toJson(location));
        }
        long mtime = mData.getMtime();
        if (mtime != 0L) {
            apiNSNote.putParam(SZ_MTIME, gson.toJson(mtime));
        }
        List<String> tag = mData.getTags();
        if (tag != null && tag.size() > 0) {
            apiNSNote.putParam(SZ_TAG, gson.toJson(tag));
        }
        String title = mData.getTitle();
        if (!TextUtils.isEmpty(title)) {
            apiNSNote.putParam(SZ_TITLE, gson.toJson(title));
        }
        String source_url = mData.getSourceURL();
        if (!TextUtils.isEmpty(source_url)) {
            apiNSNote.putParam(SZ_SOURCE_URL, gson.toJson(source_url));
        }
        //get saveId -> remoteId and set parent_id
        if (!TextUtils.isEmpty(mData.getParentId())) {
            // The parent id in Data is a local notebook id; it is sent only if it maps to a
            // non-empty server id.
            String remoteParentId = Utils.getRemoteNotebookId(mContext, mData.getParentId());
            if (!TextUtils.isEmpty(remoteParentId)) {
                apiNSNote.putParam(SZ_PARENT_ID, gson.toJson(remoteParentId));
            }
        }
        // Every request carries a commit message object with one device property set to the
        // phone's model name.
        JsonObject commitMsg = new JsonObject();
        commitMsg.addProperty(SZ_DEVICE, Build.MODEL);
        apiNSNote.putParam(SZ_COMMIT_MSG, gson.toJson(commitMsg));

        // Builds the attachment description list. For create and modify, the file is taken from
        // origFilePath when that is set and from filePath otherwise. An entry whose file no longer
        // exists is dropped. Delete entries need no file.
        List<FileInfo> fileInfos = mData.getFileInfos();
        if (fileInfos != null) {
            List<Attachment> attachmentList = new ArrayList<>();
            for (FileInfo fileInfo : fileInfos) {
                String filename = "";
                if (fileInfo.action.equals("create") ||
                        fileInfo.action.equals("modify")) {
                    String filePath;
                    if (!TextUtils.isEmpty(fileInfo.origFilePath)) {
                        filePath = fileInfo.origFilePath;
                    } else {
                        filePath = fileInfo.filePath;
                    }
                    File file = new File(filePath);
                    // continue drops both the list entry and, in the loop below, the form part for
                    // this file.
                    if (!file.exists()) {
                        continue;
                    }
                    filename = file.getName();
                }
                Attachment attachment = new Attachment();
                attachment.setAction(fileInfo.action);
                switch(fileInfo.action) {
                    case "create":
                        // A new attachment is named by the decimal hash code of its file name; for
                        // example, "ab" gives 97*31+98 = 3105. The local file id goes in extra so
                        // that parseNote can match the server's answer back to the local file.
                        attachment.setName(Integer.toString(filename.hashCode()));
                        attachment.setFormat("raw");
                        attachment.setRef(fileInfo.ref);
                        attachment.setConvert(fileInfo.needThumb);
                        attachment.setExtra(fileInfo.fileId);
                        break;
                    case "modify":
                        // A modified attachment is addressed by its existing remote id.
                        attachment.setName(fileInfo.remoteFileId);
                        attachment.setFormat("raw");
                        attachment.setRef(fileInfo.ref);
                        attachment.setConvert(fileInfo.needThumb);
                        attachment.setExtra(fileInfo.fileId);
                        break;
                    case "delete":
                        // Only the action and the remote id are sent.
                        attachment.setName(fileInfo.remoteFileId);
                        break;
                    // Any other action still adds an entry carrying only the action.
                    default:
                        break;
                }
                attachmentList.add(attachment);
            }
            apiNSNote.putParam(SZ_ATTACHMENT, gson.toJson(attachmentList));

            // Put files to form data.
            for (FileInfo fileInfo : fileInfos) {
                if (fileInfo.action.equals("create") ||
                        fileInfo.action.equals("modify")) {
                    String filePath;
                    if (!TextUtils.isEmpty(fileInfo.origFilePath)) {
                        filePath = fileInfo.origFilePath;
                    } else {
                        filePath = fileInfo.filePath;
                    }
                    File file = new File(filePath);
                    if (file.exists()) {
                        apiNSNote.putParam(fileInfo.filename, file);
                    }
                }
            }
        }
        PollingVo pollingVo = apiNSNote.call(PollingVo.class);
        // A null response or an error object throws, which ends the upload before any status
        // polling.
        if (pollingVo == null) {
            throw new IOException("empty value object");
        }
        BasicVo.ErrorCodeVo error = pollingVo.getError();
        if (error != null) {
            int errorCode = error.getCode();
            Log.e(TAG, "pollingSetNote: " + errorCode);
            throw ApiRequest.ErrorCode.fromErrorCode(errorCode);
        }
        // The task id ties the following status and stop requests to this upload.
        String taskId = pollingVo.getData().getTaskId();

        // polling get set note status
        while (true) {
            apiNSNote = new ApiNSNotePolling(mContext);
            apiNSNote.setApiName("SYNO.NoteStation.Note.Polling")
                    .setApiMethod(ApiNSNotePolling.Method.SET_STATUS)
                    .setApiVersion(1);
            apiNSNote.putParam(SZ_TASK_ID, gson.toJson(taskId));
            PollingSetStatusVo pollingSetStatusVo =
                    apiNSNote.call(PollingSetStatusVo.class);
            if (pollingSetStatusVo == null) {
                throw new IOException("empty value object");
            }
            error = pollingSetStatusVo.getError();
            if (error != null) {
                int errorCode = error.getCode();
                Log.e(TAG, "pollingSetNote: " + errorCode);
                throw ApiRequest.ErrorCode.fromErrorCode(errorCode);
            }
            PollingSetStatusVo.SetStatusDataVo data = pollingSetStatusVo.getData();
            if (data.isFinish()) {
                // Sent after a successful finish. The note data returned comes from the status
                // response, not from this stop call.
                if (data.isSuccess()) {
                    // polling stop
                    apiNSNote = new ApiNSNotePolling(mContext);
                    apiNSNote.setApiName("SYNO.NoteStation.Note.Polling")
                            .setApiMethod(ApiNSNotePolling.Method.SET_STOP)
                            .setApiVersion(1);
                    apiNSNote.putParam(SZ_TASK_ID, gson.toJson(taskId));
                    apiNSNote.call(BasicVo.class);
                    return data.getData();
                } else {
                    // A finished but unsuccessful task reports its error code inside the status
                    // data, and that code is thrown like a request error.
                    int errorCode = data.getError().getCode();
                    Log.e(TAG, "SetNoteAction: " + errorCode);
                    throw ApiRequest.ErrorCode.fromErrorCode(errorCode);
                }
            } else {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns a token for the encrypted note. A stored token is kept when the server's check
     * accepts it. A missing token, a null check response or a failed check leads to a new token
     * from createToken.
     */
    private String checkToken(String remoteObjId, String oldToken)
            throws IOException {
        String token;
        if (TextUtils.isEmpty(oldToken)) {
            // Need create token
            token = createToken(remoteObjId);
        } else {
            // Need validate token
            ApiNSNoteEncrypt apiNSNote =
                    new ApiNSNoteEncrypt(mContext);
            apiNSNote.setApiName("SYNO.NoteStation.Note.Encrypt")
                    .setApiMethod(ApiNSNoteEncrypt.Method.CHECK)
                    .setApiVersion(1);
            Gson gson = new Gson();
            apiNSNote.putParam(SZ_OBJECT_ID, gson.toJson(remoteObjId));
            apiNSNote.putParam(SZ_TOKEN, gson.toJson(oldToken));
            BasicVo checkVo = apiNSNote.call(BasicVo.class);
            if (checkVo == null || !checkVo.isSuccess()) {
                // Need create token
                token = createToken(remoteObjId);
            } else {
                // oldToken is valid
                token = oldToken;
            }
        }
        return token;
    }

    /**
     * Requests a new access token for the note. It first fetches the server's encryption info: the
     * public key, cipher key, cipher token and server time. It then encrypts the object id,
     * password and duration with CgiEncryption and sends the encrypted parameter list to the token
     * create method.
     */
    private String createToken(String remoteObjId)
            throws IOException {
        String password = mData.getPassword();

        // get public key from server
        ApiEncrypt apiEncrypt = new ApiEncrypt(mContext);
        apiEncrypt.setApiName("SYNO.API.Encryption")
                .setApiMethod(ApiEncrypt.Method.GET_INFO)
                .setApiVersion(1);
        // Each stage checks for a null response, an error object and missing data, and throws
        // before moving on.
        EncryptVo encryptVo = apiEncrypt.call(EncryptVo.class);
        if (encryptVo == null) {
            throw new IOException("Empty EncryptVo");
        }
        BasicVo.ErrorCodeVo error = encryptVo.getError();
        if (error != null) {
            throw ApiRequest.ErrorCode.fromErrorCode(error.getCode());
        }
        EncryptVo.CipherDataVo cipherDataVo = encryptVo.getData();
        if (cipherDataVo == null) {
            throw new IOException("Empty CipherDataVo");
        }

        // encrypt params with the server's public key
        List<NameValuePair> params = new ArrayList<>();
        Gson gson = new Gson();
        params.add(new BasicNameValuePair(SZ_OBJECT_ID, gson.toJson(remoteObjId)));
        params.add(new BasicNameValuePair(SZ_PASSWORD, gson.toJson(password)));
        params.add(new BasicNameValuePair(SZ_DURATION, gson.toJson(TOKEN_DURATION)));
        CgiEncryption encryption = new CgiEncryption();
        encryption.setPublicKeyFromB64PKCS(cipherDataVo.getPublicKey());
        encryption.setCipherText(cipherDataVo.getCipherKey());
        encryption.setCipherToken(cipherDataVo.getCipherToken());
        // Offset of the server clock from the local clock, in seconds: a server time of 1,010
        // against a local time of 1,000 gives 10.
        int timeBias = cipherDataVo.getServerTime() -
                (int) (System.currentTimeMillis() / 1000);
        encryption.setTimeBias(timeBias);
        // The plain params list is replaced by the encrypted list, and only the encrypted list is
        // sent below.
        params = encryption.encryptFromParamList(params);

        // create token
        ApiNSNoteEncrypt apiNSNote = new ApiNSNoteEncrypt(mContext);
        apiNSNote.setApiName("SYNO.NoteStation.Note.Encrypt")
                .setApiMethod(ApiNSNoteEncrypt.Method.CREATE)
                .setApiVersion(1)
                .addParams(params);
        // The token is read from the response data once the null and error checks have passed.
        TokenVo tokenVo = apiNSNote.call(TokenVo.class);
        if (tokenVo == null) {
            throw new IOException("Empty TokenVo");
        }
        error = tokenVo.getError();
        if (error != null) {
            throw ApiRequest.ErrorCode.fromErrorCode(error.getCode());
        }
        return tokenVo.getData().getToken();
    }

    /**
     * Sends the change in one synchronous set request against the given object id and version, and
     * returns the note data from the response. Unlike the polling path, it also sends brief, and
     * its modify entries carry only a name and extra.
     */
    private NoteVo.NoteDataVo setNote(String remoteObjId, String version)
            throws IOException {
        ApiNSNote apiNSNote = new ApiNSNote(mContext);
        apiNSNote.setApiName("SYNO.NoteStation.Note")
                .setApiMethod(ApiNSNote.Method.SET)
                .setApiVersion(1);
        Gson gson = new Gson();
        apiNSNote.putParam(SZ_OBJECT_ID, gson.toJson(remoteObjId));
        apiNSNote.putParam(SZ_VER, gson.toJson(version));
        String brief = mData.getBrief();
        if (!TextUtils.isEmpty(brief)) {
            apiNSNote.putParam(SZ_BRIEF, gson.toJson(brief));
        }
        String content = mData.getContent();
        if (!TextUtils.isEmpty(content)) {
            apiNSNote.putParam(SZ_CONTENT, gson.toJson(content));
        }
        long ctime = mData.getCtime();
        if (ctime != 0L) {
            apiNSNote.putParam(SZ_CTIME, gson.toJson(ctime));
        }
        Boolean isEncrypt = mData.isEncrypt();
        if (isEncrypt != null) {
            apiNSNote.putParam(SZ_ENCRYPT, gson.toJson(isEncrypt));
        }
        Double latitude = mData.getLatitude();
        if (latitude != null) {
            apiNSNote.putParam(SZ_LATITUDE, gson.toJson(latitude));
        }
        Double longitude = mData.getLongitude();
        if (longitude != null) {
            apiNSNote.putParam(SZ_LONGITUDE, gson.toJson(longitude));
        }
        String location = mData.getLocation();
        if (!TextUtils.isEmpty(location)) {
            apiNSNote.putParam(SZ_LOCATION, gson.toJson(location));
        }
        long mtime = mData.getMtime();
        if (mtime != 0L) {
            apiNSNote.putParam(SZ_MTIME, gson.toJson(mtime));
        }
        List<String> tag = mData.getTags();
        if (tag != null && tag.size() > 0) {
            apiNSNote.putParam(SZ_TAG, gson.toJson(tag));
        }
        String title = mData.getTitle();
        if (!TextUtils.isEmpty(title)) {
            apiNSNote.putParam(SZ_TITLE, gson.toJson(title));
        }
        String source_url = mData.getSourceURL();
        if (!TextUtils.isEmpty(source_url)) {
            apiNSNote.putParam(SZ_SOURCE_URL, gson.toJson(source_url));
        }
        //get saveId -> remoteId and set parent_id
        if (!TextUtils.isEmpty(mData.getParentId())) {
            String remoteParentId = Utils.getRemoteNotebookId(mContext, mData.getParentId());
            if (!TextUtils.isEmpty(remoteParentId)) {
                apiNSNote.putParam(SZ_PARENT_ID, gson.toJson(remoteParentId));
            }
        }
        JsonObject commitMsg = new JsonObject();
        commitMsg.addProperty(SZ_DEVICE, Build.MODEL);
        apiNSNote.putParam(SZ_COMMIT_MSG, gson.toJson(commitMsg));

        // Builds the same attachment list and form parts as pollingSetNote, except that modify
        // entries set no format, ref or convert.
        List<FileInfo> fileInfos = mData.getFileInfos();
        if (fileInfos != null) {
            List<Attachment> attachmentList = new ArrayList<>();
            for (FileInfo fileInfo : fileInfos) {
                String filename = "";
                if (fileInfo.action.equals("create") ||
                        fileInfo.action.equals("modify")) {
                    String filePath;
                    if (!TextUtils.isEmpty(fileInfo.origFilePath)) {
                        filePath = fileInfo.origFilePath;
                    } else {
                        filePath = fileInfo.filePath;
                    }
                    File file = new File(filePath);
                    if (!file.exists()) {
                        continue;
                    }
                    filename = file.getName();
                }
                Attachment attachment = new Attachment();
                attachment.setAction(fileInfo.action);
                switch(fileInfo.action) {
                    case "create":
                        attachment.setName(Integer.toString(filename.hashCode()));
                        attachment.setFormat("raw");
                        attachment.setRef(fileInfo.ref);
                        attachment.setConvert(fileInfo.needThumb);
                        attachment.setExtra(fileInfo.fileId);
                        break;
                    case "modify":
                        attachment.setName(fileInfo.remoteFileId);
                        attachment.setExtra(fileInfo.fileId);
                        break;
                    case "delete":
                        attachment.setName(fileInfo.remoteFileId);
                        break;
                    default:
                        break;
                }
                attachmentList.add(attachment);
            }
            apiNSNote.putParam(SZ_ATTACHMENT, gson.toJson(attachmentList));

            // Put files to form data.
            for (FileInfo fileInfo : fileInfos) {
                if (fileInfo.action.equals("create") ||
                        fileInfo.action.equals("modify")) {
                    String filePath;
                    if (!TextUtils.isEmpty(fileInfo.origFilePath)) {
                        filePath = fileInfo.origFilePath;
                    } else {
                        filePath = fileInfo.filePath;
                    }
                    File file = new File(filePath);
                    if (file.exists()) {
                        apiNSNote.putParam(fileInfo.filename, file);
                    }
                }
            }
        }
        // A null response or an error code throws. Otherwise the returned data may still be null,
        // and parseNote then does nothing.
        NoteVo noteVo = apiNSNote.call(NoteVo.class);
        if (noteVo == null) {
            throw new IOException("empty value object");
        }
        BasicVo.ErrorCodeVo error = noteVo.getError();
        if (error != null) {
            int errorCode = error.getCode();
            Log.e(TAG, "setNote: " + errorCode);
            throw ApiRequest.ErrorCode.fromErrorCode(errorCode);
        }
        return noteVo.getData();
    }

    /**
     * Writes the server's version, plus mtime and ctime when they are non-zero, onto the local
     * note row. It then stores each returned attachment's remote id on the matching local file
     * row. A null argument does nothing.
     */
    private void parseNote(String localId, NoteVo.NoteDataVo noteDataVo) {
        if (noteDataVo != null) {
            ContentValues values = new ContentValues();
            values.put("version", noteDataVo.getVer());
            long mtime = noteDataVo.getMtime();
            if (mtime != 0L) {
                values.put("mtime", mtime);
            }
            long ctime = noteDataVo.getCtime();
            if (ctime != 0L) {
                values.put("ctime", ctime);
            }
            mContext.getContentResolver().update(
                    NoteProvider.CONTENT_URI_NOTES,
                    values,
                    "object_id = ? ",
                    new String[]{localId});

            // Map keys are the server's file ids. The extra value is read as the local file id,
            // which is the value placed in extra when the attachment was sent.
            HashMap<String, AttachmentVo> attachMap = noteDataVo.getAttachment();
            if (attachMap != null) {
                Iterator<Map.Entry<String, AttachmentVo>> iterator =
                        attachMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, AttachmentVo> entry = iterator.next();
                    String remoteFileId = entry.getKey();
                    AttachmentVo attachVo = entry.getValue();
                    String fileId = attachVo.getExtra();
                    ContentValues fileValues = new ContentValues();
                    fileValues.put("remote_file_id", remoteFileId);
                    // Rows are matched by file id within this note. mNoteId is used here rather
                    // than localId; the two are the same in perform's calls.
                    mContext.getContentResolver().update(
                            NoteProvider.CONTENT_URI_FILES,
                            fileValues,
                            "file_id = ? and parent_id = ?",
                            new String[]{fileId, mNoteId});
                }
            }
        }
    }
}
