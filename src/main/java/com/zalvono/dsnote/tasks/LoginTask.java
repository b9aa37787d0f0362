/*
 * Wipes the local Note Station data and signs in again, then downloads the account's content into
 * the local content providers, as a background network task. doNetworkAction drives everything in
 * a fixed order. It clears caches, the session, the providers and the note files. It then races
 * the candidate URLs, logs in with encrypted credentials and initialises Note Station. Next it
 * fetches each kind of data, turning every response into ContentValues that are written with
 * bulkInsert. Each stage publishes progress inside its own slice of 0 to 100, and the result is
 * the chosen URL paired with the new session id.
 */
package com.zalvono.dsnote.tasks;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zalvono.dsnote.Common;
import com.zalvono.dsnote.callables.QueryCallable;
import com.zalvono.dsnote.exceptions.ErrorCodeException;
import com.zalvono.dsnote.models.LoginData;
import com.zalvono.dsnote.net.ApiAuth;
import com.zalvono.dsnote.net.ApiEncrypt;
import com.zalvono.dsnote.net.ApiNSInfo;
import com.zalvono.dsnote.net.ApiNSNote;
import com.zalvono.dsnote.net.ApiNSNotebook;
import com.zalvono.dsnote.net.ApiNSSetting;
import com.zalvono.dsnote.net.ApiNSShortcut;
import com.zalvono.dsnote.net.ApiNSSmart;
import com.zalvono.dsnote.net.ApiNSTag;
import com.zalvono.dsnote.net.ApiNSTodo;
import com.zalvono.dsnote.net.ApiRequest;
import com.zalvono.dsnote.net.WebAPI;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.providers.TodoProvider;
import com.zalvono.dsnote.utils.DBChecker;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.utils.NoteUtils;
import com.zalvono.dsnote.utils.Utils;
import com.zalvono.dsnote.utils.VoUtils;
import com.zalvono.dsnote.vos.api.AclVo;
import com.zalvono.dsnote.vos.api.ApiQueryVo;
import com.zalvono.dsnote.vos.api.AttachmentVo;
import com.zalvono.dsnote.vos.api.BasicVo;
import com.zalvono.dsnote.vos.api.EncryptVo;
import com.zalvono.dsnote.vos.api.LoginVo;
import com.zalvono.dsnote.vos.api.NoteListVo;
import com.zalvono.dsnote.vos.api.NoteVo;
import com.zalvono.dsnote.vos.api.NotebookListVo;
import com.zalvono.dsnote.vos.api.NotebookVo;
import com.zalvono.dsnote.vos.api.NsInfoVo;
import com.zalvono.dsnote.vos.api.OwnerVo;
import com.zalvono.dsnote.vos.api.SettingVo;
import com.zalvono.dsnote.vos.api.ShortcutListVo;
import com.zalvono.dsnote.vos.api.SmartListVo;
import com.zalvono.dsnote.vos.api.SmartVo;
import com.zalvono.dsnote.vos.api.TagListVo;
import com.zalvono.dsnote.vos.api.TodoListVo;
import com.zalvono.dsnote.vos.api.TodoVo;
import com.zalvono.lib.net.NetworkTask;
import com.zalvono.sylib.data.SynoURL;
import com.zalvono.sylib.trustdevice.TrustDeviceManager;
import com.zalvono.sylib.util.IOUtils;
import com.zalvono.sylibx.syhttp3.util.CgiEncryption;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Params are Void, progress values are Integer percentages, and the result pairs the URL that
 * answered the probe with the session id held by WebAPI for that URL.
 */
public class LoginTask extends NetworkTask<Void, Integer, Pair<URL, String>> {

    /**
     * Receives the percentage forwarded by onProgressUpdate. Each value is a stage offset plus a
     * share of that stage's range.
     */
    public interface OnProgressUpdateListener {
        void onProgressUpdate(int loadingProgress);
    }

    private static final String TAG = "LoginTask";
    /**
     * Parameter and JSON field names used in the login request and in the list requests' field and
     * filter objects. SZ_NOTE_STATION is the session name sent with login.
     */
    public static final String SZ_ACCOUNT = "account";
    public static final String SZ_PASSWD = "passwd";
    public static final String SZ_ENABLE_DEVICE_TOKEN = "enable_device_token";
    public static final String SZ_DEVICE_ID = "device_id";
    public static final String SZ_DEVICE_NAME = "device_name";
    public static final String SZ_OTP_CODE = "otp_code";
    public static final String SZ_SESSION = "session";
    public static final String SZ_TAG = "tag";
    public static final String SZ_QUERY = "query";
    public static final String SZ_FIELD = "field";
    public static final String SZ_NOTE_STATION = "NoteStation";
    public static final String SZ_NOT_OWNER = "not_owner";
    public static final String SZ_PERM_FROM = "perm_from";
    public static final String SZ_SMART_ID = "smart_id";
    public static final String SZ_SMART = "smart";
    public static final String SZ_FILTER = "filter";
    public static final String SZ_ARCHIVE = "archive";
    public static final String SZ_LATITUDE = "latitude";
    public static final String SZ_LONGITUDE = "longitude";
    public static final String SZ_LOCATION = "location";
    public static final String SZ_OLD_PARENT_ID = "old_parent_id";
    public static final String SZ_SOURCE_URL = "source_url";
    public static final String SZ_PARENT_ID = "parent_id";
    public static final String SZ_ATTACHMENT = "attachment";
    public static final String SZ_INDIVIDUAL_JOINED = "individual_joined";
    public static final String SZ_INDIVIDUAL_SHARED = "individual_shared";
    public static final String SZ_CLIENT_TIME = "client_time";
    /**
     * Serialises the field and filter objects sent to the server. It also turns nested values such
     * as acl, tags, thumb, query and items into JSON strings stored in provider columns.
     */
    private final Gson mGson;

    // key to indicate the percentage of progress
    private static final int PROGRESS_NOTEBOOK_OFFSET = 0;
    private static final int PROGRESS_SMART_OFFSET = 10;
    private static final int PROGRESS_NOTE_OFFSET = 15;
    private static final int PROGRESS_TAG_OFFSET = 75;
    private static final int PROGRESS_SHORTCUT_OFFSET = 85;
    private static final int PROGRESS_TODO_OFFSET = 90;

