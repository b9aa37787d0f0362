/*
 * Creates a note on the server inside the remote counterpart of a local notebook. It then stores
 * the returned remote id, version, times and encrypt flag in the local note row. perform returns
 * NoteNotExistVo.INSTANCE when the local note is gone, and an empty NoteSetVo when the target
 * notebook has no remote id; neither case reaches the server. Data comes either from a JSON string
 * or directly from a caller.
 */
package com.zalvono.dsnote.callables.operations;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.zalvono.dsnote.net.ApiNSNote;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.utils.AES256Cipher;
import com.zalvono.dsnote.utils.Utils;
import com.zalvono.dsnote.vos.api.BasicVo;
import com.zalvono.dsnote.vos.api.NoteNotExistVo;
import com.zalvono.dsnote.vos.api.NoteSetVo;

import java.io.IOException;

public class CreateNoteOperation extends Operation {

    private static final String SZ_TITLE = "title";
    private static final String SZ_PARENT_ID = "parent_id";
    private static final String SZ_CTIME = "ctime";
    private static final String SZ_CONTENT = "content";
    private static final String SZ_ENCRYPT = "encrypt";

    private final Context mContext;
    private final String mNoteId;
    private final Data mData;

    public CreateNoteOperation(Context context, String noteId, String data) {
        this.mContext = context;
        this.mNoteId = noteId;
        this.mData = sGson.fromJson(data, Data.class);
    }

    public CreateNoteOperation(Context context, String noteId, Data data) {
        this.mContext = context;
        this.mNoteId = noteId;
        this.mData = data;
    }

    @Override
    public BasicVo perform() throws IOException {
        // The local note is checked first, so a deleted note never triggers the notebook lookup.
        if (!Utils.isNoteExistInDatabase(mContext, mNoteId)) {
            return NoteNotExistVo.INSTANCE;
        }

        String remoteNotebookId = Utils.getRemoteNotebookId(mContext, mData.notebookId);
        if (TextUtils.isEmpty(remoteNotebookId)) {
            // the target notebook is deleted, not need to do the operation
            return new NoteSetVo();
        }

        NoteSetVo vo = createNote(remoteNotebookId);
        parseResponse(vo);
        return vo;
    }

    private NoteSetVo createNote(String notebookId) throws IOException {

        ApiNSNote apiNotebook = new ApiNSNote(mContext);
        apiNotebook.setApiName("SYNO.NoteStation.Note")
                .setApiMethod(ApiNSNote.Method.CREATE)
                .setApiVersion(1);

        apiNotebook.putParam(SZ_TITLE, sGson.toJson(mData.title));
        apiNotebook.putParam(SZ_PARENT_ID, sGson.toJson(notebookId));
        // ctime is a primitive long, so a Data built without setCtime sends 0.
        apiNotebook.putParam(SZ_CTIME, sGson.toJson(mData.ctime));

        // encrypted note
        if (mData.encrypt) {
            // For an encrypted note the initial content is the empty string encrypted with the
            // note's password, sent together with encrypt true.
            apiNotebook.putParam(SZ_ENCRYPT, sGson.toJson(true));

            AES256Cipher cipher = new AES256Cipher();
            String encryptContent = cipher.encrypt("", mData.password);
            apiNotebook.putParam(SZ_CONTENT, sGson.toJson(encryptContent));
        }

        NoteSetVo vo = apiNotebook.call(NoteSetVo.class);
        assertErrorCodeVo(vo);
        return vo;
    }

    private void parseResponse(NoteSetVo noteSetVo) throws IOException {

        assertErrorCodeVo(noteSetVo);

        NoteSetVo.NoteSetDataVo noteSetDataVo = noteSetVo.getData();
        if (noteSetDataVo == null) {
            throw new IOException("empty data value object");
        }

        ContentValues fillVal = new ContentValues();
        fillVal.put("remote_object_id", noteSetDataVo.getObjectId());
        fillVal.put("version", noteSetDataVo.getVer());
        fillVal.put("mtime", noteSetDataVo.getMtime());
        fillVal.put("ctime", noteSetDataVo.getCtime());
        // The encrypt flag stored locally comes from the server reply, not from mData.
        fillVal.put("encrypt", noteSetDataVo.isEncrypt());

        // The row is keyed by the local note id given to the constructor.
        Uri uri = Uri.parse(NoteProvider.CONTENT_URI_NOTES + "/" + this.mNoteId);
        mContext.getContentResolver().update(uri, fillVal, null, null);
    }

    public static class Data {
        private String title;
        private long ctime;
        private String notebookId;
        private boolean encrypt;
        /**
         * Read only when encrypt is true.
         */
        private String password;

        private Data() {
        }

        public static class Builder {
            private final Data data;

            public Builder() {
                data = new Data();
            }

            public Builder setTitle(String title) {
                data.title = title;
                return this;
            }

            public Builder setCtime(long ctime) {
                data.ctime = ctime;
                return this;
            }

            public Builder setNotebookId(String notebookId) {
                data.notebookId = notebookId;
                return this;
            }

            public Builder setEncrypt(boolean encrypt) {
                data.encrypt = encrypt;
                return this;
            }

            public Builder setPassword(String password) {
                data.password = password;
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
