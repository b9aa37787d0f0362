/*
 * Makes sure an encrypted note has an access token the server accepts and stores that token in the
 * local note row. checkToken reads the row's encrypt flag and cached token by remote_object_id.
 * Unencrypted notes give null, a missing token triggers createToken, and a cached one is verified
 * with the Encrypt CHECK method and replaced through createToken if the check fails. createToken
 * fetches the server's encryption info, encrypts the object id, password and duration with
 * CgiEncryption, and asks the CREATE method for a token. setRemoteObjId and setPassword must be
 * called before running, and the password is used only when a new token is created.
 */
package com.zalvono.dsnote.tasks;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.zalvono.dsnote.net.ApiEncrypt;
import com.zalvono.dsnote.net.ApiNSNoteEncrypt;
import com.zalvono.dsnote.net.ApiRequest;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.vos.api.BasicVo;
import com.zalvono.dsnote.vos.api.EncryptVo;
import com.zalvono.dsnote.vos.api.TokenVo;
import com.zalvono.lib.net.NetworkTask;
import com.zalvono.sylibx.syhttp3.util.CgiEncryption;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;

public class CheckTokenTask extends NetworkTask<Void, Integer, String> {

    private static final String SZ_DURATION = "duration";
    private static final String SZ_OBJECT_ID = "object_id";
    private static final String SZ_PASSWORD = "password";
    private static final String SZ_TOKEN = "token";

    private final Context mContext;
    private final Gson mGson;
    private String mRemoteObjId;
    private String mPassword;

    /**
     * Sent as the duration parameter each time a token is created.
     */
    private static final int TOKEN_DURATION = 600;

    public CheckTokenTask(Context context) {
        this.mContext = context;
        mGson = new Gson();
    }

    public CheckTokenTask setRemoteObjId(String remoteObjId) {
        this.mRemoteObjId = remoteObjId;
        return this;
    }

    public CheckTokenTask setPassword(String password) {
        this.mPassword = password;
        return this;
    }

    @Override
    protected String doNetworkAction() throws IOException {
        // The result is written back to every note row with this remote id, so a null result for
        // an unencrypted note clears the token column.
        String token = checkToken(mRemoteObjId);

        ContentValues values = new ContentValues();
        values.put("token", token);

        final ContentResolver noteResolver = mContext.getContentResolver();
        noteResolver.update(NoteProvider.CONTENT_URI_NOTES, values, "remote_object_id = ?",
                new String[] { mRemoteObjId });

        return token;
    }

    private String checkToken(String remoteObjId) throws IOException {
        boolean encrypt = false;
        String token = null;

        ContentResolver contentResolver = mContext.getContentResolver();
        final String[] projection = new String[] {
                "encrypt",
                "token"
        };

        Cursor cursor = contentResolver.query(NoteProvider.CONTENT_URI_NOTES, projection,
                "remote_object_id = ?",
                new String[] {remoteObjId}, null);
        // Only the first matching row is read; with no row, encrypt stays false and the method
        // returns null.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                encrypt = cursor.getInt(cursor.getColumnIndex("encrypt")) != 0;
                token = cursor.getString(cursor.getColumnIndex("token"));
            }
            cursor.close();
        }

        if (!encrypt) {
            return null;
        }

        if (TextUtils.isEmpty(token)) {
            token = createToken(remoteObjId);
        } else {
            ApiNSNoteEncrypt apiNSNoteEncrypt = new ApiNSNoteEncrypt(mContext);
            apiNSNoteEncrypt.setApiName("SYNO.NoteStation.Note.Encrypt")
                    .setApiMethod(ApiNSNoteEncrypt.Method.CHECK)
                    .setApiVersion(1);

            // Values are JSON-encoded, so a string id is sent with its quotes: abc becomes "abc".
            apiNSNoteEncrypt.putParam(SZ_OBJECT_ID, mGson.toJson(remoteObjId));
            apiNSNoteEncrypt.putParam(SZ_TOKEN, mGson.toJson(token));

            BasicVo basicVo = apiNSNoteEncrypt.call(BasicVo.class);
            // A null response or any non-success result leads to a fresh token, whatever the
            // reason the check failed.
            if (basicVo == null || !basicVo.isSuccess()) {
                token = createToken(remoteObjId);
            }
        }

        return token;
    }

    private String createToken(String remoteObjId) throws IOException {
        ApiEncrypt apiEncrypt = new ApiEncrypt(mContext);
        apiEncrypt.setApiName("SYNO.API.Encryption").setApiMethod(ApiEncrypt.Method.GET_INFO)
                .setApiVersion(1);

        EncryptVo encryptVo = apiEncrypt.call(EncryptVo.class);

        if (encryptVo == null) {
            throw new IOException("Empty EncryptVo");
        }

        if (!encryptVo.isSuccess()) {
            BasicVo.ErrorCodeVo errorVo = encryptVo.getError();
            if (errorVo != null) {
                throw ApiRequest.ErrorCode.fromErrorCode(errorVo.getCode());
            }
        }

        EncryptVo.CipherDataVo data = encryptVo.getData();
        if (data == null) {
            throw new IOException("Empty CipherDataVo");
        }

        // Each value is JSON-encoded before encryption; TOKEN_DURATION becomes the text 600.
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>(SZ_OBJECT_ID, mGson.toJson(remoteObjId)));
        params.add(new Pair<>(SZ_PASSWORD, mGson.toJson(mPassword)));
        params.add(new Pair<>(SZ_DURATION, mGson.toJson(TOKEN_DURATION)));

        CgiEncryption encryption = new CgiEncryption();
        encryption.setPublicKeyFromB64PKCS(data.getPublicKey());
        encryption.setCipherText(data.getCipherKey());
        encryption.setCipherToken(data.getCipherToken());
        // The bias is the server time minus local epoch seconds: a server time of 5000 against a
        // local 4900 gives 100.
        encryption.setTimeBias(data.getServerTime() - ((int) (System.currentTimeMillis() / 1000)));

        // Only the encrypted list is added to the CREATE request; the plain params list is not
        // sent.
        List<Pair<String, String>> encrypt_params = encryption.encryptFromParamList(params);

        ApiNSNoteEncrypt apiNSNoteEncrypt = new ApiNSNoteEncrypt(mContext);
        apiNSNoteEncrypt.setApiName("SYNO.NoteStation.Note.Encrypt")
                .setApiMethod(ApiNSNoteEncrypt.Method.CREATE)
                .setApiVersion(1)
                .addParams(encrypt_params);

        TokenVo tokenVo = apiNSNoteEncrypt.call(TokenVo.class);

        if (tokenVo == null) {
            throw new IOException("Empty TokenVo");
        }

        // An error object from the server is raised as its mapped exception before the token is
        // read.
        if (!tokenVo.isSuccess()) {
            BasicVo.ErrorCodeVo errorVo = tokenVo.getError();
            if (errorVo != null) {
                throw ApiRequest.ErrorCode.fromErrorCode(errorVo.getCode());
            }
        }

        return tokenVo.getData().getToken();
    }
}