    /**
     * The ranges add up to 100 (10+5+60+10+5+10). If one is changed, the offsets above must be
     * shifted to keep the stages from overlapping.
     */
    private static final int PROGRESS_NOTEBOOK_RANGE = 10;
    private static final int PROGRESS_SMART_RANGE = 5;
    private static final int PROGRESS_NOTE_RANGE = 60;
    private static final int PROGRESS_TAG_RANGE = 10;
    private static final int PROGRESS_SHORTCUT_RANGE = 5;
    private static final int PROGRESS_TODO_RANGE = 10;

    private final Context mContext;
    private final WebAPI mWebapi;
    private final LoginData mLoginData;
    /**
     * Optional and may stay null; onProgressUpdate checks for null before forwarding.
     */
    private LoginTask.OnProgressUpdateListener mProgressUpdateListener;

    public LoginTask(Context context, LoginData loginData) {
        mContext = context;
        mLoginData = loginData;

        // WebAPI is a shared instance, so the resets and known-API updates made by this task
        // affect every other user of it.
        mWebapi = WebAPI.getInstance(context);
        mGson = new Gson();
    }

    public void setOnProgressUpdateListener(LoginTask.OnProgressUpdateListener listener) {
        mProgressUpdateListener = listener;
    }

    @Override
    protected Pair<URL, String> doNetworkAction() throws IOException {
        Log.i(TAG, "Reset WebAPI");
        // Clearing the known APIs means every supportApi check below relies on what queryAll
        // stores after the probe succeeds.
        mWebapi.resetKnownAPIs();
        Log.i(TAG, "Reset uid/display_name mapping");
        NetUtils.resetOwnerMap(mContext);
        NetUtils.resetNotePassword(mContext);
        Log.i(TAG, "Clear sessionId");
        // The address the user typed stays: the server probes below check its certificate
        // under it, as the certificate alert and the trusted list do.
        final String address = NetUtils.getAddress(mContext);
        // Clearing the session comes before restoring the address, so the address survives while
        // the old session data does not.
        NetUtils.clearSession(mContext);
        NetUtils.setAddress(mContext, address);
        Log.i(TAG, "Drop database & delete all folders");
        // All providers are emptied first because the parse methods below mostly bulk-insert
        // without checking for existing rows. Only notes owned by other users go through an update
        // first.
        Utils.resetNoteProvider(mContext);
        Utils.resetTodoProvider(mContext);
        Utils.resetSearchProvider(mContext);
        Utils.resetSyncProvider(mContext);
        NoteUtils.deleteAll();
        // A fresh HTTP client is created before queryAll starts the probes, so no connection from
        // the previous login is reused.
        mWebapi.resetHttpClient();

        // Flow
        // 1. query known APIs on the candidate URLs
        // 2. request login api with session name NoteStation
        // 3. request SYNO.NoteStation.Setting.init
        // 4. request Note Station info (linked uid)
        // 5. request notebooks, smart notebooks and joined notes
        // 6. request notes, tags, shortcuts and todos
        // 7. store Note Station info
        // 8. refresh notebook and todo widgets
        // 9. reset db checker
        queryAll();

        // The encryption info supplies the public key, cipher fields and server time that doAuth
        // needs. If it or its data is null, doAuth returns null and parseAuth stores nothing.
        final EncryptVo encInfo = fetchEncryptInfo();
        final LoginVo loginVo = doAuth(encInfo, mLoginData.getAccount(), mLoginData.getPassword());
        parseAuth(loginVo);

        // Note Station is initialised after login and before any Note Station data is requested.
        requestNSInit();

        final NsInfoVo infoVo = fetchNSInfo();
        // The linked uid is needed later in two places. parseNoteList uses it to choose update or
        // insert, and fetchJoinedSmartNoteList uses it to exclude the user's own notes.
        long myUID = parseLinkedUID(infoVo);

        // Settings are fetched only when the Note API reports version 4. The check is on the Note
        // API, not on the Setting API.
        if (NetUtils.supportApi(mContext, "SYNO.NoteStation.Note", 4)) {
            final SettingVo settingVo = fetchNSSetting();
            parseSetting(settingVo);
        }

        final NotebookListVo notebooks = fetchNotebookList();
        parseNotebookList(notebooks);

        // Joined notes come from other owners through smart notebooks. They are parsed with
        // showProgress false, so they publish nothing in the note range, and they are stored
        // before the main note list.
        if (NetUtils.supportApi(mContext, "SYNO.NoteStation.Smart")) {
            final SmartListVo smartList = fetchSmartNotebookList();
            parseSmartNotebookList(smartList);
            final NoteListVo joinedNotes = fetchJoinedSmartNoteList(myUID);
            parseNoteList(myUID, joinedNotes, false);
        }

        final NoteListVo notes = fetchNoteList();
        // Parsed after the joined notes. A note from another owner that is already stored is
        // updated in place rather than inserted a second time.
        parseNoteList(myUID, notes, true);

        final TagListVo tags = fetchTagList();
        parseTagList(tags, false);

        // The joined-smart-notebook tags are built by NoteUtils after the notes are stored. They
        // are inserted into the joined-tags table, while the server's own tag list above goes into
        // the plain tags table.
        parseTagList(NoteUtils.getJoinedSmartNotebookTags(mContext, myUID, mGson), true);

        final ShortcutListVo shortcuts = fetchShortcutList();
        parseShortcutList(shortcuts);

        if (NetUtils.supportApi(mContext, "SYNO.NoteStation.Todo")) {
            final TodoListVo todoItems = fetchTodoList();
            parseTodoList(todoItems);
        }

        // Runs after parseNotebookList because it looks up the preset notebook in the notebooks
        // table to set the default notebook id.
        parseInfo(infoVo);

        // Both widget broadcasts are made explicit with setPackage, so only this app's receivers
        // get them.
        mContext.sendBroadcast(new Intent("com.zalvono.dsnote.aciton.NOTEBOOK_APPWIDGET_UPDATE").setPackage(mContext.getPackageName()));
        mContext.sendBroadcast(new Intent("com.zalvono.dsnote.action.TODO_APPWIDGET_UPDATE").setPackage(mContext.getPackageName()));
        DBChecker.reset();

        // This is the URL that won the race in queryAll, which stored it into mLoginData.
        final URL url = mLoginData.getUrl();
        final String sid = mWebapi.getSessionId(url);
        return new Pair<>(url, sid);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        if (mProgressUpdateListener != null) {
            mProgressUpdateListener.onProgressUpdate(progress[0]);
        }
    }

