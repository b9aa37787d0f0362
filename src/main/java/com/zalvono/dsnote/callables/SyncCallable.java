/*
 * Base class for sync tasks, supplying the login steps that subclasses combine in their call().
 * fetchEncrypt gets the server's encryption parameters. auth uses those to encrypt the credentials
 * and logs in with the highest auth version the server supports. parseAuth stores any device id
 * the login returns. The steps are meant to run in that order, with each result passed to the
 * next.
 */
package com.zalvono.dsnote.callables;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.zalvono.dsnote.net.ApiAuth;
import com.zalvono.dsnote.net.ApiEncrypt;
import com.zalvono.dsnote.net.ApiRequest;
import com.zalvono.dsnote.net.WebAPI;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.utils.VoUtils;
import com.zalvono.dsnote.vos.api.BasicVo;
import com.zalvono.dsnote.vos.api.EncryptVo;
import com.zalvono.dsnote.vos.api.LoginVo;
import com.zalvono.sylib.trustdevice.TrustDeviceManager;
import com.zalvono.sylibx.syhttp3.util.CgiEncryption;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Pair;

public abstract class SyncCallable implements Callable<Boolean> {
    /**
     * These constants are form field names, except SZ_NOTE_STATION, which is sent as the session
     * value.
     */
    private static final String SZ_NOTE_STATION = "NoteStation";
    private static final String SZ_ACCOUNT = "account";
    private static final String SZ_PASSWORD = "passwd";
    private static final String SZ_OTP_CODE = "otp_code";
    private static final String SZ_DEVICE_ID = "device_id";
    private static final String SZ_DEVICE_NAME = "device_name";
    private static final String SZ_SESSION = "session";
    private static final String SZ_CLIENT_TIME = "client_time";
    private static final String SZ_ENABLE_DEVICE_TOKEN = "enable_device_token";

    protected Context mContext;
    protected Gson mGson;

    public SyncCallable(Context context) {
        mContext = context;
        mGson = new Gson();
    }

    /**
     * Throws IOException when no object comes back. When the server reports an error, it throws
     * the exception that ErrorCode maps from the error code.
     */
    protected EncryptVo fetchEncrypt() throws IOException {
        ApiEncrypt api = new ApiEncrypt(mContext);
        api.setApiName("SYNO.API.Encryption").setApiMethod(ApiEncrypt.Method.GET_INFO).setApiVersion(1);

        EncryptVo encryptVo = api.call(EncryptVo.class);
        if (encryptVo == null) {
            throw new IOException("empty value object");
        } else {
            BasicVo.ErrorCodeVo errorCodeVo = encryptVo.getError();
            if (errorCodeVo != null) {
                throw ApiRequest.ErrorCode.fromErrorCode(errorCodeVo.getCode());
            }
        }

        return encryptVo;
    }

    protected LoginVo auth(EncryptVo encryptVo, String username, String password, String code, boolean enableDeviceToken) throws IOException {
        if (encryptVo == null) {
            throw new IOException("empty value object");
        }

        EncryptVo.CipherDataVo dataVo = encryptVo.getData();
        if (dataVo == null) {
            throw new IOException("empty data value object");
        }

        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>(SZ_ACCOUNT, username));
        params.add(new Pair<>(SZ_PASSWORD, password));
        // The OTP code and the device-token flag are sent only when a code is given, so
        // enableDeviceToken has no effect without a code.
        if (!TextUtils.isEmpty(code)) {
            params.add(new Pair<>(SZ_OTP_CODE, code));
            params.add(new Pair<>(SZ_ENABLE_DEVICE_TOKEN, enableDeviceToken ? "yes" : "no"));

        }

        CgiEncryption encryption = new CgiEncryption();
        encryption.setPublicKeyFromB64PKCS(dataVo.getPublicKey());
        encryption.setCipherText(dataVo.getCipherKey());
        encryption.setCipherToken(dataVo.getCipherToken());
        // The time bias is server seconds minus device seconds. For example, a server at 1000 and
        // a device at 990 give a bias of 10.
        encryption.setTimeBias(dataVo.getServerTime() - (int) (System.currentTimeMillis() / 1000));
        // Only the account, password and OTP fields are encrypted. Session, client_time and the
        // device fields are appended afterwards as plain parameters.
        List<Pair<String, String>> encryptedParams = encryption.encryptFromParamList(params);
        encryptedParams.add(new Pair<>(SZ_SESSION, SZ_NOTE_STATION));

        String timestamp = Long.toString(System.currentTimeMillis() / 1000);
        encryptedParams.add(new Pair<>(SZ_CLIENT_TIME, timestamp));

        ApiAuth api = new ApiAuth(mContext);
        api.setApiName("SYNO.API.Auth").setApiMethod(ApiAuth.Method.LOGIN);

        // The highest version constant at or below the server's maximum is chosen, falling back to
        // ApiAuth.VERSION. For example, a maximum between VERSION_5_OTP_ENFORCED and
        // VERSION_6_OTP_DID selects VERSION_5_OTP_ENFORCED.
        int maxVersion = WebAPI.getInstance(mContext).getKnownAPI("SYNO.API.Auth").getMaxVersion();
        int apiVersion = ApiAuth.VERSION;

        if (maxVersion >= ApiAuth.VERSION_6_OTP_DID) {
            apiVersion = ApiAuth.VERSION_6_OTP_DID;
            // If reading the stored device id fails, the failure is logged and login continues
            // without the device fields.
            try {
                WebAPI webapi = WebAPI.getInstance(mContext);
                String hostPort = webapi.getURL().getHost() + ":" + webapi.getURL().getPort();
                TrustDeviceManager tdm = TrustDeviceManager.getInstance(mContext);
                // The device id is looked up by host:port and username, which is the same key
                // parseAuth uses when it saves one.
                String deviceId = tdm.getDeviceId(hostPort, username);
                if (!TextUtils.isEmpty(deviceId)) {
                    encryptedParams.add(new Pair<>(SZ_DEVICE_ID, deviceId));
                }
                encryptedParams.add(new Pair<>(SZ_DEVICE_NAME, Build.MODEL + " - DS note"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (maxVersion >= ApiAuth.VERSION_5_OTP_ENFORCED) {
            apiVersion = ApiAuth.VERSION_5_OTP_ENFORCED;
        } else if (maxVersion >= ApiAuth.VERSION_4_PORTAL) {
            apiVersion = ApiAuth.VERSION_4_PORTAL;
        }
        api.setApiVersion(apiVersion);
        api.addParams(encryptedParams);

        LoginVo loginVo = api.call(LoginVo.class);
        // Throws if the login response reports an error, so callers only ever receive a successful
        // LoginVo.
        VoUtils.assertNotError(loginVo);

        return loginVo;
    }

    /**
     * Returns quietly when there is no login data. A returned device id is saved under host:port
     * and the account from settings; that account must match the username given to auth for a
     * later login to find the id.
     */
    protected void parseAuth(LoginVo loginVo) {
        if (loginVo == null) {
            return;
        }

        LoginVo.SidVo sidVo = loginVo.getData();
        if (sidVo == null) {
            return;
        }

        try {
            String deviceId = sidVo.getDid();
            if (deviceId != null) {
                WebAPI webapi = WebAPI.getInstance(mContext);
                String hostPort = webapi.getURL().getHost() + ":" + webapi.getURL().getPort();
                String username = NetUtils.getAccount(mContext);
                TrustDeviceManager tdm = TrustDeviceManager.getInstance(mContext);
                tdm.addDeviceId(hostPort, username, deviceId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
