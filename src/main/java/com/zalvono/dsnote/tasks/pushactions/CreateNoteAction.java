/*
 * Creates a note on the server for a locally created note and writes the server's id, version,
 * times and encrypt flag back to that note's local row. perform first maps the local parent
 * notebook to its server id and skips the request when there is none. It then calls createNote and
 * parseCreate in that order, turning any IOException into an error Result.
 */
package com.zalvono.dsnote.tasks.pushactions;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.zalvono.dsnote.loaders.Result;
import com.zalvono.dsnote.net.ApiNSNote;
import com.zalvono.dsnote.net.ApiRequest;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.utils.AES256Cipher;
import com.zalvono.dsnote.utils.Utils;
import com.zalvono.dsnote.vos.api.BasicVo;
import com.zalvono.dsnote.vos.api.NoteSetVo;

import java.io.IOException;

import org.apache.http.util.TextUtils;

public class CreateNoteAction {
    private static final String TAG = CreateNoteAction.class.getSimpleName();
    private static final String SZ_TITLE = "title";
    private static final String SZ_CTIME = "ctime";
    private static final String SZ_PARENT_ID = "parent_id";
    private static final String SZ_ENCRYPT = "encrypt";
    private static final String SZ_CONTENT = "content";

    private final Context mContext;
    private final String mNoteId;
    /**
     * Parsed from the JSON given to the constructor; Gson matches its keys to the field names in
     * Data.
     */
    private final Data mData;

    public static class Data {
        private String title;
        private long ctime;
        private String parentId;
        private boolean encrypt;
        /**
         * Used only when encrypt is true, as the key for the note's initial encrypted content.
         */
        private String password;

        public String getTitle() {
            return title;
        }

        public long getCtime() {
            return ctime;
        }

        public String getParentId() {
            return parentId;
        }

        public boolean isEncrypt() {
            return encrypt;
        }

        public String getPassword() {
            return password;
        }

        public Data(String title, long ctime, String parentId, boolean encrypt, String password) {
            this.title = title;
            this.ctime = ctime;
            this.parentId = parentId;
            this.encrypt = encrypt;
            this.password = password;
        }
    }

    public CreateNoteAction(Context context, String noteId, String data) {
        mContext = context;
        mNoteId = noteId;
        Gson gson = new Gson();
        mData = gson.fromJson(data, Data.class);
    }

    public Result<NoteSetVo> perform() {
        Result<NoteSetVo> result;
        NoteSetVo noteVo;

        final String title = mData.getTitle();
        final long ctime = mData.getCtime();
        final boolean encrypt = mData.isEncrypt();

        // The server needs its own notebook id, so the local parentId is translated first.
        String remoteParentId = Utils.getRemoteNotebookId(mContext, mData.getParentId());
        // No server id for the parent means the notebook has not been pushed yet; a Result with an
        // empty NoteSetVo is returned and no request is sent.
        if (TextUtils.isEmpty(remoteParentId)) {
            Log.e(TAG, "Wrong parentId: " + remoteParentId + ", skip it.");
            result = new Result<>(new NoteSetVo());
        } else {
            try {
                noteVo = createNote(title, remoteParentId, ctime, encrypt);
                // Runs only after createNote has returned without throwing, so the local row is
                // updated only for a note the server accepted.
                parseCreate(mNoteId, noteVo);
                result = new Result<>(noteVo);
            } catch (IOException ioe) {
                Log.e(TAG, "CreateNoteAction: ", ioe);
                result = new Result<>(ioe);
                return result;
            }
        }

        return result;
    }

    /**
     * Sends title, server parent id and ctime, each JSON-encoded. It throws if the reply is empty
     * or carries an error code.
     */
    private NoteSetVo createNote(String title, String remoteParentId, long ctime, boolean encrypt) throws IOException {
        ApiNSNote request = new ApiNSNote(mContext);
        request.setApiName("SYNO.NoteStation.Note")
                .setApiMethod(ApiNSNote.Method.CREATE)
                .setApiVersion(1);

        Gson gson = new Gson();

        request.putParam(SZ_TITLE, gson.toJson(title));
        request.putParam(SZ_PARENT_ID, gson.toJson(remoteParentId));
        request.putParam(SZ_CTIME, gson.toJson(ctime));

        // An encrypted note is created with an empty body encrypted under the note's password, so
        // its stored content is already in encrypted form.
        if (encrypt) {
            request.putParam(SZ_ENCRYPT, gson.toJson(true));
            AES256Cipher cipher = new AES256Cipher();
            String content = cipher.encrypt("", mData.getPassword());
            request.putParam(SZ_CONTENT, gson.toJson(content));
        }

        NoteSetVo noteVo = request.call(NoteSetVo.class);
        if (noteVo == null) {
            throw new IOException("empty value object");
        }

        BasicVo.ErrorCodeVo errorCodeVo = noteVo.getError();
        if (errorCodeVo != null) {
            int err = errorCodeVo.getCode();
            Log.e(TAG, "createNote: " + err);

            throw ApiRequest.ErrorCode.fromErrorCode(err);
        } else {
            return noteVo;
        }
    }

    /**
     * Copies the server's object id, version, mtime, ctime and encrypt flag onto the local note
     * row whose object_id is noteId. A missing response or data object leaves the row unchanged.
     */
    private void parseCreate(String noteId, NoteSetVo noteVo) {
        if (noteVo != null) {
            NoteSetVo.NoteSetDataVo dataVo = noteVo.getData();
            if (dataVo != null) {
                ContentValues cv = new ContentValues();
                cv.put("remote_object_id", dataVo.getObjectId());
                cv.put("version", dataVo.getVer());
                cv.put("mtime", dataVo.getMtime());
                cv.put("ctime", dataVo.getCtime());
                cv.put("encrypt", dataVo.isEncrypt());
                mContext.getContentResolver().update(NoteProvider.CONTENT_URI_NOTES, cv,
                        "object_id = ? ", new String[]{noteId});
            }
        }
    }
}