    /**
     * Probes every candidate URL in parallel, with one thread per candidate, and takes results in
     * the order they finish. The first successful reply becomes the connect URL, mLoginData's URL
     * and the known API set. An ErrorCodeException from any probe ends the race at once. Otherwise
     * the first IOException is kept and thrown only if no probe succeeds, and null is returned
     * when every probe finishes without success or IOException. The candidate list must not be
     * empty, since newFixedThreadPool rejects a pool of zero threads.
     */
    private ApiQueryVo queryAll() throws IOException {
        final List<SynoURL> synoURLs = mLoginData.getUrlCandidates();
        final ExecutorService executor = Executors.newFixedThreadPool(synoURLs.size());
        final CompletionService<Pair<URL, ApiQueryVo>> completionService =
                new ExecutorCompletionService<>(executor);

        for (SynoURL url : synoURLs) {
            final QueryCallable callable = new QueryCallable(mContext, url.getURL());
            // When there are several candidates, those on the DSM HTTP or HTTPS port wait 10
            // seconds so other candidates can answer first. For example, with one candidate on a
            // DSM port and one on another port, a success from the other port wins and the delayed
            // probe is cancelled by shutdownNow.
            if (synoURLs.size() > 1 &&
                    (url.getPort() == Common.DSM_HTTP_PORT || url.getPort() == Common.DSM_HTTPS_PORT)) {
                callable.setDelay(10, TimeUnit.SECONDS);
            }
            completionService.submit(callable);
        }

        ApiQueryVo vo;
        IOException storedException = null;
        try {
            // Exactly one take per submitted probe. The loop therefore waits for every probe
            // unless one succeeds or throws an ErrorCodeException first.
            for (int i = 0; i < synoURLs.size(); i++) {
                try {
                    // take blocks until the next probe finishes, whatever order they were
                    // submitted in.
                    Future<Pair<URL, ApiQueryVo>> future = completionService.take();
                    Pair<URL, ApiQueryVo> result = future.get();

                    URL url = result.first;
                    vo = result.second;
                    // A null or unsuccessful reply is skipped and the loop waits for the next
                    // probe.
                    if (vo != null && vo.isSuccess()) {
                        NetUtils.setConnectURL(mContext, url);
                        mLoginData.setUrl(url);
                        mWebapi.setKnownAPIs(vo);
                        return vo;
                    }
                } catch (InterruptedException | ExecutionException e) {
                    e.printStackTrace();
                    // ExecutionException wraps what the callable threw, so the cause is examined.
                    // An InterruptedException normally has no cause and is only logged.
                    Throwable cause = e.getCause();
                    if (cause instanceof ErrorCodeException) {
                        throw (ErrorCodeException) cause;
                    } else if (storedException == null && cause instanceof IOException) {
                        storedException = (IOException) cause;
                    }
                }
            }
        } finally {
            // shutdownNow interrupts the probes still running or still in their delay, including
            // after an early return or throw.
            executor.shutdownNow();
        }

        if (storedException != null) {
            throw storedException;
        }

        // Reached when every probe returned an unsuccessful result and none failed with an
        // IOException. doNetworkAction ignores the return value.
        return null;
    }

    /**
     * Asks the server for its encryption parameters with SYNO.API.Encryption version 1, and checks
     * the reply with VoUtils.assertNotError before returning it.
     */
    private EncryptVo fetchEncryptInfo() throws IOException {
        final ApiEncrypt api = new ApiEncrypt(mContext);
        api.setApiName("SYNO.API.Encryption")
                .setApiMethod(ApiEncrypt.Method.GET_INFO)
                .setApiVersion(1);
        EncryptVo vo = api.call(EncryptVo.class);
        VoUtils.assertNotError(vo);
        return vo;
    }

