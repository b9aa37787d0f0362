/*
 * Sends a locally edited note to the server and writes the server's reply back into the local note
 * and file tables. The constructor parses the edit into Data, and perform reads the note row's
 * remote id, version, encrypt flag and token to pick a path. Encrypted notes that have file
 * entries go through pollingSetNote, which gets a valid token from checkToken or createToken,
 * starts a server task and polls it until it finishes. Every other note goes through the single
 * setNote request. Both paths hand the returned note to parseNote and then remove temporary upload
 * files; mContext, mNoteId and mData are shared by every step.
 */
package com.zalvono.dsnote.tasks.pushactions;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zalvono.dsnote.callables.operations.Attachment;
import com.zalvono.dsnote.exceptions.ErrorCodeException;
import com.zalvono.dsnote.loaders.Result;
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
import com.zalvono.dsnote.vos.api.NoteVo;
import com.zalvono.dsnote.vos.api.NoteVoV2;
import com.zalvono.dsnote.vos.api.PollingSetStatusVo;
import com.zalvono.dsnote.vos.api.PollingVo;
import com.zalvono.dsnote.vos.api.TokenVo;
import com.zalvono.lib.util.CgiEncryption;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SetPaintingAction {
    /**
     * Log tag for every error logged in this class.
     */
    private static final String TAG = SetPaintingAction.class.getSimpleName();
    /**
     * Request parameter names. Each value is JSON-encoded with Gson before being put, so strings
     * reach the server quoted, e.g. a title of ab is sent as "ab".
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
    private static final String SZ_SOURCE_URL = "source_url";
    private static final String SZ_ATTACHMENT = "attachment";
    private static final String SZ_TOKEN = "token";
    private static final String SZ_PASSWORD = "password";
    private static final String SZ_DURATION = "duration";
    private static final String SZ_TASK_ID = "task_id";
    private static final String SZ_OBJECT_ID = "object_id";
    private static final String SZ_VER = "ver";
    private static final String SZ_PARENT_ID = "parent_id";
    private static final String SZ_DEVICE = "device";
    private static final String SZ_COMMIT_MSG = "commit_msg";

    /**
     * Sent as the duration parameter of the token-creation request in createToken.
     */
    private static final int TOKEN_DURATION = 600;

    /**
     * Used for the content resolver, preferences and each API request.
     */
    private Context mContext;
    /**
     * Local object_id of the note; selects the note row and, in parseNote, the parent of file
     * rows.
     */
    private String mNoteId;
    /**
     * Edit payload parsed once in the constructor and read by every request builder.
     */
    private Data mData;

    /**
     * Gson maps JSON keys to Data fields by field name, so the keys must match exactly, e.g.
     * "source_url", "tag" and "fileInfos"; keys absent from the JSON leave their fields at Java
     * defaults (null or 0).
     */
    public SetPaintingAction(final Context context, final String noteId, final String rawData) {
        mContext = context;
        mNoteId = noteId;
        Gson gson = new Gson();
        mData = gson.fromJson(rawData, Data.class);
    }

    /**
     * Runs the whole push synchronously, with blocking network calls and sleeps. It returns a
     * Result holding the server's note data, a Result holding the IOException that stopped it, or
     * an empty NoteDataVo when the local row lacks a remote id or version.
     */
    public Result<NoteVo.NoteDataVo> perform() {
        Result<NoteVo.NoteDataVo> result;
        // Stay null or 0 when no row matches, which sends control to the else branch below.
        String remoteObjId = null;
        String version = null;
        String token = null;
        int encrypted = 0;

        // Only the first matching row is read; the cursor is closed whether or not a row was
        // found.
        Cursor cursor = mContext.getContentResolver()
                .query(NoteProvider.CONTENT_URI_NOTES,
                        new String[] { "remote_object_id", "version", "encrypt", "token" },
                        "object_id = ?", new String[] { mNoteId }, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                remoteObjId = cursor.getString(cursor.getColumnIndex("remote_object_id"));
                version = cursor.getString(cursor.getColumnIndex("version"));
                encrypted = cursor.getInt(cursor.getColumnIndex("encrypt"));
                token = cursor.getString(cursor.getColumnIndex("token"));
            }

            cursor.close();
        }

        // A note is pushed only when both the remote id and the version are non-empty; otherwise
        // nothing is sent.
        if (!TextUtils.isEmpty(remoteObjId) && !TextUtils.isEmpty(version)) {
            try {
                NoteVo.NoteDataVo noteDataVo;
                List<FileInfo> fileInfoList = mData.getFileInfos();
                // The polling path needs both encrypt == 1 and at least one FileInfo. An encrypted
                // note with an empty or null fileInfos list goes through setNote instead.
                if (encrypted == 1 && fileInfoList != null && fileInfoList.size() > 0) {
                    noteDataVo = pollingSetNote(remoteObjId, token, version);
                    parseNote(mNoteId, noteDataVo);

                    // After an encrypted push, this preference (false by default) decides whether
                    // the note's local attachment and thumbnail folders are removed.
                    boolean delete = PreferenceManager.getDefaultSharedPreferences(mContext)
                            .getBoolean("delete_attachments_when_leave_encrypt", false);
                    if (delete) {
                        deleteAttachFiles();
                    }
                } else {
                    noteDataVo = setNote(remoteObjId, version);
                    parseNote(mNoteId, noteDataVo);
                }
                // Reached only on success; when an IOException is caught below, temporary files
                // are left in place.
                deleteTempFilesIfNecessary();

                result = new Result<>(noteDataVo);
            } catch (IOException ioe) {
                Log.e(TAG, "SetNoteAction: ", ioe);
                result = new Result<>(ioe);
            }
        } else {
            // Temporary files are also removed when nothing was sent.
            deleteTempFilesIfNecessary();

            result = new Result<>(new NoteVo.NoteDataVo());
        }

        return result;
    }

    /**
     * Deletes only original file paths that start with NoteUtils.TEMP_PATH, so files outside that
     * prefix are never removed; a null fileInfos list does nothing.
     */
    private void deleteTempFilesIfNecessary() {
        List<FileInfo> fileInfoList = mData.getFileInfos();
        if (fileInfoList != null) {
            for (FileInfo fileInfo : fileInfoList) {
                if (fileInfo.origFilePath != null && fileInfo.origFilePath.startsWith(NoteUtils.TEMP_PATH)) {
                    NoteUtils.delete(fileInfo.origFilePath);
                }
            }
        }
    }

    /**
     * Removes both the attachment folder and the thumbnail folder that belong to this note.
     */
    private void deleteAttachFiles() {
        String path = NoteUtils.getAttachmentFolder(mNoteId);
        NoteUtils.delete(path);

        path = NoteUtils.getThumbFolder(mNoteId);
        NoteUtils.delete(path);
    }

    /**
     * Steps run in a fixed order: refresh the token, send SET with the note fields and files, read
     * the task id, poll SET_STATUS every 5 seconds, and on success send SET_STOP and return the
     * note data from the status reply. Any server error code is turned into an exception and
     * thrown.
     */
    private NoteVo.NoteDataVo pollingSetNote(String remoteObjId, String token,
            String version) throws IOException {
        // checkToken may replace the stored token. A non-empty result is saved to the note row so
        // the next push can reuse it; an empty one is not saved but is still sent.
        token = checkToken(remoteObjId, token);
        if (!TextUtils.isEmpty(token)) {
            ContentValues cv = new ContentValues();
            cv.put("token", token);
            mContext.getContentResolver().update(NoteProvider.CONTENT_URI_NOTES, cv,
                    "object_id = ?", new String[] { mNoteId });
        }

        String taskId;
        ApiNSNotePolling request = new ApiNSNotePolling(mContext);
        request.setApiName("SYNO.NoteStation.Note.Polling")
                .setApiMethod(ApiNSNotePolling.Method.SET)
                .setApiVersion(1);
        Gson gson = new Gson();
        request.putParam(SZ_OBJECT_ID, gson.toJson(remoteObjId));
        request.putParam(SZ_VER, gson.toJson(version));
        request.putParam(SZ_TOKEN, gson.toJson(token));

        // Fields that are empty, zero or null in Data are left out of the request; ctime and mtime
        // of 0 count as unset. Unlike setNote, this request never sends brief.
        String content = mData.getContent();
        if (!TextUtils.isEmpty(content)) {
            request.putParam(SZ_CONTENT, gson.toJson(content));
        }
        long ctime = mData.getCtime();
        if (ctime != 0) {
            request.putParam(SZ_CTIME, gson.toJson(ctime));
        }
        Boolean encrypt = mData.isEncrypt();
        if (encrypt != null) {
            request.putParam(SZ_ENCRYPT, gson.toJson(encrypt));
        }
        Double latitude = mData.getLatitude();
        if (latitude != null) {
            request.putParam(SZ_LATITUDE, gson.toJson(latitude));
        }
        Double longitude = mData.getLongitude();
        if (longitude != null) {
            request.putParam(SZ_LONGITUDE, gson.toJson(longitude));
        }
        String location = mData.getLocation();
        if (!TextUtils.isEmpty(location)) {
            request.putParam(SZ_LOCATION, gson.toJson(location));
        }
        long mtime = mData.getMtime();
        if (mtime != 0) {
            request.putParam(SZ_MTIME, gson.toJson(mtime));
        }
        List<String> tags = mData.getTags();
        if (tags != null && tags.size() > 0) {
            request.putParam(SZ_TAG, gson.toJson(tags));
        }
        String title = mData.getTitle();
        if (!TextUtils.isEmpty(title)) {
            request.putParam(SZ_TITLE, gson.toJson(title));
        }
        String source_url = mData.getSourceURL();
        if (!TextUtils.isEmpty(source_url)) {
            request.putParam(SZ_SOURCE_URL, gson.toJson(source_url));
        }
        // parentId is a local notebook id and is sent only after Utils maps it to a non-empty
        // remote id; otherwise the parent is omitted.
        if (!TextUtils.isEmpty(mData.getParentId())) {
            String remoteFolderId = Utils.getRemoteNotebookId(mContext, mData.getParentId());
            if (!TextUtils.isEmpty(remoteFolderId)) {
                request.putParam(SZ_PARENT_ID, gson.toJson(remoteFolderId));
            }
        }

        // Sent as the JSON object {"device": <Build.MODEL>}.
        JsonObject commitMsg = new JsonObject();
        commitMsg.addProperty(SZ_DEVICE, Build.MODEL);
        request.putParam(SZ_COMMIT_MSG, gson.toJson(commitMsg));

        // Attachments take two passes over the same list: the first builds a JSON descriptor per
        // file, the second adds each file body as its own parameter.
        List<FileInfo> fileInfoList = mData.getFileInfos();
        if (fileInfoList != null) {
            List<Attachment> attachmentList = new ArrayList<Attachment>();
            for (FileInfo fileInfo : fileInfoList) {
                // Stays empty for delete entries, which do not look at the disk.
                String fileName = "";
                // For create and modify, origFilePath wins over filePath; when that file does not
                // exist the entry is skipped entirely, with no descriptor and, in the second pass,
                // no upload.
                if (fileInfo.action.equals("create") || fileInfo.action.equals("modify")) {
                    String filePath;
                    if (!TextUtils.isEmpty(fileInfo.origFilePath)) {
                        filePath = fileInfo.origFilePath;
                    } else {
                        filePath = fileInfo.filePath;
                    }

                    File file = new File(filePath);
                    if (file.exists()) {
                        fileName = file.getName();
                    } else {
                        continue;
                    }
                }

                Attachment attachment = new Attachment();
                attachment.setAction(fileInfo.action);
                // There is no default case, so an action other than these three still adds an
                // Attachment with only its action set.
                switch (fileInfo.action) {
                    case "create":
                        // The name is the decimal text of the file name's String hash, e.g. "ab"
                        // gives 97*31+98 = 3105, sent as "3105"; a negative hash gives a leading
                        // minus sign.
                        attachment.setName(Integer.toString(fileName.hashCode()));
                        attachment.setFormat("raw");
                        attachment.setRef(fileInfo.ref);
                        attachment.setConvert(fileInfo.needThumb);
                        // The local fileId travels as extra; parseNote reads it back from the
                        // reply to match remote file ids to local file rows.
                        attachment.setExtra(fileInfo.fileId);
                        break;
                    case "modify":
                        attachment.setName(Integer.toString(fileName.hashCode()));
                        // Unlike create, modify also carries the existing remote file id.
                        attachment.setFileId(fileInfo.remoteFileId);
                        attachment.setFormat("raw");
                        attachment.setRef(fileInfo.ref);
                        attachment.setConvert(fileInfo.needThumb);
                        attachment.setExtra(fileInfo.fileId);
                        break;
                    case "delete":
                        // A delete entry sends the remote file id as both its name and its file
                        // id.
                        attachment.setName(fileInfo.remoteFileId);
                        attachment.setFileId(fileInfo.remoteFileId);
                        break;
                }

                attachmentList.add(attachment);
            }

            // All descriptors go as one JSON array; a list whose files are all missing sends [].
            request.putParam(SZ_ATTACHMENT, gson.toJson(attachmentList));
            // Repeats the first pass's action filter and path choice, so the uploaded files match
            // the descriptors that were built.
            for (FileInfo fileInfo : fileInfoList) {
                if (!fileInfo.action.equals("create") && !fileInfo.action.equals("modify")) {
                    continue;
                }

                String filePath;
                if (!TextUtils.isEmpty(fileInfo.origFilePath)) {
                    filePath = fileInfo.origFilePath;
                } else {
                    filePath = fileInfo.filePath;
                }

                File file = new File(filePath);
                if (file.exists()) {
                    // Each existing file is attached under its FileInfo.filename key.
                    request.putParam(fileInfo.filename, file);
                }
            }
        }

        // A null reply object is turned into an IOException at the end of this block.
        PollingVo vo = request.call(PollingVo.class);
        if (vo != null) {
            BasicVo.ErrorCodeVo errorCodeVo = vo.getError();
            if (errorCodeVo != null) {
                int errorCode = errorCodeVo.getCode();
                Log.e(TAG, "pollingSetNote: " + errorCode);
                throw ApiRequest.ErrorCode.fromErrorCode(errorCode);
            } else {
                // The task id from SET is the only link between the start request and the status
                // polls.
                taskId = vo.getData().getTaskId();
                // poll the task status every 5 seconds until the server finishes it
                while (true) {
                    // A fresh request object is built for every poll.
                    ApiNSNotePolling requestSetStatus = new ApiNSNotePolling(mContext);
                    requestSetStatus.setApiName("SYNO.NoteStation.Note.Polling")
                            .setApiMethod(ApiNSNotePolling.Method.SET_STATUS)
                            .setApiVersion(1);
                    requestSetStatus.putParam(SZ_TASK_ID, gson.toJson(taskId));

                    PollingSetStatusVo statusVo = requestSetStatus.call(PollingSetStatusVo.class);
                    if (statusVo != null) {
                        errorCodeVo = statusVo.getError();
                        if (errorCodeVo != null) {
                            int errorCode = errorCodeVo.getCode();
                            Log.e(TAG, "pollingSetNote: " + errorCode);
                            throw ApiRequest.ErrorCode.fromErrorCode(errorCode);
                        } else {
                            PollingSetStatusVo.SetStatusDataVo setStatusDataVo = statusVo.getData();
                            // While the task is unfinished the thread sleeps 5000 ms and polls
                            // again; if it is interrupted the trace is printed and polling goes
                            // on. A finished but failed task throws its error code.
                            if (setStatusDataVo.isFinish()) {
                                if (setStatusDataVo.isSuccess()) {
                                    // SET_STOP is sent with the same task id before returning; its
                                    // reply is not checked.
                                    requestSetStatus = new ApiNSNotePolling(mContext);
                                    requestSetStatus.setApiName("SYNO.NoteStation.Note.Polling")
                                            .setApiMethod(ApiNSNotePolling.Method.SET_STOP)
                                            .setApiVersion(1);
                                    requestSetStatus.putParam(SZ_TASK_ID, gson.toJson(taskId));
                                    requestSetStatus.call(BasicVo.class);

                                    return setStatusDataVo.getData();
                                } else {
                                    int errorCode = setStatusDataVo.getError().getCode();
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
                    } else {
                        // A null status reply ends polling with an IOException.
                        throw new IOException("empty value object");
                    }
                }
            }
        } else {
            throw new IOException("empty value object");
        }
    }

    /**
     * An empty token is replaced by a new one right away. A non-empty token is checked with
     * Encrypt CHECK and replaced when the reply is null or not successful; otherwise it is
     * returned unchanged.
     */
    private String checkToken(String remoteObjId, String token) throws IOException {
        if (TextUtils.isEmpty(token)) {
            token = createToken(remoteObjId);
        } else {
            ApiNSNoteEncrypt request = new ApiNSNoteEncrypt(mContext);
            request.setApiName("SYNO.NoteStation.Note.Encrypt")
                    .setApiMethod(ApiNSNoteEncrypt.Method.CHECK)
                    .setApiVersion(1);
            Gson gson = new Gson();
            request.putParam(SZ_OBJECT_ID, gson.toJson(remoteObjId));
            request.putParam(SZ_TOKEN, gson.toJson(token));

            BasicVo vo = request.call(BasicVo.class);
            if (vo == null || !vo.isSuccess()) {
                token = createToken(remoteObjId);
            }
        }

        return token;
    }

    /**
     * Two calls in order: GET_INFO fetches the server's public key, cipher key, cipher token and
     * server time, then CREATE sends object_id, password and duration encrypted with them. A null
     * reply, a null data block or an error code at either step throws.
     */
    private String createToken(String remoteObjId) throws IOException {
        // The password comes from the pushed Data and goes into the params only in encrypted form
        // below.
        String password = mData.getPassword();

        ApiEncrypt encryptRequest = new ApiEncrypt(mContext);
        encryptRequest.setApiName("SYNO.API.Encryption")
                .setApiMethod(ApiEncrypt.Method.GET_INFO)
                .setApiVersion(1);
        EncryptVo encryptVo = encryptRequest.call(EncryptVo.class);
        if (encryptVo == null) {
            throw new IOException("Empty EncryptVo");
        }
        BasicVo.ErrorCodeVo errorCode = encryptVo.getError();
        if (errorCode != null) {
            throw ApiRequest.ErrorCode.fromErrorCode(errorCode.getCode());
        }
        EncryptVo.CipherDataVo cipherDataVo = encryptVo.getData();
        if (cipherDataVo == null) {
            throw new IOException("Empty CipherDataVo");
        }

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        Gson gson = new Gson();
        params.add(new BasicNameValuePair(SZ_OBJECT_ID, gson.toJson(remoteObjId)));
        params.add(new BasicNameValuePair(SZ_PASSWORD, gson.toJson(password)));
        params.add(new BasicNameValuePair(SZ_DURATION, gson.toJson(TOKEN_DURATION)));

        CgiEncryption cgiEncryption = new CgiEncryption();
        cgiEncryption.setPublicKeyFromB64PKCS(cipherDataVo.getPublicKey());
        cgiEncryption.setCipherText(cipherDataVo.getCipherKey());
        cgiEncryption.setCipherToken(cipherDataVo.getCipherToken());
        // Offset in seconds between server and device clocks, e.g. server time 1000 and device
        // time 990 give 10; the device's milliseconds are divided by 1000 and cast to int before
        // subtracting.
        int timeBias = cipherDataVo.getServerTime() - (int) (System.currentTimeMillis() / 1000);
        cgiEncryption.setTimeBias(timeBias);
        // The plain list is replaced by the encrypted list that CgiEncryption returns, and only
        // that list is sent.
        params = cgiEncryption.encryptFromParamList(params);

        ApiNSNoteEncrypt createRequest = new ApiNSNoteEncrypt(mContext);
        createRequest.setApiName("SYNO.NoteStation.Note.Encrypt")
                .setApiMethod(ApiNSNoteEncrypt.Method.CREATE)
                .setApiVersion(1)
                .addParams(params);
        TokenVo tokenVo = createRequest.call(TokenVo.class);
        if (tokenVo == null) {
            throw new IOException("Empty TokenVo");
        }
        errorCode = tokenVo.getError();
        if (errorCode != null) {
            throw ApiRequest.ErrorCode.fromErrorCode(errorCode.getCode());
        } else {
            // Returned to checkToken, which passes it back for pollingSetNote to store and send.
            return tokenVo.getData().getToken();
        }
    }

    /**
     * A single SET request (API version 2) with the same fields as the polling path plus brief. It
     * returns the first NoteDataVo in the reply's data list.
     */
    private NoteVo.NoteDataVo setNote(String remoteObjId, String version) throws IOException {
        ApiNSNote request = new ApiNSNote(mContext);
        request.setApiName("SYNO.NoteStation.Note")
                .setApiMethod(ApiNSNote.Method.SET)
                .setApiVersion(2);
        Gson gson = new Gson();
        request.putParam(SZ_OBJECT_ID, gson.toJson(remoteObjId));
        request.putParam(SZ_VER, gson.toJson(version));

        String brief = mData.getBrief();
        if (!TextUtils.isEmpty(brief)) {
            request.putParam(SZ_BRIEF, gson.toJson(brief));
        }
        String content = mData.getContent();
        if (!TextUtils.isEmpty(content)) {
            request.putParam(SZ_CONTENT, gson.toJson(content));
        }
        long ctime = mData.getCtime();
        if (ctime != 0) {
            request.putParam(SZ_CTIME, gson.toJson(ctime));
        }
        Boolean encrypt = mData.isEncrypt();
        if (encrypt != null) {
            request.putParam(SZ_ENCRYPT, gson.toJson(encrypt));
        }
        Double latitude = mData.getLatitude();
        if (latitude != null) {
            request.putParam(SZ_LATITUDE, gson.toJson(latitude));
        }
        Double longitude = mData.getLongitude();
        if (longitude != null) {
            request.putParam(SZ_LONGITUDE, gson.toJson(longitude));
        }
        String location = mData.getLocation();
        if (!TextUtils.isEmpty(location)) {
            request.putParam(SZ_LOCATION, gson.toJson(location));
        }
        long mtime = mData.getMtime();
        if (mtime != 0) {
            request.putParam(SZ_MTIME, gson.toJson(mtime));
        }
        List<String> tags = mData.getTags();
        if (tags != null && tags.size() > 0) {
            request.putParam(SZ_TAG, gson.toJson(tags));
        }
        String title = mData.getTitle();
        if (!TextUtils.isEmpty(title)) {
            request.putParam(SZ_TITLE, gson.toJson(title));
        }
        String source_url = mData.getSourceURL();
        if (!TextUtils.isEmpty(source_url)) {
            request.putParam(SZ_SOURCE_URL, gson.toJson(source_url));
        }
        if (!TextUtils.isEmpty(mData.getParentId())) {
            String remoteFolderId = Utils.getRemoteNotebookId(mContext, mData.getParentId());
            if(!TextUtils.isEmpty(remoteFolderId)) {
                request.putParam(SZ_PARENT_ID, gson.toJson(remoteFolderId));
            }
        }

        JsonObject commitMsg = new JsonObject();
        commitMsg.addProperty(SZ_DEVICE, Build.MODEL);
        request.putParam(SZ_COMMIT_MSG, gson.toJson(commitMsg));

        List<FileInfo> fileInfoList = mData.getFileInfos();
        if (fileInfoList != null) {
            List<Attachment> attachmentList = new ArrayList<Attachment>();
            for (FileInfo fileInfo : fileInfoList) {
                String fileName = "";
                if (fileInfo.action.equals("create") || fileInfo.action.equals("modify")) {
                    String filePath;
                    if (!TextUtils.isEmpty(fileInfo.origFilePath)) {
                        filePath = fileInfo.origFilePath;
                    } else {
                        filePath = fileInfo.filePath;
                    }

                    File file = new File(filePath);
                    if (file.exists()) {
                        fileName = file.getName();
                    } else {
                        continue;
                    }
                }

                Attachment attachment = new Attachment();
                attachment.setAction(fileInfo.action);
                switch (fileInfo.action) {
                    case "create":
                        attachment.setName(Integer.toString(fileName.hashCode()));
                        attachment.setFormat("raw");
                        attachment.setRef(fileInfo.ref);
                        attachment.setConvert(fileInfo.needThumb);
                        attachment.setExtra(fileInfo.fileId);
                        break;
                    case "modify":
                        attachment.setName(Integer.toString(fileName.hashCode()));
                        attachment.setFileId(fileInfo.remoteFileId);
                        attachment.setFormat("raw");
                        attachment.setRef(fileInfo.ref);
                        attachment.setConvert(fileInfo.needThumb);
                        attachment.setExtra(fileInfo.fileId);
                        break;
                    case "delete":
                        attachment.setName(fileInfo.remoteFileId);
                        attachment.setFileId(fileInfo.remoteFileId);
                        break;
                }

                attachmentList.add(attachment);
            }

            request.putParam(SZ_ATTACHMENT, gson.toJson(attachmentList));
            for (FileInfo fileInfo : fileInfoList) {
                if (!fileInfo.action.equals("create") && !fileInfo.action.equals("modify")) {
                    continue;
                }

                String filePath;
                if (!TextUtils.isEmpty(fileInfo.origFilePath)) {
                    filePath = fileInfo.origFilePath;
                } else {
                    filePath = fileInfo.filePath;
                }

                File file = new File(filePath);
                if (file.exists()) {
                    request.putParam(fileInfo.filename, file);
                }
            }
        }

        // An error code in the reply is thrown; a null reply, null data or empty list falls
        // through to the unknown-error exception at the end.
        NoteVoV2 vo = request.call(NoteVoV2.class);
        if (vo != null) {
            BasicVo.ErrorCodeVo errorCodeVo = vo.getError();
            if (errorCodeVo != null) {
                int errorCode = errorCodeVo.getCode();
                Log.e(TAG, "setNote: " + errorCode);
                throw ApiRequest.ErrorCode.fromErrorCode(errorCode);
            } else {
                NoteVoV2.NoteDataVoV2 dataVoV2 = vo.getData();
                if (dataVoV2 != null) {
                    List<NoteVo.NoteDataVo> dataVos = dataVoV2.getData();
                    // When the reply holds several notes, only the first is used.
                    if (dataVos != null && dataVos.size() >= 1) {
                        return dataVos.get(0);
                    }
                }
            }
        }

        throw new ErrorCodeException(ApiRequest.ErrorCode.WEBAPI_ERR_UNKNOWN);
    }

    /**
     * Copies the server's version, mtime and ctime into the note row. For each returned
     * attachment, the map key is the remote file id and extra is the local fileId that was sent;
     * the file row with that file_id under this note gets the remote id. A null noteDataVo changes
     * nothing.
     */
    private void parseNote(String noteId, NoteVo.NoteDataVo noteDataVo) {
        if (noteDataVo != null) {
            ContentValues cv = new ContentValues();
            cv.put("version", noteDataVo.getVer());
            cv.put("mtime", noteDataVo.getMtime());
            cv.put("ctime", noteDataVo.getCtime());

            mContext.getContentResolver().update(NoteProvider.CONTENT_URI_NOTES, cv,
                    "object_id = ? ", new String[] { noteId });

            HashMap<String, AttachmentVo> map = noteDataVo.getAttachment();
            if (map != null) {
                Set<Map.Entry<String, AttachmentVo>> entrys = map.entrySet();
                for (Map.Entry<String, AttachmentVo> entry : entrys) {
                    String remoteFileId = entry.getKey();
                    AttachmentVo attachVo = entry.getValue();
                    String fileId = attachVo.getExtra();

                    ContentValues cv1 = new ContentValues();
                    cv1.put("remote_file_id", remoteFileId);
                    // Matches on both file_id and parent_id, so a file row under a different note
                    // with the same file_id is not changed.
                    mContext.getContentResolver().update(NoteProvider.CONTENT_URI_FILES, cv1,
                            "file_id = ? and parent_id = ?",
                            new String[] { fileId, mNoteId });
                }
            }
        }
    }

    /**
     * Gson-filled edit payload. Only ctime and mtime are primitives, so 0 stands for unset; the
     * other scalars are boxed or strings, so null stands for unset.
     */
    public static class Data {
        private String brief;
        private String content;
        private long ctime;
        private Boolean encrypt;
        private Double latitude;
        private Double longitude;
        private String location;
        private long mtime;
        /**
         * Read by getOwner only; no method in this class calls it.
         */
        private long owner;
        private String parentId;
        /**
         * Read by getPerm only; no method in this class calls it.
         */
        private String perm;
        /**
         * Held in a field named tag so that it matches the JSON key "tag"; getTags and setTags
         * expose it.
         */
        private List<String> tag;
        private String title;
        private String source_url;
        private List<FileInfo> fileInfos;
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
         * Returns the boxed value, null when the JSON has no encrypt key, in which case no encrypt
         * parameter is sent.
         */
        public Boolean isEncrypt() {
            return encrypt;
        }

        /**
         * Takes a primitive, so once set the value is never null again.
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

        /**
         * Has no setter; only Gson parsing fills mtime.
         */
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

        public void setTags(List<String> tags) {
            tag = tags;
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
}
