/*
 * Copies a note on the server into a target notebook and writes the server's id, version and times
 * for the copy into the local row of the new note. The job's parameters arrive as a JSON string
 * parsed into Data, whose passwords are run through the key store's decryption right away. perform
 * first resolves the remote ids of the source note and the target notebook, and returns an empty
 * BasicVo when either is missing. A copy that changes or keeps encryption and has attachments goes
 * through a polled server task, with the password parameters encrypted for the server. Every other
 * copy is a single Note COPY call, and both paths end in parseResponse.
 */
package com.zalvono.dsnote.callables.operations;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.zalvono.dsnote.fragments.CopyMoveDialogFragment;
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
import com.zalvono.sylib.security.KeyStoreHelper;
import com.zalvono.sylibx.syhttp3.util.CgiEncryption;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;

public class CopyNoteOperation extends Operation {

    private static final String TAG = "CopyNoteOperation";

    private static final String SZ_OBJECT_ID = "object_id";
    private static final String SZ_TITLE = "title";
    private static final String SZ_PARENT_ID = "parent_id";
    private static final String SZ_ENCRYPT = "encrypt";
    private static final String SZ_CONTENT = "content";
    private static final String SZ_OLD_PASSWORD = "old_password";
    private static final String SZ_NEW_PASSWORD = "new_password";
    private static final String SZ_TASK_ID = "task_id";

    private final Context mContext;
    private final String mNoteId;
    private final Data mData;

    public CopyNoteOperation(Context context, String noteId, String data) {
        this.mContext = context;
        this.mNoteId = noteId;
        this.mData = sGson.fromJson(data, Data.class);
        // This runs before perform, so encryptParams works with the decrypted passwords. A failed
        // decryption is only logged and leaves that password as it was parsed.
        this.mData.decryptPassword();
    }

    @Override
    public BasicVo perform() throws IOException {

        String remoteNoteId = Utils.getRemoteNoteId(mContext, mNoteId);
        if (TextUtils.isEmpty(remoteNoteId)) {
            // the note is deleted, not need to do the operation
            return new BasicVo();
        }

        String remoteNotebookId = Utils.getRemoteNotebookId(mContext, mData.notebookId);
        if (TextUtils.isEmpty(remoteNotebookId)) {
            // the target notebook is deleted, not need to do the operation
            return new BasicVo();
        }

        // Polling is used only for the three encryption actions with attachmentCount above zero.
        // For example, ENCRYPT_TO_PLAIN with 2 attachments polls, while the same action with 0
        // attachments, or any other action, falls through to copyNote.
        switch (mData.encAction) {
            case PLAIN_TO_ENCRYPT:
            case ENCRYPT_TO_PLAIN:
            case ENCRYPT_TO_ENCRYPT:
                if (mData.attachmentCount > 0) {
                    PollingCopyStatusVo vo = copyEncrypt(remoteNoteId, remoteNotebookId);
                    // The successful status object wraps the copied note's data, so it is
                    // unwrapped once more before the local row is updated.
                    parseResponse(vo.getData().getData());
                    return vo;
                }
                break;
        }

        NoteVo vo = copyNote(remoteNoteId, remoteNotebookId);
        parseResponse(vo.getData());
        return vo;
    }