    /**
     * Builds the login parameters and encrypts the credentials with the server's key. Unencrypted
     * session and client-time entries follow, and the highest Auth version the server supports
     * among the known tiers is chosen. The error check runs only when a request was sent; a
     * missing encInfo or cipher data returns null without calling the server.
     */
    private LoginVo doAuth(EncryptVo encInfo, String account, String password)
            throws IOException {
        final LoginVo loginVo;
        if (encInfo == null) {
            return null;
        } else {
            final EncryptVo.CipherDataVo cipherData = encInfo.getData();
            if (cipherData == null) {
                return null;
            }

            List<kotlin.Pair<String, String>> params = new ArrayList<>();
            params.add(new kotlin.Pair<>(LoginTask.SZ_ACCOUNT, account));
            params.add(new kotlin.Pair<>(LoginTask.SZ_PASSWD, password));

            // otp
            String code = mLoginData.getOtpCode();
            // The OTP code and the trust-device choice are sent only when a code was entered. The
            // enable_device_token value is "yes" or "no" depending on isTrustDevice.
            if (!TextUtils.isEmpty(code)) {
                params.add(new kotlin.Pair<>(LoginTask.SZ_OTP_CODE, code));
                String enableToken = mLoginData.isTrustDevice() ? "yes" : "no";
                params.add(new kotlin.Pair<>(LoginTask.SZ_ENABLE_DEVICE_TOKEN, enableToken));
            }

            CgiEncryption enc = new CgiEncryption();
            enc.setPublicKeyFromB64PKCS(cipherData.getPublicKey());
            enc.setCipherText(cipherData.getCipherKey());
            enc.setCipherToken(cipherData.getCipherToken());
            // Time bias is server time minus local time in seconds. For example, a server time of
            // 1000 and a local clock of 990 give a bias of 10.
            enc.setTimeBias(cipherData.getServerTime() - (int) (System.currentTimeMillis() / 1000));
            // params is replaced by the encrypted list, so only entries added before this line are
            // encrypted. session, client_time, device_id and device_name are appended afterwards
            // in plain form.
            params = enc.encryptFromParamList(params);
            // session name
            params.add(new kotlin.Pair<>(LoginTask.SZ_SESSION, LoginTask.SZ_NOTE_STATION));

            // Add local time
            String cTime = Long.toString(System.currentTimeMillis() / 1000);
            // client_time carries the device's own clock in epoch seconds, separate from the time
            // bias used for encryption.
            params.add(new kotlin.Pair<>(LoginTask.SZ_CLIENT_TIME, cTime));

            int apiVersion;
            ApiAuth api = new ApiAuth(mContext);
            api.setApiName("SYNO.API.Auth")
                    .setApiMethod(ApiAuth.Method.LOGIN);
            // Reads the version limit that queryAll stored in the shared WebAPI. The if-chain then
            // picks the highest tier not above that limit, falling back to ApiAuth.VERSION.
            int maxVersion = WebAPI.getInstance(mContext).getKnownAPI("SYNO.API.Auth").getMaxVersion();
            if (maxVersion >= ApiAuth.VERSION_6_OTP_DID) {
                // set trust device id and device_name
                String host = mLoginData.getUrl().getHost() + ":" + mLoginData.getUrl().getPort();
                String trustId = TrustDeviceManager.getInstance(mContext).getDeviceId(host, account);
                // A stored device id is sent only when one exists for this host and account. The
                // device name is sent on every version-6 login.
                if (!TextUtils.isEmpty(trustId)) {
                    params.add(new kotlin.Pair<>(LoginTask.SZ_DEVICE_ID, trustId));
                }
                params.add(new kotlin.Pair<>(LoginTask.SZ_DEVICE_NAME, Build.MODEL + " - DS note"));
                apiVersion = ApiAuth.VERSION_6_OTP_DID;
            } else if (maxVersion >= ApiAuth.VERSION_5_OTP_ENFORCED) {
                apiVersion = ApiAuth.VERSION_5_OTP_ENFORCED;
            } else if (maxVersion >= ApiAuth.VERSION_4_PORTAL) {
                apiVersion = ApiAuth.VERSION_4_PORTAL;
            } else {
                apiVersion = ApiAuth.VERSION;
            }
            api.setApiVersion(apiVersion);
            api.addParams(params);
            loginVo = api.call(LoginVo.class);
            VoUtils.assertNotError(loginVo);
        }

        return loginVo;
    }

    /**
     * Stores the device id returned by the server under the same host:port and account key that
     * doAuth reads. The next login can then send it as device_id. A null reply, null data or null
     * did stores nothing.
     */
    private void parseAuth(LoginVo loginVo) {
        if (loginVo == null) {
            return;
        }

        final LoginVo.SidVo data = loginVo.getData();
        if (data == null) {
            return;
        }

        String trustId = data.getDid();
        if (trustId != null) {
            String host = mLoginData.getUrl().getHost() + ":" + mLoginData.getUrl().getPort();
            String account = mLoginData.getAccount();
            TrustDeviceManager.getInstance(mContext).addDeviceId(host, account, trustId);
        }
    }

    /**
     * Calls SYNO.NoteStation.Setting init version 1 and checks the reply. doNetworkAction ignores
     * the returned value and calls this only for its effect on the server.
     */
    private BasicVo requestNSInit() throws IOException {
        ApiNSSetting api = new ApiNSSetting(mContext);
        api.setApiName("SYNO.NoteStation.Setting")
                .setApiMethod(ApiNSSetting.Method.INIT)
                .setApiVersion(1);
        BasicVo infoVo = api.call(BasicVo.class);
        VoUtils.assertNotError(infoVo);
        return infoVo;
    }

    private NsInfoVo fetchNSInfo() throws IOException {
        // Picks Info version 3 if supported, else 2, else 1.
        int apiVersion = NetUtils.supportApi(mContext, "SYNO.NoteStation.Info", 3)
                ? 3
                : NetUtils.supportApi(mContext, "SYNO.NoteStation.Info", 2)
                ? 2
                : 1;
        final ApiNSInfo api = new ApiNSInfo(mContext);
        api.setApiName("SYNO.NoteStation.Info")
                .setApiMethod(ApiNSInfo.Method.GET)
                .setApiVersion(apiVersion);
        NsInfoVo data = api.call(NsInfoVo.class);
        VoUtils.assertNotError(data);
        return data;
    }

    /**
     * A missing data block throws IllegalArgumentException. That aborts doNetworkAction before any
     * notebook or note is fetched.
     */
    private long parseLinkedUID(NsInfoVo infoVo) {
        NsInfoVo.NsInfoDataVo data = infoVo.getData();
        if (data == null) {
            throw new IllegalArgumentException("NsInfoDataVo is empty");
        }

        return data.getUid();
    }

    /**
     * Saves the account-level Note Station facts: hash, full version, linked uid, the
     * uid-to-username mapping, the admin flag and precise-search support. It then records the
     * default notebook.
     */
    private void parseInfo(NsInfoVo infoVo) {
        NsInfoVo.NsInfoDataVo data = infoVo.getData();
        if (data == null) {
            return;
        }
        String nsHash = data.getHash();
        NsInfoVo.VersionVo nsVersion = data.getVersion();
        long uid = data.getUid();
        String username = data.getUsername();
        boolean isAdmin = data.isAdmin();
        boolean isSupportPreciseSearch = data.isSupportSearchPrecisely();

        // Set NoteStation hash
        NetUtils.setNSHash(mContext, nsHash);
        NetUtils.setNSFullVersion(mContext, nsVersion);
        // Set NoteStation uid
        NetUtils.setLinkedUID(mContext, uid);
        // Map my uid to my username
        NetUtils.setOwner(mContext, uid, username);
        // Is admin?
        NetUtils.setIsAdmin(mContext, isAdmin);
        // Does Note Station support precise search?
        NetUtils.setIsSupportPreciseSearch(mContext, isSupportPreciseSearch);
        // Extract default notebook
        Cursor cursor = null;
        try {
            // Finds the user's preset notebook among the rows inserted by parseNotebookList. Only
            // the first match is used, and with no match the default notebook id is left
            // unchanged.
            cursor = mContext.getContentResolver().query(
                    NoteProvider.CONTENT_URI_NOTEBOOKS,
                    new String[]{"object_id"},
                    "preset = 1 and owner = ? ",
                    new String[]{Long.toString(uid)},
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                String objectId = cursor.getString(cursor.getColumnIndex("object_id"));
                NetUtils.setDefaultNotebookId(mContext, objectId);
            }
        } finally {
            // The cursor is closed in finally so it is released even if reading the row throws.
            IOUtils.closeSilently(cursor);
        }
    }

