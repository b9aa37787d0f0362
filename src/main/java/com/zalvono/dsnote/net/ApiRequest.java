/*
 * Builds and sends one POST request to a web API through the shared WebAPI client. Callers chain
 * setApiName, setApiMethod and setApiVersion, which append "api", "method" and "version" entries
 * to the same parameter list that putParam extends. setApiVersion must come after setApiName,
 * because version resolution looks up the API by mApiName. Subclasses supply their supported
 * versions and implement call, while doRequest looks up an endpoint and hands it to connect.
 * connect encodes the collected parameters and files as a form or multipart body, runs the call
 * synchronously and returns the response body stream, and ErrorCode maps numeric server error
 * codes to message resources and exceptions.
 */
package com.zalvono.dsnote.net;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.zalvono.dsnote.R;
import com.zalvono.dsnote.exceptions.ErrorCodeException;
import com.zalvono.dsnote.exceptions.NoApiException;
import com.zalvono.dsnote.vos.api.ApiVo;
import com.zalvono.sylibx.syhttp3.requestBody.SyMultipartBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public abstract class ApiRequest {

    /**
     * Only toString matters here: setApiMethod sends its result as the "method" parameter.
     */
    public interface Method {
        String toString();
    }

    private static final String TAG = ApiRequest.class.getSimpleName();

    public static final char SEPARATOR = '&';

    public static final char NAME_VALUE_SEPARATOR = '=';

    protected WebAPI mWebapi;

    /**
     * Built lazily on the first successful getSupportedVersion call and then reused, so the server
     * range seen on that first call decides the set for the life of this instance; held in
     * descending order.
     */
    private TreeSet<Integer> mSupportedVersions;

    /**
     * Non-null only while connect is executing, so cancel on another thread can abort the call in
     * flight; volatile so that thread sees the latest value.
     */
    private volatile Call mCall;

    protected Context mContext;

    protected String mApiName;

    protected Method method;

    protected int mVersion;

    /**
     * Name/value pairs kept in insertion order; every setter appends, so calling setApiName,
     * setApiMethod or setApiVersion twice sends that key twice.
     */
    protected List<kotlin.Pair<String, String>> mParams;

    /**
     * Null until the first file is added; a non-empty list switches connect from a URL-encoded
     * form to a multipart body.
     */
    protected List<Pair<String, File>> mFiles;

    public ApiRequest(Context context) {
        this.mContext = context;
        mWebapi = WebAPI.getInstance(mContext);

        mParams = new ArrayList<>();
    }

    /**
     * Appends rather than replaces the "api" entry, and mApiName is also the key
     * getSupportedVersion looks up, so set it before the version.
     */
    public ApiRequest setApiName(String name){
        mApiName = name;
        mParams.add(new kotlin.Pair<>("api", mApiName));
        return this;
    }

    public ApiRequest setApiMethod(Method method) {
        this.method = method;
        mParams.add(new kotlin.Pair<>("method", method.toString()));
        return this;
    }

    /**
     * Versions this request can speak; getSupportedVersion keeps only those inside the server's
     * advertised range.
     */
    protected abstract int[] provideSupportedVersion();

    /**
     * Returns the highest supported version not above the requested one. Example: provided {1, 2,
     * 3} with server range [2, 5] gives the set {3, 2}; asking for 4 returns 3, asking for 2
     * returns 2, and asking for 1 matches nothing and falls through to return 1.
     */
    public int getSupportedVersion(int version) {
        try {
            ApiVo api = mWebapi.fetchAPI(mApiName, version);
            if (mSupportedVersions == null) {
                int[] supportedVersions = provideSupportedVersion();
                mSupportedVersions = new TreeSet<>();
                for (int v : supportedVersions)
                    if (v >= api.getMinVersion() && v <= api.getMaxVersion())
                        mSupportedVersions.add(v);
                // Reversed so the loop below meets the largest version first and can return on its
                // first match.
                mSupportedVersions = (TreeSet<Integer>) mSupportedVersions.descendingSet();
            }

            // Reached when no provided version falls in the server's range; the caller's version
            // is then used unchanged.
            if (mSupportedVersions.size() == 0) {
                Log.e(TAG, "API " + mApiName + " contains invalid version list. ["
                        + api.getMinVersion() + ", " + api.getMaxVersion() + "]");
                return version;
            }

            for (int v : mSupportedVersions)
                if (v <= version)
                    return v;
        } catch (NoApiException e) {
            // fetchAPI throws before the set is built, so the set stays null and is computed again
            // on the next call; the requested version is returned as is.
            Log.e(TAG, "Api getSupportVersion " + e.getMessage(), e);
        }

        return version;
    }

    public ApiRequest setApiVersion(int version) {
        return setValidApiVersion(version);
    }

    /**
     * Stores the resolved version, not the requested one, both in mVersion and in the "version"
     * parameter.
     */
    private ApiRequest setValidApiVersion(int version) {
        mVersion = getSupportedVersion(version);
        mParams.add(new kotlin.Pair<>("version", Integer.toString(mVersion)));
        return this;
    }

    /**
     * Appends after the entries already present; repeated names are kept and all of them are sent.
     */
    public void addParams(List<kotlin.Pair<String, String>> params) {
        mParams.addAll(params);
    }

    public ApiRequest putParam(String name, String val) {
        if (mParams == null) {
            mParams = new ArrayList<>();
        }

        mParams.add(new kotlin.Pair<>(name, val));

        return this;
    }

    public List<kotlin.Pair<String, String>> getParams() {
        return mParams;
    }

    /**
     * The name is stored with the file and connect later passes it as the second argument of
     * addFormDataPart, not as the part name.
     */
    public ApiRequest putParam(String name, File file) {
        if (mFiles == null)
            mFiles = new ArrayList<>();

        mFiles.add(new Pair<>(name, file));
        return this;
    }

    /**
     * Copies the volatile field into a local first so a concurrent reset to null in connect cannot
     * slip between the check and the cancel.
     */
    public void cancel() {
        Call call = mCall;
        if (call != null)
            call.cancel();
    }

    public abstract <Result> Result call(Class<Result> resultClass) throws IOException;

    /**
     * Looks up the endpoint by the given name and version, which need not equal mApiName or
     * mVersion, then sends the parameters collected so far.
     */
    public InputStream doRequest(String annotation, int version) throws IOException {

        ApiVo api = mWebapi.fetchAPI(annotation, version);
        return connect(api);

    }

    private InputStream connect(ApiVo api) throws IOException {
        URL url = mWebapi.getConnectURL(api);
        SyMultipartBuilder multipart;
        RequestBody body;

        // With any file attached, every text parameter becomes its own form-data part and each
        // file follows as an octet-stream part.
        if (mFiles != null && mFiles.size() > 0) {
            multipart = new SyMultipartBuilder().type(SyMultipartBuilder.FORM);

            if (mParams != null) {
                for (kotlin.Pair<String, String> param : mParams) {
                    String name = param.getFirst();
                    String val  = param.getSecond();
                    // The name goes into a hand-built Content-Disposition header and the value
                    // body carries no media type.
                    multipart.addPart(
                            Headers.of("Content-Disposition", "form-data; name=\"" + name + "\""),
                            RequestBody.create(null, val));
                }
            }

            for (Pair<String, File> param : mFiles) {
                String contentType = param.first;
                File f = param.second;
                // The part name is the decimal hash code of the file's own name, while the name
                // given to putParam is passed as the second argument.
                multipart.addFormDataPart(Integer.toString(f.getName().hashCode()),
                        contentType, RequestBody.create(MediaType.parse("application/octet-stream"), f));
            }
            body = multipart.build();
        } else {
            // Without files the parameters are sent URL-encoded in list order, repeated keys
            // included.
            FormBody.Builder formBuilder = new FormBody.Builder();
            if (mParams != null) {
                for (kotlin.Pair<String, String> param : mParams) {
                    formBuilder.add(param.getFirst(), param.getSecond());
                }
            }
            body = formBuilder.build();
        }

        final String language = Locale.getDefault().getLanguage();
        final String country = Locale.getDefault().getCountry();
        String requestLang;

        // Example: locale fr_FR gives "fr-FR, fr;q=0.8, en-US;q=0.6, en;q=0.4", and a
        // language-only locale fr gives "fr, en-US;q=0.8, en;q=0.6"; English is always the
        // lowest-weighted fallback.
        if (TextUtils.isEmpty(country))
            requestLang = language + ", en-US;q=0.8, en;q=0.6";
        else
            requestLang = language + "-" + country + ", "
                    + language + ";q=0.8, en-US;q=0.6, en;q=0.4";

        Request request = new Request.Builder().url(url)
                .post(body)
                .addHeader("Accept-Language", requestLang)
                .build();

        // Published before execute so cancel can reach it, and cleared in finally whether execute
        // returns or throws.
        Call call = mCall = mWebapi.getHttpClient().newCall(request);
        try {
            // Blocks until the response arrives; the caller owns the returned stream and must
            // close it to release the connection.
            return call.execute().body().byteStream();
        } finally {
            mCall = null;
        }
    }

    /**
     * Server error numbers, each with the string resource to show; only 1031 to 1035 are marked
     * unrecoverable.
     */
    public enum ErrorCode {
        WEBAPI_ERR_UNKNOWN(100, R.string.error_system),
        WEBAPI_ERR_BAD_REQUEST(101, R.string.error_connect_fail),
        WEBAPI_ERR_NO_SUCH_API(102, R.string.error_system),
        WEBAPI_ERR_NO_SUCH_METHOD(103, R.string.error_system),
        WEBAPI_ERR_NOT_SUPPORTED_VERSION(104, R.string.error_system),
        WEBAPI_ERR_NO_PERMISSION(105, R.string.error_no_privilege),
        WEBAPI_ERR_SESSION_TIMEOUT(106, R.string.error_network_not_available),
        WEBAPI_ERR_SESSION_INTERRUPT(107, R.string.error_system),
        WEBAPI_ERR_HANDLE_UPLOAD(108, R.string.error_system),
        WEBAPI_ERR_PROCESS_RELAY(109, R.string.error_system),
        WEBAPI_ERR_PROCESS_ENTRY(110, R.string.error_system),
        WEBAPI_ERR_PROCESS_LIB(111, R.string.error_system),
        WEBAPI_ERR_COMPOUND_STOP(112, R.string.error_system),
        WEBAPI_ERR_COMPOUND_REJECT(113, R.string.error_system),
        WEBAPI_ERR_NO_REQUIRED_PARAM(114, R.string.error_invalid),
        WEBAPI_ERR_NOT_ALLOW_UPLOAD(115, R.string.error_invalid),
        WEBAPI_ERR_NOT_ALLOW_DEMO(116, R.string.error_system),
        WEBAPI_ERR_INTERNAL_ERROR(117, R.string.error_system),
        WEBAPI_ERR_PROCESS_NAME_ERROR(118, R.string.error_system),
        WEBAPI_ERR_SID_NOT_FOUND(119, R.string.error_no_privilege),
        WEBAPI_ERR_REQUEST_PARAMETER_INVALID(120, R.string.error_system),
        WEBAPI_ERR_NO_MATCH_LIB_ENTRY(121, R.string.error_system),
        WEBAPI_ERR_NO_APPPRIVILEGE(160, R.string.error_no_privilege),
        WEBAPI_AUTH_ERR_INVALID(400, R.string.error_login_account),
        WEBAPI_AUTH_ERR_DISABLED(401, R.string.error_no_privilege),
        WEBAPI_AUTH_ERR_PRIVILEGE(402, R.string.error_no_privilege),
        WEBAPI_AUTH_ERR_OTP_REQUIRE(403, R.string.error_otp_incorrect),
        WEBAPI_AUTH_ERR_OTP_INVALID(404, R.string.error_otp_incorrect),
        WEBAPI_AUTH_ERR_PORTAL_PORT_INVALID(405, R.string.error_auth_port_invalid),
        WEBAPI_AUTH_ERR_OTP_ENFORCED(406, R.string.error_otp_enforced),
        WEBAPI_AUTH_ERR_MAX_TRIES(407, R.string.error_max_tries),
        WEBAPI_LDAP_ERR_PWD_EXPIRED_CANT_CHANGE(408, R.string.error_pwd_expired),
        WEBAPI_LDAP_ERR_PWD_EXPIRED(409, R.string.error_pwd_expired),
        WEBAPI_LDAP_ERR_PWD_MUST_CHANGE(410, R.string.error_pwd_must_change),
        WEBAPI_LDAP_ERR_ACCOUNT_LOCKED(411, R.string.error_account_locked),
        SYNODRIVE_ERR_VOLUME_MOVING(900, R.string.error_volume_moving),
        SYNODRIVE_ERR_VOLUME_BACKUPING(901, R.string.error_backuping),
        SYNODRIVE_ERR_VOLUME_BACKUP_TIMEOUT(902, R.string.error_backuping),
        SYNONS_ERR_OP_FAILED(1000, R.string.error_system),
        SYNONS_ERR_LOCK_FAILED(1001, R.string.error_system),
        SYNONS_ERR_DB_OPEN_FAILED(1002, R.string.error_system),
        SYNONS_ERR_DB_READ_DATA_FAILED(1003, R.string.error_system),
        SYNONS_ERR_DB_CREATE_DATA_FAILED(1004, R.string.error_system),
        SYNONS_ERR_DB_UPDATE_DATA_FAILED(1005, R.string.error_system),
        SYNONS_ERR_DB_DELETE_DATA_FAILED(1006, R.string.error_system),
        SYNONS_ERR_USER_BAD_PARM(1007, R.string.error_invalid),
        SYNONS_ERR_OBJECT_NOT_EXIST(1008, R.string.error_system),
        SYNONS_ERR_DEMO_NOT_ALLOW(1009, R.string.error_system),
        SYNONS_ERR_NO_SUCH_BACKEND(1010, R.string.error_system),
        SYNONS_ERR_HOME_IS_DISABLED(1011, R.string.error_home_is_disabled),
        SYNONS_ERR_NS_IS_DISABLED(1012, R.string.error_ns_disabled),
        SYNONS_ERR_NS_HOOK_NO_TABLE(1013, R.string.error_system),
        SYNONS_ERR_MALLOC(1014, R.string.error_system),
        SYNONS_ERR_SYS_BAD_PARM(1015, R.string.error_system),
        SYNONS_ERR_STRANGE(1016, R.string.error_system),
        SYNONS_ERR_PLUGIN_NOT_INIT(1017, R.string.error_system),
        SYNONS_ERR_PLUGIN_INIT_FAILED(1018, R.string.error_system),
        SYNONS_ERR_PLUGIN_ACTION_FAILED(1019, R.string.error_system),
        SYNONS_ERR_ACL_DISABLED(1020, R.string.error_object_no_permission),
        SYNONS_ERR_GET_GROUPLIST(1021, R.string.error_system),
        SYNONS_ERR_NO_SUCH_USER(1022, R.string.error_no_such_user),
        SYNONS_ERR_OBJECT_NO_PERMISSION(1023, R.string.error_object_no_permission),
        SYNONS_ERR_PGSQL_DISABLED(1024, R.string.error_system),
        SYNONS_ERR_DB_CREATE_FAIL(1025, R.string.error_system),
        SYNONS_ERR_CONF_CORRUPTED(1026, R.string.error_system),
        SYNONS_ERR_SYNONS_IS_DISABLED(1027, R.string.error_ns_disabled),
        SYNONS_ERR_NO_NS_PRIVILEGE(1028, R.string.error_no_privilege),
        SYNONS_ERR_WRITE_CONF(1029, R.string.error_system),
        SYNONS_ERR_OWNER_EXPIRED(1030, R.string.error_expired),
        SYNONS_ERR_DRIVE_CREATE_FAILED(true, 1031, R.string.error_system),
        SYNONS_ERR_DRIVE_SET_FAILED(true, 1032, R.string.error_system),
        SYNONS_ERR_DRIVE_GET_FAILED(true, 1033, R.string.error_system),
        SYNONS_ERR_DRIVE_DELETE_FAILED(true, 1034, R.string.error_system),
        SYNONS_ERR_DRIVE_CONVERT_FAILED(true, 1035, R.string.error_system),
        SYNONS_ERR_SETTING_ENABLE_FAILED(1036, R.string.error_init),
        SYNONS_ERR_CANNOT_DELETE_PRESET(1037, R.string.error_cannot_delete_preset),
        SYNONS_ERR_ALREADY_IN_SHORTCUT(1038, R.string.error_already_in_shortcut),
        SYNONS_ERR_NEW_TAG_EXIST(1039, R.string.error_tag_already_exist),
        SYNONS_ERR_DEFAULT_CREATE_FAILED(1040, R.string.error_default_create_fail),
        SYNONS_ERR_PRESET_ALREADY_EXIST(1041, R.string.error_preset_already_exist),
        SYNONS_ERR_NOTE_NOT_IN_RECYCLE(1042, R.string.error_system),
        SYNONS_ERR_NO_AVAILABLE_NOTEBOOK(1043, R.string.error_system),
        SYNONS_ERR_PERM_OP_FAILED(1044, R.string.error_perm_op_fail),
        SYNONS_ERR_ENCRYPT_STATUS_ERR(1045, R.string.error_system),
        SYNONS_ERR_ENCRYPT_OP_FAILED(1046, R.string.error_system),
        SYNONS_ERR_HOME_IS_DISABLED_2(1047, R.string.error_home_is_disabled),
        SYNONS_ERR_NOTEBOOK_NOT_EXIST(1048, R.string.error_system),
        SYNONS_ERR_NOTE_IN_RECYCLE(1049, R.string.error_system);

        private final int code;
        private final int resId;
        private final boolean unrecoverable;

        ErrorCode(int code, int resId) {
            this(false, code, resId);
        }

        /**
         * fromErrorCode passes unrecoverable on to ErrorCodeException; the two-argument
         * constructor sets it to false.
         */
        ErrorCode(boolean unrecoverable, int code, int resId) {
            this.code = code;
            this.resId = resId;
            this.unrecoverable = unrecoverable;
        }

        public int getCode() {
            return code;
        }

        public int getResId() {
            return resId;
        }

        /**
         * Linear search over all constants. Example: 1033 yields SYNONS_ERR_DRIVE_GET_FAILED with
         * unrecoverable true, while 999 matches nothing and yields WEBAPI_ERR_UNKNOWN, built
         * without the flag and without logging.
         */
        public static ErrorCodeException fromErrorCode(int e){
            for  (ErrorCode code : values()) {
                if (code.code == e) {
                    Log.e(TAG, "error code: "+e);
                    return new ErrorCodeException(code, code.unrecoverable);
                }
            }
            return new ErrorCodeException(WEBAPI_ERR_UNKNOWN);
        }
    }

}