    /**
     * Starts a server-side copy task, then polls its status every 5 seconds until it reports
     * success. A task that finishes without success throws its error; the loop also ends when a
     * call throws or the thread is interrupted.
     */
    private PollingCopyStatusVo copyEncrypt(String objectId, String parentId) throws IOException {

        ApiNSNotePolling apiCopy = new ApiNSNotePolling(mContext);
        apiCopy.setApiName("SYNO.NoteStation.Note.Polling")
                .setApiMethod(ApiNSNotePolling.Method.COPY)
                .setApiVersion(1);
        // Every parameter value is JSON-encoded with sGson, so string values go out quoted.
        apiCopy.putParam(SZ_OBJECT_ID, sGson.toJson(objectId));
        apiCopy.putParam(SZ_TITLE, sGson.toJson(mData.title));
        apiCopy.putParam(SZ_PARENT_ID, sGson.toJson(parentId));

        // ENCRYPT_TO_ENCRYPT also sends true, so the copy stays encrypted; ENCRYPT_TO_PLAIN is the
        // only case that sends false.
        switch (mData.encAction) {
            case PLAIN_TO_ENCRYPT:
                apiCopy.putParam(SZ_ENCRYPT, sGson.toJson(true));
                break;
            case ENCRYPT_TO_PLAIN:
                apiCopy.putParam(SZ_ENCRYPT, sGson.toJson(false));
                break;
            case ENCRYPT_TO_ENCRYPT:
                apiCopy.putParam(SZ_ENCRYPT, sGson.toJson(true));
                break;
        }

        String content = mData.content;
        // Unlike copyNote, content is added only when it is non-empty.
        if (!TextUtils.isEmpty(content)) {
            apiCopy.putParam(SZ_CONTENT, sGson.toJson(content));
        }
        // Appends the encrypted old and new password parameters. This costs one extra Encryption
        // GET_INFO call before the copy task starts.
        apiCopy.addParams(encryptParams());

        PollingVo pollingVo = apiCopy.call(PollingVo.class);
        assertErrorCodeVo(pollingVo);
        // This id ties every later COPY_STATUS call and the final COPY_STOP call to this one copy
        // task.
        String taskId = pollingVo.getData().getTaskId();

        while (true) {
            ApiNSNotePolling api = new ApiNSNotePolling(mContext);
            api.setApiName("SYNO.NoteStation.Note.Polling")
                    .setApiMethod(ApiNSNotePolling.Method.COPY_STATUS)
                    .setApiVersion(1);
            api.putParam(SZ_TASK_ID, sGson.toJson(taskId));

            PollingCopyStatusVo vo = api.call(PollingCopyStatusVo.class);
            assertErrorCodeVo(vo);

            PollingCopyStatusVo.CopyStatusDataVo data = vo.getData();
            if (data == null) {
                throw new IOException("empty data value object(CopyStatusDataVo)");
            }

            // Success is tested before finish, so a status that reports both is returned rather
            // than thrown.
            if (data.isSuccess()) {
                ApiNSNotePolling apiStop = new ApiNSNotePolling(mContext);
                apiStop .setApiName("SYNO.NoteStation.Note.Polling")
                        .setApiMethod(ApiNSNotePolling.Method.COPY_STOP)
                        .setApiVersion(1);
                apiStop.putParam(SZ_TASK_ID, sGson.toJson(taskId));
                // The stop response is not passed to assertErrorCodeVo; the status vo already seen
                // as successful is what gets returned.
                apiStop.call(BasicVo.class);
                return vo;
            } else if (data.isFinish()) {
                // A task that finished without success is turned into the exception matching its
                // server error code, and that exception is thrown.
                int errorCode = data.getError().getCode();
                Log.e(TAG, "copyEncrypt failed: " + sGson.toJson(data));
                throw ApiRequest.ErrorCode.fromErrorCode(errorCode);
            } else {
                try {
                    // An interrupt ends this loop with an InterruptedIOException and keeps the
                    // thread's interrupt status.
                    Thread.sleep(5000);
                } catch (InterruptedException ignored) {
                    ignored.printStackTrace();
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("copy status polling interrupted");
                }
            }
        }
    }

    /**
     * Fetches the server's public key, cipher values and time, then returns the old and new
     * password parameters encrypted by CgiEncryption. A null or empty password is left out of the
     * list.
     */
    private List<Pair<String, String>> encryptParams() throws IOException {

        ApiEncrypt apiEncrypt = new ApiEncrypt(mContext);
        apiEncrypt.setApiName("SYNO.API.Encryption")
                .setApiMethod(ApiEncrypt.Method.GET_INFO)
                .setApiVersion(1);

        EncryptVo vo = apiEncrypt.call(EncryptVo.class);
        assertErrorCodeVo(vo);

        EncryptVo.CipherDataVo data = vo.getData();
        if (data == null) {
            throw new IOException("empty data value object");
        }

        List<Pair<String, String>> passwords = new ArrayList<>();
        String oldPassword = mData.oldPassword;
        if (!TextUtils.isEmpty(oldPassword)) {
            passwords.add(new Pair<>(SZ_OLD_PASSWORD, sGson.toJson(oldPassword)));
        }
        String newPassword = mData.newPassword;
        if (!TextUtils.isEmpty(newPassword)) {
            passwords.add(new Pair<>(SZ_NEW_PASSWORD, sGson.toJson(newPassword)));
        }

        CgiEncryption cgiEncryption = new CgiEncryption();
        cgiEncryption.setPublicKeyFromB64PKCS(data.getPublicKey());
        cgiEncryption.setCipherText(data.getCipherKey());
        cgiEncryption.setCipherToken(data.getCipherToken());
        // The bias is server seconds minus device seconds. For example, a server time of 1000 and
        // a device clock reading of 990 seconds give a bias of 10.
        cgiEncryption.setTimeBias(data.getServerTime() - (int) (System.currentTimeMillis() / 1000L));

        return cgiEncryption.encryptFromParamList(passwords);
    }