    /**
     * Fetches Note Station settings with Setting version 2. It is called only when the Note API
     * supports version 4.
     */
    private SettingVo fetchNSSetting() throws IOException {
        final ApiNSSetting api = new ApiNSSetting(mContext);
        api.setApiName("SYNO.NoteStation.Setting")
                .setApiMethod(ApiNSSetting.Method.GET)
                .setApiVersion(2);
        SettingVo data = api.call(SettingVo.class);
        VoUtils.assertNotError(data);
        return data;
    }

    /**
     * Copies the attachment text search flag into the default shared preferences. apply writes
     * asynchronously, and a missing data block leaves the preference untouched.
     */
    private void parseSetting(SettingVo settingVo) {
        SettingVo.SettingDataVo data = settingVo.getData();
        if (data == null) {
            return;
        }

        boolean isSearchAttachment = data.isSearchAttachment();
        PreferenceManager.getDefaultSharedPreferences(mContext)
                .edit()
                .putBoolean("ns_enable_attachment_text_search", isSearchAttachment)
                .apply();
    }

    /**
     * Lists notebooks, using version 2 with a filter of archive=false when supported, else version
     * 1. A null reply becomes an IOException, and a reply with an error code throws the exception
     * built by ApiRequest.ErrorCode.fromErrorCode. The other fetch methods below follow the same
     * pattern.
     */
    private NotebookListVo fetchNotebookList() throws IOException {
        ApiNSNotebook api = new ApiNSNotebook(mContext);
        api.setApiName("SYNO.NoteStation.Notebook")
                .setApiMethod(ApiNSNotebook.Method.LIST);
        if (NetUtils.supportApi(mContext, "SYNO.NoteStation.Notebook", 2)) {
            api.setApiVersion(2);
            final JsonObject filterObj = new JsonObject();
            filterObj.addProperty(SZ_ARCHIVE, false);
            api.putParam(SZ_FILTER, mGson.toJson(filterObj));
        } else {
            api.setApiVersion(1);
        }
        NotebookListVo vo = api.call(NotebookListVo.class);
        if (vo == null) {
            throw new IOException("empty value object");
        }

        BasicVo.ErrorCodeVo error = vo.getError();
        if (error != null) {
            throw ApiRequest.ErrorCode.fromErrorCode(error.getCode());
        }

        return vo;
    }

    /**
     * Writes one notebook row per server notebook, using the server object id as both the local
     * and remote id, and registers each owner's display name. Progress uses the list position. For
     * example, with 4 notebooks, positions 1, 2 and 3 give 2, 5 and 7, since 7.5 is truncated.
     * Position 0 publishes nothing.
     */
    private void parseNotebookList(NotebookListVo vo) {
        if (vo == null) {
            return;
        }
        NotebookListVo.NotebooksDataVo data = vo.getData();
        if (data == null) {
            return;
        }
        List<NotebookVo.NotebookDataVo> notebooks = data.getNotebooks();
        if (notebooks == null) {
            return;
        }

        if (notebooks.size() > 0) {
            ContentValues[] values = new ContentValues[notebooks.size()];
            for (NotebookVo.NotebookDataVo notebook : notebooks) {
                final OwnerVo owner = notebook.getOwner();

                NetUtils.setOwner(mContext, owner.getUID(), owner.getDisplayName());

                final ContentValues cv = new ContentValues();
                cv.put("object_id", notebook.getObjectId());
                cv.put("remote_object_id", notebook.getObjectId());
                cv.put("title", notebook.getTitle());
                cv.put("owner", owner.getUID());
                // The ACL is kept as a JSON string and not split into columns.
                cv.put("acl", mGson.toJson(notebook.getAcl()));
                cv.put("version", notebook.getVer());
                cv.put("mtime", notebook.getMtime());
                cv.put("ctime", notebook.getCtime());
                // preset is stored here and later matched by parseInfo's "preset = 1" query.
                cv.put("preset", notebook.isPreset());
                cv.put("stack", notebook.getStack());
                cv.put("archive", notebook.isArchive());

                int pos = notebooks.indexOf(notebook);
                values[pos] = cv;
                if (pos > 0) {
                    int pv = (int) ((double) (pos) / (double) notebooks.size() * PROGRESS_NOTEBOOK_RANGE)
                            + PROGRESS_NOTEBOOK_OFFSET;
                    publishProgress(pv);
                }
            }

            final ContentResolver resolver = mContext.getContentResolver();
            // All rows go in one bulkInsert after the loop. Nothing is written if the list is
            // empty.
            resolver.bulkInsert(NoteProvider.CONTENT_URI_NOTEBOOKS, values);
        }
    }

    /**
     * Lists every note with Note version 1. The field object asks the server for extra fields on
     * each note: attachments, location, old parent, source URL, tags and the individual
     * joined/shared flags.
     */
    private NoteListVo fetchNoteList() throws IOException {
        ApiNSNote api = new ApiNSNote(mContext);
        api.setApiName("SYNO.NoteStation.Note")
                .setApiMethod(ApiNSNote.Method.LIST)
                .setApiVersion(1);
        JsonObject fieldObj = new JsonObject();
        fieldObj.addProperty(SZ_ATTACHMENT, true);
        fieldObj.addProperty(SZ_LATITUDE, true);
        fieldObj.addProperty(SZ_LONGITUDE, true);
        fieldObj.addProperty(SZ_LOCATION, true);
        fieldObj.addProperty(SZ_OLD_PARENT_ID, true);
        fieldObj.addProperty(SZ_SOURCE_URL, true);
        fieldObj.addProperty(SZ_TAG, true);
        fieldObj.addProperty(SZ_INDIVIDUAL_JOINED, true);
        fieldObj.addProperty(SZ_INDIVIDUAL_SHARED, true);
        api.putParam(SZ_FIELD, mGson.toJson(fieldObj));

        NoteListVo vo = api.call(NoteListVo.class);
        if (vo == null) {
            throw new IOException("empty value object");
        }

        BasicVo.ErrorCodeVo error = vo.getError();
        if (error != null) {
            throw ApiRequest.ErrorCode.fromErrorCode(error.getCode());
        }

        return vo;
    }

