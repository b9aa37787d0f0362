/*
 * Attaches a local file to a note that already exists on the server, then writes the server's
 * reply back into the local note and file rows. perform() reads the note's remote id, version,
 * encrypt flag and saved token from the provider. If the remote id or version is empty, it returns
 * an empty result with no network call. Plain notes are sent in one note SET request (setNote).
 * Encrypted notes first get a valid token (checkToken/createToken), then send a polling SET and
 * poll its status every 5 seconds until the server reports it finished (pollingSetNote). Either
 * branch then calls parseNote with the returned data. mData is parsed once in the constructor and
 * read by every step.
 */
package com.zalvono.dsnote.tasks.pushactions;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zalvono.dsnote.callables.operations.Attachment;
import com.zalvono.dsnote.loaders.Result;
import com.zalvono.dsnote.net.ApiEncrypt;
import com.zalvono.dsnote.net.ApiNSNote;
import com.zalvono.dsnote.net.ApiNSNoteEncrypt;
import com.zalvono.dsnote.net.ApiNSNotePolling;
import com.zalvono.dsnote.net.ApiRequest;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.vos.api.AttachmentVo;
import com.zalvono.dsnote.vos.api.BasicVo;
import com.zalvono.dsnote.vos.api.EncryptVo;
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
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Each instance serves one note (mNoteId) and one attachment (mData), so it is built per push
 * action.
 */
public class CreateAttachmentAction {
    private static final String TAG = CreateAttachmentAction.class.getSimpleName();
    private static final String SZ_TASK_ID = "task_id";
    private static final String SZ_DEVICE = "device";
    private static final String SZ_COMMIT_MSG = "commit_msg";
    private static final String SZ_TOKEN = "token";
    private static final String SZ_CONTENT = "content";
    private static final String SZ_ATTACHMENT = "attachment";

    private static final String SZ_VERSION = "ver";
    private static final String SZ_PASSWORD = "password";
    private static final String SZ_OBJECT_ID = "object_id";
    private static final String SZ_DURATION = "duration";
    /**
     * Sent as the JSON-encoded duration parameter of the token CREATE request, inside the
     * encrypted parameter list.
     */
    private static final int TOKEN_DURATION = 600;

    private Context mContext;
    private String mNoteId;
    /**
     * Supplies the content text, the attachment descriptor fields and the upload path for the
     * request, and the path, type, ref and file id for the local file row update.
     */
    private Data mData;

    /**
     * data is the action's JSON payload, and Gson fills Data's private fields from matching keys.
     * Keys that are absent keep Java defaults: null, 0 or false.
     */
    public CreateAttachmentAction(Context context, String noteId, String data) {
        mContext = context;
        mNoteId = noteId;

        Gson gson = new Gson();
        mData = gson.fromJson(data, Data.class);
    }