    /**
     * Sends one Note COPY request. For the three encryption actions it also sends the encrypt flag
     * and the content, even when the content is null. Any other action copies with only the object
     * id, title and parent id.
     */
    private NoteVo copyNote(String objectId, String parentId) throws IOException {
        ApiNSNote apiCopy = new ApiNSNote(mContext);
        apiCopy.setApiName("SYNO.NoteStation.Note")
                .setApiMethod(ApiNSNote.Method.COPY)
                .setApiVersion(1);
        apiCopy.putParam(SZ_OBJECT_ID, sGson.toJson(objectId));
        apiCopy.putParam(SZ_TITLE, sGson.toJson(mData.title));
        apiCopy.putParam(SZ_PARENT_ID, sGson.toJson(parentId));

        switch (mData.encAction) {
            case PLAIN_TO_ENCRYPT:
                apiCopy.putParam(SZ_ENCRYPT, sGson.toJson(true));
                apiCopy.putParam(SZ_CONTENT, sGson.toJson(mData.content));
                break;
            case ENCRYPT_TO_PLAIN:
                apiCopy.putParam(SZ_ENCRYPT, sGson.toJson(false));
                apiCopy.putParam(SZ_CONTENT, sGson.toJson(mData.content));
                break;
            case ENCRYPT_TO_ENCRYPT:
                apiCopy.putParam(SZ_ENCRYPT, sGson.toJson(true));
                apiCopy.putParam(SZ_CONTENT, sGson.toJson(mData.content));
                break;
            default:
                break;
        }

        NoteVo vo = apiCopy.call(NoteVo.class);
        assertErrorCodeVo(vo);
        return vo;
    }

    /**
     * Writes into the local row named by mData.newNoteId, not mNoteId, so the new copy's row is
     * updated and the source note's row is not touched here. Null data throws before anything is
     * written.
     */
    private void parseResponse(NoteVo.NoteDataVo noteVo) throws IOException {

        if (noteVo == null) {
            throw new IOException("empty data value object");
        }

        ContentValues fillVal = new ContentValues();
        fillVal.put("remote_object_id", noteVo.getObjectId());
        fillVal.put("version", noteVo.getVer());
        fillVal.put("mtime", noteVo.getMtime());
        fillVal.put("ctime", noteVo.getCtime());

        Uri uri = Uri.parse(NoteProvider.CONTENT_URI_NOTES + "/" + mData.newNoteId);
        mContext.getContentResolver().update(uri, fillVal, null, null);
    }

    /**
     * Parameters of one copy, parsed from the JSON string given to the constructor and otherwise
     * built only through Builder, since the constructor is private.
     */
    public static class Data {

        private String title;
        /**
         * Local id of the target notebook, set by Builder.setParentId and mapped to its remote id
         * in perform.
         */
        private String notebookId;
        private CopyMoveDialogFragment.EncAction encAction;
        private String content;

        private String oldPassword;
        private String newPassword;
        private String newNoteId;
        /**
         * Zero unless set; only a value above zero sends an encryption-changing copy down the
         * polling path.
         */
        private int attachmentCount;

        private Data() {
        }

        public String getNewNoteId() { return newNoteId; }

        public String getNewPassword() { return newPassword; }

        /**
         * Replaces each password with its key-store encoded form. It keeps the current value when
         * the encoding comes back empty or throws; decryptPassword, run by the constructor, is its
         * counterpart.
         */
        public void encryptPassword() {
            try {
                String encoded = KeyStoreHelper.get().encryptAndEncode(oldPassword);
                oldPassword = TextUtils.isEmpty(encoded) ? oldPassword : encoded;
            } catch (Exception e) {
                Log.e(TAG, "Can not decrypt oldPassword : " + e);
            }
            try {
                String encoded = KeyStoreHelper.get().encryptAndEncode(newPassword);
                newPassword = TextUtils.isEmpty(encoded) ? newPassword : encoded;
            } catch (Exception e) {
                Log.e(TAG, "Can not decrypt newPassword : " + e);
            }
        }

        /**
         * Each password has its own try, so a failure on oldPassword still lets newPassword be
         * processed.
         */
        public void decryptPassword() {
            try {
                oldPassword = KeyStoreHelper.get().decryptAsString(oldPassword, oldPassword);
            } catch (Exception e) {
                Log.e(TAG, "Can not decrypt oldPassword : " + e);
            }
            try {
                newPassword = KeyStoreHelper.get().decryptAsString(newPassword, newPassword);
            } catch (Exception e) {
                Log.e(TAG, "Can not decrypt newPassword : " + e);
            }
        }

        public static class Builder {
            private final Data data;

            public Builder() {
                data = new Data();
            }

            public Builder setNewNoteId(String noteId) {
                data.newNoteId = noteId;
                return this;
            }

            public Builder setTitle(String title) {
                data.title = title;
                return this;
            }

            public Builder setParentId(String notebookId) {
                data.notebookId = notebookId;
                return this;
            }

            public Builder setEncAction(CopyMoveDialogFragment.EncAction encAction) {
                data.encAction = encAction;
                return this;
            }

            public Builder setContent(String content) {
                data.content = content;
                return this;
            }

            public Builder setOldPassword(String oldPassword) {
                data.oldPassword = oldPassword;
                return this;
            }

            public Builder setNewPassword(String newPassword) {
                data.newPassword = newPassword;
                return this;
            }

            public Builder setAttachmentCount(int count) {
                data.attachmentCount = count;
                return this;
            }

            /**
             * Returns the builder's own instance, so setter calls made later still change it.
             */
            public Data create() {
                return data;
            }
        }
    }
}
