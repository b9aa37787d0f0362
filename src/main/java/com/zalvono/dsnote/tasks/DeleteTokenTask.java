/*
 * Asks the server to delete a token for a note. It maps the local note id to the remote id and
 * sends that id and the token to the note-encrypt delete method. A null response raises
 * IOException, and an error object raises the exception built from its code; otherwise the task
 * returns nothing.
 */
package com.zalvono.dsnote.tasks;

import android.content.Context;

import com.google.gson.Gson;
import com.zalvono.dsnote.net.ApiNSNoteEncrypt;
import com.zalvono.dsnote.net.ApiRequest;
import com.zalvono.dsnote.utils.Utils;
import com.zalvono.dsnote.vos.api.BasicVo;
import com.zalvono.lib.net.NetworkTask;

import java.io.IOException;

public class DeleteTokenTask extends NetworkTask<Void, Void, Void> {

    private static final String SZ_OBJECT_ID = "object_id";
    private static final String SZ_TOKEN = "token";

    private final Context mContext;
    private String mNoteId;
    private String mToken;

    public DeleteTokenTask(Context context) {
        mContext = context;
    }

    public DeleteTokenTask setNoteId(String noteId) {
        mNoteId = noteId;
        return this;
    }

    public DeleteTokenTask setToken(String token) {
        mToken = token;
        return this;
    }

    @Override
    protected Void doNetworkAction() throws IOException {
        ApiNSNoteEncrypt apiNSNoteEncrypt = new ApiNSNoteEncrypt(mContext);
        apiNSNoteEncrypt.setApiName("SYNO.NoteStation.Note.Encrypt").setApiMethod(ApiNSNoteEncrypt.Method.DELETE).setApiVersion(1);

        String remoteNoteId = Utils.getRemoteNoteId(mContext, mNoteId);
        Gson gson = new Gson();
        // Gson encodes both values as JSON, so token t is sent as "t" with quotes and a null token
        // as the text null.
        apiNSNoteEncrypt.putParam(SZ_OBJECT_ID, gson.toJson(remoteNoteId));
        apiNSNoteEncrypt.putParam(SZ_TOKEN, gson.toJson(mToken));
        // Only the error field of the reply is inspected; the rest of the body is ignored.
        BasicVo basicVo = apiNSNoteEncrypt.call(BasicVo.class);
        if (basicVo == null) {
            throw new IOException("Empty BasicVo");
        }
        BasicVo.ErrorCodeVo errorCodeVo = basicVo.getError();
        if (errorCodeVo != null) {
            throw ApiRequest.ErrorCode.fromErrorCode(errorCodeVo.getCode());
        }
        return null;
    }
}