    /**
     * Notes without an owner are skipped. A note owned by someone other than myUID is first
     * updated in place by its object id. Every other note gets its note files created, is queued
     * for one bulkInsert at the end, and has its attachments stored straight away. Progress, when
     * enabled, uses the number queued so far. For example, the 30th queued note of 120 gives
     * 30/120*60 + 15 = 30.
     */
    private void parseNoteList(long myUID, NoteListVo vo, boolean showProgress) {
        if (vo == null) {
            return;
        }

        final NoteListVo.NotesDataVo data = vo.getData();
        if (data == null) {
            return;
        }

        final List<NoteVo.NoteDataVo> notes = data.getNotes();
        if (notes == null) {
            return;
        }

        if (notes.size() > 0) {
            final List<ContentValues> noteList = new ArrayList<>();
            for (NoteVo.NoteDataVo note : notes) {
                final OwnerVo owner = note.getOwner();
                if (owner == null) {
                    continue;
                }

                NetUtils.setOwner(mContext, owner.getUID(), owner.getDisplayName());

                final ContentValues cv = new ContentValues();
                cv.put("object_id", note.getObjectId());
                cv.put("remote_object_id", note.getObjectId());
                cv.put("source_url", note.getSourceURL());
                cv.put("tags", mGson.toJson(note.getTags()));
                cv.put("title", note.getTitle());
                cv.put("desc", note.getBrief());
                cv.put("owner", owner.getUID());
                cv.put("acl", mGson.toJson(note.getAcl()));
                cv.put("perm", note.getPerm());
                cv.put("version", note.getVer());
                cv.put("mtime", note.getMtime());
                cv.put("ctime", note.getCtime());
                cv.put("individual_joined", note.isIndividualJoined() ? 1 : 0);
                cv.put("individual_shared", note.isIndividualShared() ? 1 : 0);
                cv.put("recycle", note.isRecycle());
                cv.put("encrypt", note.isEncrypt());
                cv.put("thumb", mGson.toJson(note.getThumb()));
                String pid = note.getParentId();
                // A note in the recycle bin is stored under its old parent id instead of its
                // current parent.
                if (note.isRecycle()) {
                    pid = note.getOldParentId();
                }
                cv.put("parent_id", pid);
                cv.put("latitude", note.getLatitude());
                cv.put("longitude", note.getLongitude());
                cv.put("location", note.getLocation());

                boolean updated = false;
                // Only notes owned by another user try the update first. That is how a note
                // already stored from the joined smart list is refreshed instead of duplicated;
                // the user's own notes are always inserted.
                if (owner.getUID() !=  myUID) {
                    Uri noteUri = Uri.parse(NoteProvider.CONTENT_URI_NOTES + "/" + note.getObjectId());
                    // A count of 0 means no row with that object id exists yet, so the note falls
                    // through to the insert path.
                    int updateCount = mContext.getContentResolver().update(noteUri, cv, null, null);
                    if (updateCount > 0) {
                        updated = true;
                    }
                }
                if (!updated) {
                    // Create note files if not exist
                    NoteUtils.createNoteIfNotExists(note.getObjectId());
                    noteList.add(cv);

                    HashMap<String, AttachmentVo> attachmentMap = note.getAttachment();
                    // Attachments are inserted now, while the note rows are inserted only after
                    // the loop finishes.
                    parseAttachments(note.getObjectId(), attachmentMap);

                    int noteCount = noteList.size();
                    if (showProgress && noteCount > 0) {
                        int pv = (int) ((double) (noteCount) / notes.size() * PROGRESS_NOTE_RANGE)
                                + PROGRESS_NOTE_OFFSET;
                        publishProgress(pv);
                    }
                }
            }

            // The list can be empty when every note was skipped or updated, and then no insert is
            // made.
            if (!noteList.isEmpty()) {
                final ContentResolver resolver = mContext.getContentResolver();
                resolver.bulkInsert(NoteProvider.CONTENT_URI_NOTES,
                        noteList.toArray(new ContentValues[noteList.size()]));
            }
        }
    }

    /**
     * Turns the attachment map, keyed by file id, into one files row per entry linked to the note
     * through parent_id. The file id is used as both the local and remote id. A null map or an
     * empty parent id stores nothing. pos counts entries by hand because a map has no index.
     */
    private void parseAttachments(String parentId, HashMap<String, AttachmentVo> attachmentMap) {
        if (attachmentMap == null) {
            return;
        }
        if (TextUtils.isEmpty(parentId)) {
            return;
        }

        if (attachmentMap.size() > 0) {
            ContentValues[] values = new ContentValues[attachmentMap.size()];
            int pos = 0;
            for (Map.Entry<String, AttachmentVo> entry : attachmentMap.entrySet()) {
                final String fileId = entry.getKey();
                final AttachmentVo attachmentVo = entry.getValue();

                final ContentValues cv = new ContentValues();
                cv.put("file_id", fileId);
                cv.put("remote_file_id", fileId);
                cv.put("parent_id", parentId);
                cv.put("md5", attachmentVo.getMD5());
                cv.put("filename", attachmentVo.getName());
                cv.put("size", attachmentVo.getSize());
                cv.put("type", attachmentVo.getType());
                cv.put("width", attachmentVo.getWidth());
                cv.put("height", attachmentVo.getHeight());
                cv.put("ctime", attachmentVo.getCtime());
                cv.put("ref", attachmentVo.getRef());
                cv.put("convert", attachmentVo.isConvert());
                cv.put("rotate", attachmentVo.isRotate());
                cv.put("source", attachmentVo.getSource());
                values[pos++] = cv;
            }

            final ContentResolver resolver = mContext.getContentResolver();
            resolver.bulkInsert(NoteProvider.CONTENT_URI_FILES, values);
        }
    }

