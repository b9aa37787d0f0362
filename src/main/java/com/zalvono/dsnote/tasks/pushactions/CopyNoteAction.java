/*
 * Pushes a local note copy to the server, then stores the server's id, version and times on the
 * destination note's local row. perform resolves the source note's remote id and picks one of two
 * server calls. When the copy carries files and an encryption change, pollingCopyNote starts a
 * server task, polls its status and finally stops it. Every other copy uses one synchronous
 * request in copyNote. Both paths return the new note's data to parseCopy, and any IOException
 * becomes an error Result instead of being thrown.
 */
package com.zalvono.dsnote.tasks.pushactions;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.zalvono.dsnote.fragments.CopyMoveDialogFragment;
import com.zalvono.dsnote.loaders.Result;
import com.zalvono.dsnote.net.ApiEncrypt;
import com.zalvono.dsnote.net.ApiNSNote;
import com.zalvono.dsnote.net.ApiNSNotePolling;
import com.zalvono.dsnote.net.ApiRequest;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.utils.Utils;
import com.zalvono.dsnote.vos.api.BasicVo;
import com.zalvono.dsnote.vos.api.EncryptVo;
import com.zalvono.dsnote.vos.api.NoteVo;
import com.zalvono.dsnote.vos.api.PollingCopyStatusVo;
import com.zalvono.dsnote.vos.api.PollingVo;
import com.zalvono.lib.util.CgiEncryption;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CopyNoteAction {
    private static final String TAG = CopyNoteAction.class.getSimpleName();
    /**
     * Request parameter keys; each value is sent JSON-encoded through Gson, so a string goes over
     * the wire in quotes.
     */
    private static final String SZ_OBJECT_ID = "object_id";
    private static final String SZ_TITLE = "title";
    private static final String SZ_PARENT_ID = "parent_id";
    private static final String SZ_ENCRYPT = "encrypt";
    private static final String SZ_CONTENT = "content";
    private static final String SZ_TASK_ID = "task_id";
    private static final String SZ_OLD_PASSWORD = "old_password";
    private static final String SZ_NEW_PASSWORD = "new_password";

    private Context mContext;
    private String mNoteId;
    /**
     * Parsed once in the constructor and only read afterwards.
     */
    private Data mData;

    /**
     * Gson fills this class by matching JSON keys to the field names below, so renaming a field
     * stops it from being read from JSON already built with the old name.
     */
    public static class Data {
        /**
         * Local id of the note that receives the copy; parseCopy updates this row, not the source
         * row named by mNoteId.
         */
        private String destNoteId;
        private String title;
        private String parentId;
        private CopyMoveDialogFragment.EncAction encAction;
        private String content;
        private String oldPassword;
        private String newPassword;
        /**
         * Only a value above zero can send the copy down the polling path in perform.
         */
        private int fileCount;

        public String getDestNoteId() {
            return destNoteId;
        }

        public String getTilte() {
            return title;
        }

        public String getParentId() {
            return parentId;
        }

        public CopyMoveDialogFragment.EncAction getEncAction() {
            return encAction;
        }

        public String getContent() {
            return content;
        }

        public String getOldPassword() {
            return oldPassword;
        }

        public String getNewPassword() {
            return newPassword;
        }

        public int getFileCount() {
            return fileCount;
        }

        public Data(String newNoteId, String title, String parentId, CopyMoveDialogFragment.EncAction encAction, String content, String oldPassword, String newPassword, int fileCount) {
            this.destNoteId = newNoteId;
            this.title = title;
            this.parentId = parentId;
            this.encAction = encAction;
            this.content = content;
            this.oldPassword = oldPassword;
            this.newPassword = newPassword;
            this.fileCount = fileCount;
        }
    }

    public CopyNoteAction(Context context, String noteId, String data) {
        mContext = context;
        mNoteId = noteId;
        Gson gson = new Gson();
        mData = gson.fromJson(data, Data.class);
    }

    public com.zalvono.dsnote.loaders.Result<NoteVo.NoteDataVo> perform() {
        NoteVo.NoteDataVo dataVo;
        Result<NoteVo.NoteDataVo> result;

        // An empty remote id means the source note has no server copy yet; the action then makes
        // no request and returns a Result holding an empty NoteDataVo.
        String remoteObjId = Utils.getRemoteNoteId(mContext, mNoteId);
        if (!TextUtils.isEmpty(remoteObjId)) {
            try {
                // The polling path is taken only when both conditions hold, for example fileCount
                // 2 with PLAIN_TO_ENCRYPT. With fileCount 0, or with an action outside the three
                // listed, the code falls through to copyNote.
                if (mData.getFileCount() > 0) {
                    switch (mData.getEncAction()) {
                        case PLAIN_TO_ENCRYPT:
                        case ENCRYPT_TO_PLAIN:
                        case ENCRYPT_TO_ENCRYPT:
                            dataVo = pollingCopyNote(remoteObjId);
                            parseCopy(mData.getDestNoteId(), dataVo);
                            return new Result<>(dataVo);
                        default:
                            break;
                    }
                }
                dataVo = copyNote(remoteObjId);
                parseCopy(mData.getDestNoteId(), dataVo);
                result = new Result<>(dataVo);
            } catch (IOException ioe) {
                // Every failure in either request path, including server error codes converted by
                // ApiRequest.ErrorCode, ends here as an error Result.
                Log.e(TAG, "CopyNoteAction: ", ioe);
                result = new Result<>(ioe);
            }
        } else {
            result = new Result<>(new NoteVo.NoteDataVo());
        }
        return result;
    }

    /**
     * Builds and sends the copy request, then blocks the calling thread until the server task
     * finishes, sleeping 5 seconds between status checks. It returns the new note's data or throws
     * on any empty reply or error code.
     */
    private NoteVo.NoteDataVo pollingCopyNote(String remoteObjId) throws IOException {
        ApiNSNotePolling request = new ApiNSNotePolling(mContext);
        request.setApiName("SYNO.NoteStation.Note.Polling")
                .setApiMethod(ApiNSNotePolling.Method.COPY)
                .setApiVersion(1);

        Gson gson = new Gson();
        request.putParam(SZ_OBJECT_ID, gson.toJson(remoteObjId));
        request.putParam(SZ_TITLE, gson.toJson(mData.getTilte()));
        // The parent id in Data is local and is translated to the server's notebook id before
        // sending.
        String remoteParentId = Utils.getRemoteNotebookId(mContext, mData.getParentId());
        request.putParam(SZ_PARENT_ID, gson.toJson(remoteParentId));

        // PLAIN_TO_ENCRYPT and ENCRYPT_TO_ENCRYPT mark the copy as encrypted, and ENCRYPT_TO_PLAIN
        // marks it as plain; other actions send no encrypt key.
        switch (mData.getEncAction()) {
            case PLAIN_TO_ENCRYPT:
            case ENCRYPT_TO_ENCRYPT:
                request.putParam(SZ_ENCRYPT, gson.toJson(true));
                break;
            case ENCRYPT_TO_PLAIN:
                request.putParam(SZ_ENCRYPT, gson.toJson(false));
                break;
        }

        // Content is added only when non-empty, unlike copyNote, which sends it for all three
        // encryption actions.
        if (!TextUtils.isEmpty(mData.getContent())) {
            request.putParam(SZ_CONTENT, gson.toJson(mData.getContent()));
        }

        EncryptVo encryptVo;

        // Fetches the server's encryption parameters before the copy request is sent, because the
        // password parameters below must be encrypted with them.
        ApiEncrypt encryptRequest = new ApiEncrypt(mContext);
        encryptRequest.setApiName("SYNO.API.Encryption")
                .setApiMethod(ApiEncrypt.Method.GET_INFO)
                .setApiVersion(1);
        encryptVo = encryptRequest.call(EncryptVo.class);
        if (encryptVo == null) {
            throw new IOException("Empty EncryptVo");
        }

        BasicVo.ErrorCodeVo errorCodeVo = encryptVo.getError();
        if (errorCodeVo != null) {
            throw ApiRequest.ErrorCode.fromErrorCode(errorCodeVo.getCode());
        }

        EncryptVo.CipherDataVo cipherDataVo = encryptVo.getData();
        if (cipherDataVo == null) {
            throw new IOException("Empty CipherDataVo");
        }

        List<NameValuePair> params = new ArrayList<>();
        final String oldPassword = mData.getOldPassword();
        // Each password is included only when non-empty, so a copy between plain notes adds no
        // password parameters.
        if (!TextUtils.isEmpty(oldPassword)) {
            params.add(new BasicNameValuePair(SZ_OLD_PASSWORD, gson.toJson(oldPassword)));
        }
        final String newPassword = mData.getNewPassword();
        if (!TextUtils.isEmpty(newPassword)) {
            params.add(new BasicNameValuePair(SZ_NEW_PASSWORD, gson.toJson(newPassword)));
        }

        CgiEncryption encryption = new CgiEncryption();
        encryption.setPublicKeyFromB64PKCS(cipherDataVo.getPublicKey());
        encryption.setCipherText(cipherDataVo.getCipherKey());
        encryption.setCipherToken(cipherDataVo.getCipherToken());
        // Offset between server clock and device clock in seconds. For example, server time 1000
        // with device time 990 gives a bias of 10.
        int timeBias = cipherDataVo.getServerTime() - (int) (System.currentTimeMillis() / 1000L);
        encryption.setTimeBias(timeBias);

        // The parameters returned by the encryption replace the plain password pairs, which are
        // never put on the request directly.
        for (NameValuePair p : encryption.encryptFromParamList(params)) {
            request.putParam(p.getName(), p.getValue());
        }

        PollingVo pollingVo = request.call(PollingVo.class);
        if (pollingVo == null) {
            throw new IOException("empty value object");
        }

        errorCodeVo = pollingVo.getError();
        if (errorCodeVo != null) {
            int err = errorCodeVo.getCode();
            Log.e(TAG, "CopyNoteAction: " + err);
            throw ApiRequest.ErrorCode.fromErrorCode(err);
        }

        // The server returns only a task id here; the copied note's data arrives later through the
        // status call.
        String taskId = pollingVo.getData().getTaskId();
        PollingCopyStatusVo statusVo;
        // Poll the copy task until the server reports it finished
        for (; ; ) {
            ApiNSNotePolling statusRequest = new ApiNSNotePolling(mContext);
            statusRequest.setApiName("SYNO.NoteStation.Note.Polling")
                    .setApiMethod(ApiNSNotePolling.Method.COPY_STATUS)
                    .setApiVersion(1);
            statusRequest.putParam(SZ_TASK_ID, gson.toJson(taskId));

            statusVo = statusRequest.call(PollingCopyStatusVo.class);
            if (statusVo == null) {
                throw new IOException("empty value object");
            }

            errorCodeVo = statusVo.getError();
            if (errorCodeVo != null) {
                int err = errorCodeVo.getCode();
                Log.e(TAG, "CopyNoteAction: " + err);
                throw ApiRequest.ErrorCode.fromErrorCode(err);
            } else {
                PollingCopyStatusVo.CopyStatusDataVo statusDataVo = statusVo.getData();
                if (statusDataVo.isFinish()) {
                    if (statusDataVo.isSuccess()) {
                        // After a successful finish, a stop request for the task is sent and its
                        // reply is ignored before the data is returned.
                        ApiNSNotePolling stopRequest = new ApiNSNotePolling(mContext);
                        stopRequest.setApiName("SYNO.NoteStation.Note.Polling")
                                .setApiMethod(ApiNSNotePolling.Method.COPY_STOP)
                                .setApiVersion(1);
                        stopRequest.putParam(SZ_TASK_ID, gson.toJson(taskId));
                        stopRequest.call(BasicVo.class);
                        return statusDataVo.getData();
                    } else {
                        // A finished but unsuccessful task is turned into the exception for the
                        // error code the task reports.
                        int err = statusDataVo.getError().getCode();
                        Log.e(TAG, "CopyNoteAction: " + err);
                        throw ApiRequest.ErrorCode.fromErrorCode(err);
                    }
                }
            }

            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies the note in a single request and returns the server's data for the new note. It
     * throws if the reply is empty or carries an error code.
     */
    private NoteVo.NoteDataVo copyNote(String remoteObjId) throws IOException {
        ApiNSNote request = new ApiNSNote(mContext);
        request.setApiName("SYNO.NoteStation.Note")
                .setApiMethod(ApiNSNote.Method.COPY)
                .setApiVersion(1);

        Gson gson = new Gson();
        request.putParam(SZ_OBJECT_ID, gson.toJson(remoteObjId));
        request.putParam(SZ_TITLE, gson.toJson(mData.getTilte()));
        final String remoteParentId = Utils.getRemoteNotebookId(mContext, mData.getParentId());
        request.putParam(SZ_PARENT_ID, gson.toJson(remoteParentId));

        // For the three encryption actions, the content from Data is sent together with the
        // matching encrypt flag. Any other action copies the note as it is on the server, without
        // content.
        switch (mData.getEncAction()) {
            case PLAIN_TO_ENCRYPT:
            case ENCRYPT_TO_ENCRYPT:
                request.putParam(SZ_ENCRYPT, gson.toJson(true));
                request.putParam(SZ_CONTENT, gson.toJson(mData.getContent()));
                break;
            case ENCRYPT_TO_PLAIN:
                request.putParam(SZ_ENCRYPT, gson.toJson(false));
                request.putParam(SZ_CONTENT, gson.toJson(mData.getContent()));
                break;
            default:
                break;
        }

        NoteVo noteVo = request.call(NoteVo.class);
        if (noteVo == null) {
            throw new IOException("empty value object");
        }

        BasicVo.ErrorCodeVo errorCodeVo = noteVo.getError();
        if (errorCodeVo != null) {
            int err = errorCodeVo.getCode();
            Log.e(TAG, "CopyNoteAction: " + err);
            throw ApiRequest.ErrorCode.fromErrorCode(err);
        } else {
            return noteVo.getData();
        }
    }

    /**
     * Writes the new note's server id, version, mtime and ctime onto the local row whose object_id
     * equals destNoteId. A null dataVo leaves the database unchanged.
     */
    private void parseCopy(String destNoteId, NoteVo.NoteDataVo dataVo) {
        if (dataVo != null) {
            ContentValues cv = new ContentValues();
            cv.put("remote_object_id", dataVo.getObjectId());
            cv.put("version", dataVo.getVer());
            cv.put("mtime", dataVo.getMtime());
            cv.put("ctime", dataVo.getCtime());
            mContext.getContentResolver().update(NoteProvider.CONTENT_URI_NOTES, cv,
                    "object_id = ? ", new String[]{destNoteId});
        }
    }

}