    /**
     * The result wraps one of three things: the reply's note data, an empty NoteDataVo when there
     * is no remote note, or the IOException that ended the request.
     */
    public Result<NoteVo.NoteDataVo> perform() {
        String noteObjId  = null;
        String version    = null;
        int    encrypt    = 0;
        String token      = null;

        // get noteObjId and version
        Cursor cursor = mContext.getContentResolver().query(NoteProvider.CONTENT_URI_NOTES,
                new String[] { "remote_object_id", "version",
                    "encrypt", "token" },
                "object_id = ?", new String[] { mNoteId }, null);
        // Only the first matching row is read. If no row matches, noteObjId and version stay null
        // and the early return below is taken.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                noteObjId = cursor.getString(cursor
                        .getColumnIndex("remote_object_id"));
                version = cursor.getString(cursor.getColumnIndex("version"));
                encrypt = cursor.getInt(cursor.getColumnIndex("encrypt"));
                token = cursor.getString(cursor.getColumnIndex("token"));
            }
            cursor.close();
        }

        Result<NoteVo.NoteDataVo> result = null;
        if (TextUtils.isEmpty(noteObjId) || TextUtils.isEmpty(version)) {
            result = new Result<>(new NoteVo.NoteDataVo());
            return result;  // no remote note to attach to
        }

        try {
            NoteVo.NoteDataVo dataVo = null;
            // Only the value 1 takes the encrypted polling path; 0 or any other value uses the
            // direct note SET.
            if (encrypt == 1) {
                dataVo = pollingSetNote(noteObjId, token, version);
                parseNote(mNoteId, dataVo);
            } else {
                dataVo = setNote(noteObjId, version);
                parseNote(mNoteId, dataVo);
            }
            result = new Result<>(dataVo);
        } catch (IOException ioe) {
            Log.e(TAG, "CreateAttachmentAction:", ioe);
            result = new Result<>(ioe);
        }

        return result;
    }

    /**
     * Makes sure a valid token exists and stores it locally. It then submits the set as a polling
     * task and loops on SET_STATUS until the task finishes, then sends SET_STOP. It returns the
     * note data carried in the final status reply, or throws on a null or failed reply at any
     * step.
     */
    private NoteVo.NoteDataVo pollingSetNote(String noteObjId, String token, String version)
            throws IOException {
        // checkToken returns the same token when the server accepts it, otherwise a newly created
        // one. Any non-empty result is written back, even if unchanged, so the next push can reuse
        // it.
        token = checkToken(noteObjId, token); // check token

        if (!TextUtils.isEmpty(token)) { // update local token
            ContentValues cv = new ContentValues();
            cv.put("token", token);
            mContext.getContentResolver().update(NoteProvider.CONTENT_URI_NOTES, cv,
                    "object_id = ?",
                    new String[] { mNoteId });
        }

        // PollingSet
        ApiNSNotePolling<PollingVo> request = new ApiNSNotePolling<>(mContext,
                PollingVo.class);
        request.setApiName("SYNO.NoteStation.Note.Polling")
                .setApiMethod(ApiNSNotePolling.Method.SET)
                .setApiVersion(1);

        final Gson gson = new Gson();
        // Every parameter is JSON-encoded first, so a string id such as abc is sent as "abc" with
        // the quotes included.
        request.putParam(SZ_OBJECT_ID, gson.toJson(noteObjId));
        request.putParam(SZ_VERSION, gson.toJson(version));

        JsonObject obj = new JsonObject();
        obj.addProperty(SZ_DEVICE, Build.MODEL);
        request.putParam(SZ_COMMIT_MSG, gson.toJson(obj));

        request.putParam(SZ_TOKEN, gson.toJson(token));
        // Unlike setNote, content is always sent here. Gson encodes a null content as the text
        // null.
        request.putParam(SZ_CONTENT, gson.toJson(mData.getContent()));
        // The descriptor uses action "create" and kind "file", together with the format, ref and
        // path from mData. It is wrapped in a one-element array because the attachment parameter
        // carries a list.
        Attachment attach = new Attachment("create", "file", mData.getFormat(),
                mData.getRef(), mData.getPath());
        if (mData.isConvertThumb()) {
            attach.setConvert(true);
        }
        request.putParam(SZ_ATTACHMENT, gson.toJson(new Attachment[] { attach }));

        // The file is passed as a File object under the key file, next to the JSON parameters.
        final File file = new File(mData.getPath());
        request.putParam("file", file);

        PollingVo pollingVo = request.call();
        if (pollingVo == null) {
            throw new IOException("Empty PollingVo");
        }
        if (!pollingVo.isSuccess()) {
            final int errorCode = pollingVo.getError().getCode();
            Log.e(TAG, "CreateAttachmentAction: " + errorCode);
            throw ApiRequest.ErrorCode.fromErrorCode(errorCode);
        }

        // PollingSetStatus
        final PollingVo.PollingTaskDataVo dataVo = pollingVo.getData();
        // The task id names the server-side set job. Each status and stop request below refers to
        // it.
        final String taskId = dataVo.getTaskId();

        // Declared outside the loop so the code after the loop can report the last reply that
        // ended polling.
        PollingSetStatusVo statusVo;
        // Each iteration sends a new SET_STATUS request for the same taskId; a null or
        // unsuccessful reply ends the loop and is thrown as an error after it.
        while (true) {
            ApiNSNotePolling<PollingSetStatusVo> statusRequest = new ApiNSNotePolling<>(
                    mContext, PollingSetStatusVo.class);
            statusRequest.setApiName("SYNO.NoteStation.Note.Polling")
                         .setApiMethod(ApiNSNotePolling.Method.SET_STATUS)
                         .setApiVersion(1);
            statusRequest.putParam(SZ_TASK_ID, gson.toJson(taskId));
            statusVo = statusRequest.call();
            if (statusVo == null || !statusVo.isSuccess()) {
                break;
            }

            final PollingSetStatusVo.SetStatusDataVo statusDataVo = statusVo.getData();
            // When the task reports finished, a SET_STOP is sent for the task id and its reply is
            // not checked. The note data returned comes from the status reply, not from the stop
            // reply.
            if (statusDataVo.isFinish()) {
                ApiNSNotePolling<BasicVo> stopRequest = new ApiNSNotePolling<>(
                        mContext, BasicVo.class);
                stopRequest.setApiName("SYNO.NoteStation.Note.Polling")
                           .setApiMethod(ApiNSNotePolling.Method.SET_STOP)
                           .setApiVersion(1);
                stopRequest.putParam(SZ_TASK_ID, gson.toJson(taskId));
                stopRequest.call();
                return statusDataVo.getData();
            }
            // An interrupt only cuts this 5-second wait short and prints the stack trace. Polling
            // then goes on with the next status request.
            try {
                Thread.sleep(5000); // sleep 5 secs
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // The loop is left only through the break, so here statusVo is either null or an
        // unsuccessful reply.
        if (statusVo == null) {
            throw new IOException("Empty PollingSetStatusVo");
        }
        final int errorCode = statusVo.getError().getCode();
        Log.e(TAG, "CreateAttachmentAction: " + errorCode);
        throw ApiRequest.ErrorCode.fromErrorCode(errorCode);
    }

    /**
     * An empty token goes straight to createToken. Otherwise the token is sent to the Encrypt
     * CHECK API with the note's remote id. A null or failed reply is treated as an invalid token
     * and replaced with a new one, and a success returns the given token.
     */
    private String checkToken(String noteObjId, String token) throws IOException {
        if (TextUtils.isEmpty(token)) {
            token = createToken(noteObjId);
        } else {
            // check whether token is valid
            ApiNSNoteEncrypt<BasicVo> request = new ApiNSNoteEncrypt<>(mContext,
                    BasicVo.class);
            request.setApiName("SYNO.NoteStation.Note.Encrypt")
                    .setApiMethod(ApiNSNoteEncrypt.Method.CHECK)
                    .setApiVersion(1);

            final Gson gson = new Gson();
            request.putParam(SZ_OBJECT_ID, gson.toJson(noteObjId));
            request.putParam(SZ_TOKEN, gson.toJson(token));

            BasicVo basicVo = request.call();
            if (basicVo == null || !basicVo.isSuccess()) {
                token = createToken(noteObjId);
            }
        }
        return token;
    }

    /**
     * Builds a token request in two round trips. First it fetches the server's encryption info:
     * public key, cipher key, cipher token and server time. It then encrypts the object id, the
     * stored note password and the duration with that info, and sends them to the Encrypt CREATE
     * API, returning the token from the reply.
     */
    private String createToken(String noteObjId) throws IOException {
        final String password = NetUtils.getNotePassword(mContext, mNoteId);
        ApiEncrypt<EncryptVo> encryptRequest = new ApiEncrypt<>(mContext,
                EncryptVo.class);
        encryptRequest.setApiName("SYNO.API.Encryption")
                .setApiMethod(com.zalvono.dsnote.net.ApiEncrypt.Method.GET_INFO)
                .setApiVersion(1);

        final EncryptVo encryptVo = encryptRequest.call();
        if (encryptVo == null) {
            throw new IOException("Empty EncryptVo");
        }
        // A failed reply with no error block does not throw here. Execution continues to the data
        // check below.
        if (!encryptVo.isSuccess()) {
            final BasicVo.ErrorCodeVo errorCodeVo = encryptVo.getError();
            if (errorCodeVo != null) {
                throw ApiRequest.ErrorCode.fromErrorCode(errorCodeVo.getCode());
            }
        }

        final EncryptVo.CipherDataVo cipherDataVo = encryptVo.getData();
        if (cipherDataVo == null) {
            throw new IOException("Empty CipherDataVo");
        }

        List<NameValuePair> params = new ArrayList<>();

        final Gson gson = new Gson();
        params.add(new BasicNameValuePair(SZ_OBJECT_ID, gson.toJson(noteObjId)));
        params.add(new BasicNameValuePair(SZ_PASSWORD, gson.toJson(password)));
        params.add(new BasicNameValuePair(SZ_DURATION, gson.toJson(TOKEN_DURATION)));
        CgiEncryption encrypt = new CgiEncryption();
        encrypt.setPublicKeyFromB64PKCS(cipherDataVo.getPublicKey());
        encrypt.setCipherText(cipherDataVo.getCipherKey());
        encrypt.setCipherToken(cipherDataVo.getCipherToken());
        // Time bias is server seconds minus local epoch seconds. For example, a server time of
        // 5000 against a local 4900 gives a bias of 100.
        int timeBias = cipherDataVo.getServerTime()
                - (int) (System.currentTimeMillis() / 1000);
        encrypt.setTimeBias(timeBias);
        // The plain list is replaced by the encrypted one, so only the encrypted form of the
        // password reaches createRequest.
        params = encrypt.encryptFromParamList(params);

        ApiNSNoteEncrypt<TokenVo> createRequest = new ApiNSNoteEncrypt<>(mContext,
                TokenVo.class);
        createRequest.setApiName("SYNO.NoteStation.Note.Encrypt")
                .setApiMethod(com.zalvono.dsnote.net.ApiNSNoteEncrypt.Method.CREATE)
                .setApiVersion(1)
                .addParams(params);

        final TokenVo tokenVo = createRequest.call();
        if (tokenVo == null) {
            throw new IOException("Empty TokenVo");
        }

        if (!tokenVo.isSuccess()) {
            final BasicVo.ErrorCodeVo errorCodeVo = tokenVo.getError();
            if (errorCodeVo != null) {
                throw ApiRequest.ErrorCode.fromErrorCode(errorCodeVo.getCode());
            }
        }

        // Reached on success, or on a failed reply that had no error block.
        return tokenVo.getData().getToken();
    }

    /**
     * Sends one note SET carrying the base version, the commit message with the device model, the
     * optional content, the create descriptor and the file. It returns the reply's note data, or
     * throws the error code mapped by ApiRequest.ErrorCode.
     */
    private NoteVo.NoteDataVo setNote(String noteObjId, String version) throws IOException {
        ApiNSNote<NoteVo> request = new ApiNSNote<>(mContext, NoteVo.class);
        request.setApiName("SYNO.NoteStation.Note")
                .setApiMethod(com.zalvono.dsnote.net.ApiNSNote.Method.SET)
                .setApiVersion(1);

        final Gson gson = new Gson();
        request.putParam(SZ_OBJECT_ID, gson.toJson(noteObjId));
        request.putParam(SZ_VERSION, gson.toJson(version));
        JsonObject obj = new JsonObject();
        obj.addProperty(SZ_DEVICE, Build.MODEL);
        request.putParam(SZ_COMMIT_MSG, gson.toJson(obj));

        // content is only sent when there is any
        String content = mData.getContent();
        if (!TextUtils.isEmpty(content)) {
            request.putParam(SZ_CONTENT, gson.toJson(content));
        }
        Attachment attach = new Attachment("create", "file", mData.getFormat(),
                mData.getRef(), mData.getPath());
        if (mData.isConvertThumb()) {
            attach.setConvert(true);
        }
        request.putParam(SZ_ATTACHMENT, gson.toJson(new Attachment[] { attach }));

        final File file = new File(mData.getPath());
        request.putParam("file", file);

        final NoteVo noteVo = request.call();
        // A null reply is thrown as an IOException.
        if (noteVo == null) {
            throw new IOException("Empty NoteVo");
        }
        if (noteVo.isSuccess()) {
            return noteVo.getData();
        }
        // Failure path: the server's numeric error code is logged and turned into the exception
        // that perform catches as an IOException.
        final int errorCode = noteVo.getError().getCode();
        Log.e(TAG, "CreateAttachmentAction: " + errorCode);
        throw ApiRequest.ErrorCode.fromErrorCode(errorCode);
    }

    /**
     * Each attachment key in the reply is a remote file id. Keys already present in the files
     * table are skipped. For each new key, the remote id plus mData's path, type and ref are
     * written to the file row matching mData's file id under this note. If a reply holds several
     * new keys, each update hits that same row and the last one stays.
     */
    private void parseNote(String noteId, NoteVo.NoteDataVo dataVo) {
        if (null != dataVo) {
            final HashMap<String, AttachmentVo> attachmentMap = dataVo.getAttachment();
            if (attachmentMap != null) {
                Set<Map.Entry<String, AttachmentVo>> entrySet = attachmentMap.entrySet();
                Iterator<Map.Entry<String, AttachmentVo>> iter = entrySet.iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, AttachmentVo> entry = iter.next();
                    String remoteFileId = entry.getKey();
                    // A null cursor skips the key entirely, so no local file row is updated for
                    // it.
                    Cursor cursor = mContext.getContentResolver().query(NoteProvider.CONTENT_URI_FILES, new String[] { "_id" }, "remote_file_id = ?", new String[] { remoteFileId }, null);
                    if (null != cursor) {
                        if (cursor.getCount() > 0) { // remote_file_id already exists
                            cursor.close();
                            continue;
                        }
                        String fileId = mData.getFileId();
                        String path = mData.getPath();
                        String type = mData.getType();
                        String ref = mData.getRef();

                        ContentValues cv = new ContentValues();
                        cv.put("remote_file_id", remoteFileId);
                        cv.put("path", path);
                        cv.put("type", type);
                        cv.put("ref", ref);

                        mContext.getContentResolver().update(NoteProvider.CONTENT_URI_FILES, cv, "file_id = ? and parent_id = ?", new String[] { fileId, mNoteId });
                        cursor.close();
                    }
                }
            }

            // Runs whenever dataVo is non-null, even with no attachment map. This stores the
            // server's new version and times, which are used as the base version for the next
            // push.
            ContentValues cv = new ContentValues();
            cv.put("version", dataVo.getVer());
            cv.put("mtime", dataVo.getMtime());
            cv.put("ctime", dataVo.getCtime());
            mContext.getContentResolver().update(NoteProvider.CONTENT_URI_NOTES, cv,
                    "object_id = ? ", new String[] { noteId });
        }
    }

    /**
     * Gson target for the constructor's JSON payload. The two constructors build the same shape in
     * code.
     */
    public static class Data {
        private String content;
        private String fileId;
        private String name;
        private String type;
        private String format;
        private String path;
        private String ref;
        private long ctime;
        private long mtime;
        private boolean convertThumb;

        public String getContent() {
            return content;
        }

        public String getFileId() {
            return fileId;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public String getFormat() {
            return format;
        }

        public String getPath() {
            return path;
        }

        public String getRef() {
            return ref;
        }

        public long getCtime() {
            return ctime;
        }

        public long getMtime() {
            return mtime;
        }

        public boolean isConvertThumb() {
            return convertThumb;
        }

        /**
         * Shorthand that leaves ref null and thumbnail conversion off.
         */
        public Data(String content, String fileId, String name, String type, String format,
                String path) {
            this(content, fileId, name, type, format, path, null, false);
        }

        public Data(String content, String fileId, String name, String type, String format,
                String path, String ref, boolean convertThumb) {
            this.content = content;
            this.fileId = fileId;
            this.name = name;
            this.type = type;
            this.format = format;
            this.path = path;
            this.ref = ref;
            this.convertThumb = convertThumb;
        }

    }
}