    /**
     * Lists the server's tags with Tag version 1, using the same null and error checks as the
     * other fetches.
     */
    private TagListVo fetchTagList() throws IOException {
        final ApiNSTag api = new ApiNSTag(mContext);
        api.setApiName("SYNO.NoteStation.Tag")
                .setApiMethod(ApiNSTag.Method.LIST)
                .setApiVersion(1);
        TagListVo vo = api.call(TagListVo.class);
        if (vo == null) {
            throw new IOException("empty value object");
        }

        BasicVo.ErrorCodeVo error = vo.getError();
        if (error != null) {
            throw ApiRequest.ErrorCode.fromErrorCode(error.getCode());
        }

        return vo;
    }

    /**
     * isJoined only chooses the target table: joined tags or plain tags. Both calls publish in the
     * tag range. For example, with 5 tags, position 4 gives 4/5*10 + 75 = 83.
     */
    private void parseTagList(TagListVo vo, boolean isJoined) {
        if (vo == null) {
            return;
        }

        final TagListVo.TagsDataVo data = vo.getData();
        if (data == null) {
            return;
        }

        final List<TagListVo.TagVo> tags = data.getTags();
        if (tags == null) {
            return;
        }

        if (tags.size() > 0) {
            final ContentValues[] values = new ContentValues[tags.size()];
            for (TagListVo.TagVo tag : tags) {
                final ContentValues cv = new ContentValues();
                cv.put("tag_id", tag.getTagId());
                cv.put("title", tag.getTitle());
                cv.put("category", tag.getCategory());
                // The tag's items are stored as one JSON string.
                cv.put("items", mGson.toJson(tag.getItems()));

                int pos = tags.indexOf(tag);
                values[pos] = cv;
                if (pos > 0) {
                    int pv = (int) ((double) (pos) / tags.size() * PROGRESS_TAG_RANGE)
                            + PROGRESS_TAG_OFFSET;
                    publishProgress(pv);
                }
            }

            final ContentResolver resolver = mContext.getContentResolver();
            Uri uri = isJoined ? NoteProvider.CONTENT_URI_JOINED_TAGS: NoteProvider.CONTENT_URI_TAGS;
            resolver.bulkInsert(uri, values);
        }
    }

    /**
     * Lists shortcuts with Shortcut version 1.
     */
    private ShortcutListVo fetchShortcutList() throws IOException {
        final ApiNSShortcut api = new ApiNSShortcut(mContext);
        api.setApiName("SYNO.NoteStation.Shortcut")
                .setApiMethod(ApiNSShortcut.Method.LIST)
                .setApiVersion(1);
        ShortcutListVo vo = api.call(ShortcutListVo.class);
        if (vo == null) {
            throw new IOException("empty value object");
        }

        BasicVo.ErrorCodeVo error = vo.getError();
        if (error != null) {
            throw ApiRequest.ErrorCode.fromErrorCode(error.getCode());
        }

        return vo;
    }

    /**
     * Each shortcut stores the referenced object id and its category. A title is stored only for
     * the "stack" category. For example, with 3 shortcuts, position 2 gives 2/3*5 = 3.33,
     * truncated to 3, plus 85 = 88.
     */
    private void parseShortcutList(ShortcutListVo vo) {
        if (vo == null) {
            return;
        }

        final ShortcutListVo.ShortcutsDataVo data = vo.getData();
        if (data == null) {
            return;
        }

        final List<ShortcutListVo.ShortcutVo> shortcuts = data.getShortcuts();
        if (shortcuts == null) {
            return;
        }

        if (shortcuts.size() > 0) {
            final ContentValues[] values = new ContentValues[shortcuts.size()];
            for (ShortcutListVo.ShortcutVo shortcut : shortcuts) {
                final ContentValues cv = new ContentValues();
                cv.put("ref_object_id", shortcut.getId());
                cv.put("category", shortcut.getCategory());
                if (shortcut.getCategory().equals("stack")) {
                    cv.put("title", shortcut.getTitle());
                }

                int pos = shortcuts.indexOf(shortcut);
                values[pos] = cv;
                if (pos > 0) {
                    int pv = (int) ((double) (pos) / shortcuts.size() * PROGRESS_SHORTCUT_RANGE)
                            + PROGRESS_SHORTCUT_OFFSET;
                    publishProgress(pv);
                }
            }

            final ContentResolver resolver = mContext.getContentResolver();
            resolver.bulkInsert(NoteProvider.CONTENT_URI_SHORTCUTS, values);
        }
    }

    private TodoListVo fetchTodoList() throws IOException {
        int apiVersion = NetUtils.supportApi(mContext, "SYNO.NoteStation.Todo", 2)
                ? 2
                : 1;
        final ApiNSTodo api = new ApiNSTodo(mContext);
        api.setApiName("SYNO.NoteStation.Todo")
                .setApiMethod(ApiNSTodo.Method.LIST)
                .setApiVersion(apiVersion);
        if (apiVersion >= 2) {
            final JsonObject filterObj = new JsonObject();
            filterObj.addProperty(SZ_PARENT_ID, "*");
            api.putParam(SZ_FILTER, mGson.toJson(filterObj));
        }
        TodoListVo vo = api.call(TodoListVo.class);
        if (vo == null) {
            throw new IOException("empty value object");
        }

        BasicVo.ErrorCodeVo error = vo.getError();
        if (error != null) {
            throw ApiRequest.ErrorCode.fromErrorCode(error.getCode());
        }
        return vo;
    }

