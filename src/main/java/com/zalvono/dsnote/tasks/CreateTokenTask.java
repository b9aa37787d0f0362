/*
 * Obtains a short-lived token for an encrypted note. It first asks the server for encryption info,
 * then encrypts the remote note id, the password and a 600-second duration with that info. The
 * encrypted parameters go to the note-encrypt create method, and the token string from the reply
 * is the task's result. setNoteId and setPassword must be called before the task runs.
 */
package com.zalvono.dsnote.tasks;

import android.content.Context;

import com.google.gson.Gson;
import com.zalvono.dsnote.net.ApiEncrypt;
import com.zalvono.dsnote.net.ApiNSNoteEncrypt;
import com.zalvono.dsnote.net.ApiRequest;
import com.zalvono.dsnote.utils.Utils;
import com.zalvono.dsnote.vos.api.BasicVo;
import com.zalvono.dsnote.vos.api.EncryptVo;
import com.zalvono.dsnote.vos.api.TokenVo;
import com.zalvono.lib.net.NetworkTask;
import com.zalvono.sylibx.syhttp3.util.CgiEncryption;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;

public class CreateTokenTask extends NetworkTask<Void, Integer, String> {

    private static final String SZ_OBJECT_ID = "object_id";
    private static final String SZ_PASSWORD = "password";
    private static final String SZ_DURATION = "duration";
    private static final int TOKEN_DURATION = 60 * 10;  // 60 sec * 10 = 10 mins

    private final Context mContext;
    private String mNoteId;
    private String mPassword;

    public CreateTokenTask(Context context) {
        mContext = context;
    }

    public CreateTokenTask setNoteId(String noteId) {
        mNoteId = noteId;
        return this;
    }

    /**
     * Returns the local id as it was set, not the remote id used in the request.
     */
    public String getNoteId() {
        return mNoteId;
    }

    public CreateTokenTask setPassword(String password) {
        mPassword = password;
        return this;
    }

    @Override
    protected String doNetworkAction() throws IOException {
        String remoteNoteId = Utils.getRemoteNoteId(mContext, mNoteId);
        return createToken(remoteNoteId, mPassword);
    }

    private String createToken(String noteId, String password) throws IOException {
        ApiEncrypt apiEncrypt = new ApiEncrypt(mContext);
        apiEncrypt.setApiName("SYNO.API.Encryption").setApiMethod(ApiEncrypt.Method.GET_INFO).setApiVersion(1);
        // Null response, error object or missing data each stop the task before anything is
        // encrypted.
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

        // Values are JSON-encoded by Gson: password pw becomes "pw" with quotes, and the duration
        // becomes 600. Only the list returned by encryptFromParamList is attached to the request.
        List<Pair<String, String>> params = new ArrayList<>();
        Gson gson = new Gson();
        params.add(new Pair<>(SZ_OBJECT_ID, gson.toJson(noteId)));
        params.add(new Pair<>(SZ_PASSWORD, gson.toJson(password)));
        params.add(new Pair<>(SZ_DURATION, gson.toJson(TOKEN_DURATION)));

        CgiEncryption cgiEncryption = new CgiEncryption();
        cgiEncryption.setPublicKeyFromB64PKCS(cipherDataVo.getPublicKey());
        cgiEncryption.setCipherText(cipherDataVo.getCipherKey());
        cgiEncryption.setCipherToken(cipherDataVo.getCipherToken());
        // Server time minus local time in seconds; for example, server 1000 and local 990 give a
        // bias of 10.
        cgiEncryption.setTimeBias(cipherDataVo.getServerTime() - (int) (System.currentTimeMillis() / 1000L));
        List<Pair<String, String>> encryptParams = cgiEncryption.encryptFromParamList(params);

        ApiNSNoteEncrypt apiNSNoteEncrypt = new ApiNSNoteEncrypt(mContext);
        apiNSNoteEncrypt.setApiName("SYNO.NoteStation.Note.Encrypt").setApiMethod(ApiNSNoteEncrypt.Method.CREATE).setApiVersion(1);
        apiNSNoteEncrypt.addParams(encryptParams);

        TokenVo tokenVo = apiNSNoteEncrypt.call(TokenVo.class);
        if (tokenVo == null) {
            throw new IOException("Empty TokenVo");
        }
        error = tokenVo.getError();
        if (error != null) {
            throw ApiRequest.ErrorCode.fromErrorCode(error.getCode());
        }
        // The second reply is checked the same way, null then error code, before the token is read
        // from its data.
        return tokenVo.getData().getToken();
    }
}