    private void parseTodoList(TodoListVo vo) {
        if (vo == null) {
            return;
        }

        final TodoListVo.TodoListDataVo data = vo.getData();
        if (data == null) {
            return;
        }

        final List<TodoVo.TodoDataVo> todos = data.getTodos();
        if (todos == null) {
            return;
        }

        if (todos.size() > 0) {
            final ContentValues[] values = new ContentValues[todos.size()];
            for (TodoVo.TodoDataVo todo : todos) {
                final ContentValues cv = new ContentValues();
                cv.put("object_id", todo.getObjectId());
                cv.put("remote_object_id", todo.getObjectId());
                cv.put("title", todo.getTitle());
                cv.put("done", todo.isDone());
                cv.put("due_date", todo.getDueDate());
                cv.put("priority", todo.getPriority());
                cv.put("reminder_offset", todo.getReminderOffset());
                cv.put("parent_id", todo.getParentId());
                cv.put("remote_parent_id", todo.getParentId());
                cv.put("comment", todo.getComment());
                cv.put("star", todo.isStar());
                String noteId = todo.getNoteId();
                if (!TextUtils.isEmpty(noteId)) {
                    cv.put("note_id", Utils.getNoteId(mContext, noteId));
                }

                int pos = todos.indexOf(todo);
                values[pos] = cv;
                if (pos > 0) {
                    int pv = (int) ((double) (pos) / todos.size() * PROGRESS_TODO_RANGE)
                            + PROGRESS_TODO_OFFSET;
                    publishProgress(pv);
                }
            }

            final ContentResolver resolver = mContext.getContentResolver();
            resolver.bulkInsert(TodoProvider.CONTENT_URI_TODOS, values);
        }
    }

    /**
     * Lists smart notebooks with Smart version 1, asking for each one's query and
     * individual_shared fields.
     */
    private SmartListVo fetchSmartNotebookList() throws IOException {
        ApiNSSmart api = new ApiNSSmart(mContext);
        api.setApiName("SYNO.NoteStation.Smart")
                .setApiMethod(ApiNSSmart.Method.LIST)
                .setApiVersion(1);
        final JsonObject fieldObj = new JsonObject();
        fieldObj.addProperty(SZ_QUERY, true);
        fieldObj.addProperty(SZ_INDIVIDUAL_SHARED, true);
        api.putParam(SZ_FIELD, mGson.toJson(fieldObj));
        SmartListVo vo = api.call(SmartListVo.class);
        if (vo == null) {
            throw new IOException("empty value object");
        }

        BasicVo.ErrorCodeVo error = vo.getError();
        if (error != null) {
            throw ApiRequest.ErrorCode.fromErrorCode(error.getCode());
        }

        return vo;
    }

    /**
     * Lists notes reachable through any smart notebook (smart_id "*") whose owner is not myUID,
     * using Note version 3. It asks for a smaller field set than fetchNoteList: no old parent id,
     * source URL or tags.
     */
    private NoteListVo fetchJoinedSmartNoteList(long myUID) throws IOException {
        ApiNSNote api = new ApiNSNote(mContext);
        api.setApiName("SYNO.NoteStation.Note")
                .setApiMethod(ApiNSNote.Method.LIST)
                .setApiVersion(3);
        // Gson serialises a plain string as a quoted JSON string, so these parameters are sent as
        // JSON values.
        api.putParam(SZ_PERM_FROM, mGson.toJson(SZ_SMART));
        api.putParam(SZ_SMART_ID, mGson.toJson("*"));
        final JsonObject fieldObj = new JsonObject();
        fieldObj.addProperty(SZ_ATTACHMENT, true);
        fieldObj.addProperty(SZ_LATITUDE, true);
        fieldObj.addProperty(SZ_LONGITUDE, true);
        fieldObj.addProperty(SZ_LOCATION, true);
        fieldObj.addProperty(SZ_INDIVIDUAL_JOINED, true);
        fieldObj.addProperty(SZ_INDIVIDUAL_SHARED, true);
        api.putParam(SZ_FIELD, mGson.toJson(fieldObj));
        final JsonObject filterObj = new JsonObject();
        filterObj.addProperty(SZ_NOT_OWNER, myUID);
        api.putParam(SZ_FILTER, mGson.toJson(filterObj));
        NoteListVo vo = api.call(NoteListVo.class);
        if (vo == null) {
            throw new IOException("empty value object");
        }

        BasicVo.ErrorCodeVo error = vo.getError();
        if (error != null) {
            throw ApiRequest.ErrorCode.fromErrorCode(error.getCode());
        }

        return vo;
    }

    /**
     * Writes one smart notebook row per item, with the server object id as both the local and
     * remote id, the query as JSON and the owner's display name registered. For example, with 3
     * smart notebooks, position 2 gives 2/3*5 = 3, truncated, plus 10 = 13.
     */
    private void parseSmartNotebookList(SmartListVo vo) {
        if (vo == null) {
            return;
        }
        SmartListVo.SmartListDataVo data = vo.getData();
        if (data == null) {
            return;
        }
        List<SmartVo.SmartDataVo> smarts = data.getSmarts();
        if (smarts == null) {
            return;
        }

        if (smarts.size() > 0) {
            ContentValues[] values = new ContentValues[smarts.size()];
            for (SmartVo.SmartDataVo smartVo : smarts) {
                final ContentValues cv = new ContentValues();
                cv.put("object_id", smartVo.getObjectId());
                cv.put("remote_object_id", smartVo.getObjectId());
                cv.put("link_id", smartVo.getLinkId());
                cv.put("title", smartVo.getTitle());
                cv.put("query", mGson.toJson(smartVo.getQuery()));
                final OwnerVo owner = smartVo.getOwner();
                NetUtils.setOwner(mContext, owner.getUID(), owner.getDisplayName());
                cv.put("owner", owner.getUID());
                cv.put("category", smartVo.getCategory());
                cv.put("ctime", smartVo.getCtime());
                cv.put("mtime", smartVo.getMtime());
                cv.put("perm", smartVo.getPerm());
                AclVo acl = smartVo.getAcl();
                cv.put("acl", mGson.toJson(acl));

                int pos = smarts.indexOf(smartVo);
                values[pos] = cv;
                if (pos > 0) {
                    int pv = (int) ((double) (pos) / smarts.size() * PROGRESS_SMART_RANGE)
                            + PROGRESS_SMART_OFFSET;
                    publishProgress(pv);
                }
            }
            final ContentResolver resolver = mContext.getContentResolver();
            resolver.bulkInsert(NoteProvider.CONTENT_URI_SMART_NOTEBOOKS, values);
        }
    }
}
