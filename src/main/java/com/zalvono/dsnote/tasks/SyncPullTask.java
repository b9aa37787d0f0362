package com.zalvono.dsnote.tasks;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.zalvono.dsnote.daos.ShortcutDao;
import com.zalvono.dsnote.exceptions.ErrorCodeException;
import com.zalvono.dsnote.models.NoteInfo;
import com.zalvono.dsnote.models.NotebookInfo;
import com.zalvono.dsnote.net.ApiAuth;
import com.zalvono.dsnote.net.ApiEncrypt;
import com.zalvono.dsnote.net.ApiEntryRequest;
import com.zalvono.dsnote.net.ApiInfo;
import com.zalvono.dsnote.net.ApiNSInfo;
import com.zalvono.dsnote.net.ApiNSNote;
import com.zalvono.dsnote.net.ApiNSNotebook;
import com.zalvono.dsnote.net.ApiNSShortcut;
import com.zalvono.dsnote.net.ApiNSTag;
import com.zalvono.dsnote.net.ApiNSTodo;
import com.zalvono.dsnote.net.ApiRequest.ErrorCode;
import com.zalvono.dsnote.net.WebAPI;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.providers.SearchProvider;
import com.zalvono.dsnote.providers.SyncProvider;
import com.zalvono.dsnote.providers.TodoProvider;
import com.zalvono.dsnote.services.ConnectionService;
import com.zalvono.dsnote.utils.Constants;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.utils.NoteUtils;
import com.zalvono.dsnote.utils.Triple;
import com.zalvono.dsnote.utils.Utils;
import com.zalvono.dsnote.vos.api.AclVo;
import com.zalvono.dsnote.vos.api.AttachmentVo;
import com.zalvono.dsnote.vos.api.BasicVo.ErrorCodeVo;
import com.zalvono.dsnote.vos.api.CompoundVo;
import com.zalvono.dsnote.vos.api.CompoundVo.CompoundDataVo;
import com.zalvono.dsnote.vos.api.EncryptVo;
import com.zalvono.dsnote.vos.api.EncryptVo.CipherDataVo;
import com.zalvono.dsnote.vos.api.LoginVo;
import com.zalvono.dsnote.vos.api.NoteListVo;
import com.zalvono.dsnote.vos.api.NoteListVo.NotesDataVo;
import com.zalvono.dsnote.vos.api.NoteVo;
import com.zalvono.dsnote.vos.api.NoteVo.NoteDataVo;
import com.zalvono.dsnote.vos.api.NotebookListVo;
import com.zalvono.dsnote.vos.api.NotebookListVo.NotebooksDataVo;
import com.zalvono.dsnote.vos.api.NotebookVo.NotebookDataVo;
import com.zalvono.dsnote.vos.api.NsInfoVo;
import com.zalvono.dsnote.vos.api.NsInfoVo.NsInfoDataVo;
import com.zalvono.dsnote.vos.api.OwnerVo;
import com.zalvono.dsnote.vos.api.QueryVo;
import com.zalvono.dsnote.vos.api.ShortcutListVo;
import com.zalvono.dsnote.vos.api.ShortcutListVo.ShortcutVo;
import com.zalvono.dsnote.vos.api.TagListVo;
import com.zalvono.dsnote.vos.api.TagListVo.TagVo;
import com.zalvono.dsnote.vos.api.TagListVo.TagsDataVo;
import com.zalvono.dsnote.vos.api.ThumbVo;
import com.zalvono.dsnote.vos.api.TodoListVo;
import com.zalvono.dsnote.vos.api.TodoListVo.TodoListDataVo;
import com.zalvono.dsnote.vos.api.TodoVo.TodoDataVo;
import com.zalvono.sylib.utilities.util.NetworkUtil;
import com.zalvono.lib.relay.RelayManager;
import com.zalvono.lib.util.CgiEncryption;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * A SyncTask whose network step returns no value and reports failure only by throwing IOException
 * or a subclass such as ConnectException to its caller.
 */
public class SyncPullTask extends SyncTask<Void, Void, Void> {
    private final static String TAG = SyncPullTask.class.getSimpleName();

    /**
     * Parameter names and values used to build the login request, the note list field filter and
     * the single note fetch.
     */
    private static final String SZ_NOTE_STATION = "NoteStation";
    private static final String SZ_ACCOUNT = "account";
    private static final String SZ_CLIENT_TIME = "client_time";
    private static final String SZ_PASSWD = "passwd";
    private static final String SZ_SESSION = "session";
    private static final String SZ_FIELD = "field";
    private static final String SZ_OLD_PARENT_ID = "old_parent_id";
    private static final String SZ_INDIVIDUAL_JOINED = "individual_joined";
    private static final String SZ_INDIVIDUAL_SHARED = "individual_shared";
    private static final String SZ_OBJECT_ID = "object_id";

    /**
     * Shared by every helper for content resolver queries, preferences, broadcasts and API request
     * objects.
     */
    private Context mContext;
    /**
     * One Gson instance for the whole pull. It converts the acl, tags, thumb and items columns
     * between JSON text and value objects, and parses each compound result.
     */
    private Gson mGson;
    /**
     * Local note ids that parseNoteList marks for a full fetch. After all lists are parsed,
     * doNetworkAction fetches each id and hands the results to parseNotes.
     */
    private List<String> modifiedNotes;
    /**
     * Snapshot of the first_link preference taken when the task is built. While it is true,
     * parseNoteList marks every already stored note for refetch. Clearing the preference at the
     * end of stage 2 does not change this field.
     */
    private boolean mFirstLink;

    public SyncPullTask(Context context) {
        mContext = context;
        mGson = new Gson();
        modifiedNotes = new ArrayList<>();
        // A missing first_link key reads as false, so the forced refetch of known notes only
        // happens when the preference was explicitly stored as true.
        SharedPreferences sharedPref = mContext.getSharedPreferences("pref_link", Context.MODE_PRIVATE);
        mFirstLink = sharedPref.getBoolean("first_link", false);
    }

    @Override
    protected Void doNetworkAction() throws IOException {
        // Fails before any request is built, so no partial database writes happen when the device
        // is offline.
        if (!NetworkUtil.isNetworkConnected(mContext)) {
            throw new IOException("No network");
        }

        // finished ends the loop after a complete pass. reloggedIn limits the session recovery
        // below to a single attempt per task.
        boolean finished = false;
        boolean reloggedIn = false;
        // The whole sync, stage 1 included, runs again once after a successful re-login. Any other
        // error, a repeated one after that re-login, or a failed login, leaves the loop by throwing.
        while (!finished) {
            try {
                // sync can be separated to two stages
                // sync stage 1
                NsInfoVo nsInfoVo = fetchNSInfo();
                // fetchNSInfo throws on a null or error response instead of returning null.
                // parseNSInfo returns null when the data or hash is missing, and that becomes an
                // unknown-error exception, which the re-login branch below does not handle.
                if (nsInfoVo != null) {
                    String strHash = parseNSInfo(nsInfoVo);
                    if (strHash == null) {
                        throw new ErrorCodeException(ErrorCode.WEBAPI_ERR_UNKNOWN);
                    }
                }

                // sync stage 2
                int syncs = 0;
                // Counts the rows in the syncs table. The single count column is read at index 0.
                Cursor cursor = mContext.getContentResolver().query(SyncProvider.CONTENT_URI_SYNCS, new String[] {"count(*) as count"} , null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        syncs = cursor.getInt(0);
                    }
                    cursor.close();
                }

                // The pull of lists only runs when the syncs table holds no rows. A null cursor
                // leaves syncs at 0, so the pull still runs in that case.
                if (syncs <= 0) {
                    ApiEntryRequest entryRequest = new ApiEntryRequest(mContext);
                    entryRequest.setApiName("SYNO.Entry.Request").setApiMethod(ApiEntryRequest.Method.REQUEST).setApiVersion(1);
                    entryRequest.addCompound(generateNotebookListJsonObject());
                    entryRequest.addCompound(generateNoteListJsonObject());
                    entryRequest.addCompound(generateTagListJsonObject());
                    entryRequest.addCompound(generateShortcutListJsonObject());
                    if (NetUtils.supportApi(mContext, "SYNO.NoteStation.Todo")) {
                        entryRequest.addCompound(generateTodoListJsonObject());
                    }
                    // Each failure in the compound response becomes an exception. Server error
                    // codes go through ErrorCode.fromErrorCode so the catch below can recognise
                    // session errors and retry after login.
                    CompoundVo compoundVo = entryRequest.call(CompoundVo.class);
                    if (compoundVo == null) {
                        throw new IOException("compound is null");
                    }

                    ErrorCodeVo errorCodeVo = compoundVo.getError();
                    if (errorCodeVo != null) {
                        throw ErrorCode.fromErrorCode(errorCodeVo.getCode());
                    }

                    CompoundDataVo compoundDataVo = compoundVo.getData();
                    if (compoundDataVo == null) {
                        throw new IOException("compound has no data");
                    }

                    List<JsonObject> jsonObjects = compoundDataVo.getResult();
                    if (jsonObjects == null) {
                        throw new IOException("compound data has no result");
                    }

                    // convert json object to note VOs
                    NotebookListVo notebookListVo = mGson.fromJson(jsonObjects.get(0), NotebookListVo.class);
                    // Notebooks are written first and notes before shortcuts. parseShortcutList
                    // resolves notebook and note shortcuts by querying those tables by
                    // remote_object_id, so rows from this pass must already be applied.
                    if (notebookListVo != null) {
                        parseNotebookList(notebookListVo);
                    }
                    NoteListVo noteListVo = mGson.fromJson(jsonObjects.get(1), NoteListVo.class);
                    if (noteListVo != null) {
                        parseNoteList(noteListVo);
                    }
                    TagListVo tagListVo = mGson.fromJson(jsonObjects.get(2), TagListVo.class);
                    if (tagListVo != null) {
                        parseTagList(tagListVo);
                    }
                    ShortcutListVo shortcutListVo = mGson.fromJson(jsonObjects.get(3), ShortcutListVo.class);
                    if (shortcutListVo != null) {
                        parseShortcutList(shortcutListVo);
                    }

                    if (NetUtils.supportApi(mContext, "SYNO.NoteStation.Todo")) {
                        TodoListVo todoListVo = mGson.fromJson(jsonObjects.get(4), TodoListVo.class);
                        if(todoListVo != null) {
                            parseTodoList(todoListVo);
                        }
                    }

                    // Each marked note is fetched separately. fetchNote returns null for a note
                    // with no remote id, and that null stays in the map for parseNotes to skip.
                    // Any failed fetch throws and aborts the rest of the pass before any content
                    // is written.
                    if (modifiedNotes.size() > 0) {
                        HashMap<String, NoteVo> map = new HashMap<>();
                        for (String noteId : modifiedNotes) {
                            NoteVo noteVo = fetchNote(noteId);
                            map.put(noteId, noteVo);
                        }
                        parseNotes(map);
                    }

                    // first_link is cleared only after every list and note content has been
                    // stored, so a pass that throws keeps the forced refetch for the next run.
                    SharedPreferences sharedPref = mContext.getSharedPreferences("pref_link", Context.MODE_PRIVATE);
                    sharedPref.edit().putBoolean("first_link", false).apply();
                }
                // Reached after stage 2 finished or was skipped because sync rows exist. Either
                // way the loop ends without error.
                finished = true;
            } catch (ErrorCodeException ece) {
                ErrorCode errorCode = ece.getCode();
                // Only a no-permission or missing-session error, and only on the first failure,
                // leads to re-login. Example: a first pass fails with WEBAPI_ERR_SID_NOT_FOUND,
                // login succeeds, and the loop repeats. If the second pass fails the same way,
                // reloggedIn is true and the exception is rethrown.
                if (!reloggedIn && (errorCode == ErrorCode.WEBAPI_ERR_NO_PERMISSION ||
                        errorCode == ErrorCode.WEBAPI_ERR_SID_NOT_FOUND)) {
                    // The encryption info supplies the public key and cipher parameters that
                    // doLogin needs to encrypt the stored account and password.
                    EncryptVo encryptVo = fetchEncryptInfo();
                    if (encryptVo == null) {
                        throw new ErrorCodeException(ErrorCode.WEBAPI_ERR_UNKNOWN);
                    }

                    String account = NetUtils.getAccount(mContext);
                    String password = NetUtils.getPassword(mContext);

                    // doLogin returns null only when the encryption response has no data.
                    // Server-side login failures throw from inside doLogin and leave this catch
                    // block.
                    LoginVo loginVo = doLogin(encryptVo, account, password);
                    if (loginVo == null) {
                        throw new ErrorCodeException(ErrorCode.WEBAPI_ERR_UNKNOWN);
                    }
                    // No sleep or counter reset follows, so the while loop immediately repeats the
                    // whole sync, stage 1 included, with the new session.
                    reloggedIn = true;
                } else {
                    throw ece;
                }
            } catch (ConnectException ce) {
                // check if we can reconnect to network
                RelayManager.Connectivity connectivity = RelayManager.getInstance(mContext).getConnectivity();
                // A reconnect through ConnectionService is requested only for connectivity states
                // other than FROM_IP_DDNS and NOT_CONNECTED. The exception is rethrown in every
                // case, so this pass still fails.
                if (connectivity != RelayManager.Connectivity.FROM_IP_DDNS && connectivity != RelayManager.Connectivity.NOT_CONNECTED) {
                    Intent intent = new Intent(mContext, ConnectionService.class);
                    intent.setAction("action_quick_connect");
                    mContext.startService(intent);
                }
                throw ce;
            }
        }
        return null;
    }

    /**
     * Calls the server info API once. A null response becomes an IOException and a reported error
     * code becomes its ErrorCodeException, so a normal return always carries a response without an
     * error.
     */
    private NsInfoVo fetchNSInfo() throws IOException {
        ApiNSInfo request = new ApiNSInfo(mContext);
        request.setApiName("SYNO.NoteStation.Info").setApiMethod(ApiNSInfo.Method.GET).setApiVersion(1);
        NsInfoVo nsInfoVo = request.call(NsInfoVo.class);

        if (nsInfoVo == null) {
            throw new IOException("empty value object");
        }

        ErrorCodeVo errorCodeVo = nsInfoVo.getError();
        if (errorCodeVo != null) {
            throw ErrorCode.fromErrorCode(errorCodeVo.getCode());
        }

        return nsInfoVo;
    }

    /**
     * Returns the server hash, or null when the response has no data or an empty hash. Along the
     * way it broadcasts a hash change and refreshes the known API list when the server build
     * differs from the stored one.
     */
    private String parseNSInfo(NsInfoVo nsInfoVo) {
        NsInfoDataVo nsInfoDataVo = nsInfoVo.getData();
        if (nsInfoDataVo == null) {
            return null;
        }

        String strHash = nsInfoDataVo.getHash();
        if (TextUtils.isEmpty(strHash)) {
            return null;
        }

        // A differing or unstored hash is announced through a local "invalidNSHash" broadcast
        // carrying the new value. The sync itself continues either way.
        String oldHash = NetUtils.getNSHash(mContext);
        if (!strHash.equals(oldHash)) {
            Intent intent = new Intent("invalidNSHash");
            intent.putExtra("hash", strHash);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }

        // An empty build, or one that differs from the stored build, triggers a refresh of the
        // known API list. The build is saved only after queryAll returns.
        String build = nsInfoDataVo.getVersion().getBuild();
        if (TextUtils.isEmpty(build) || !build.equals(NetUtils.getNSBuildVersion(mContext))) {
            // If queryAll throws an IOException here, it is only logged. The build version then
            // stays unsaved, so the next sync tries the refresh again.
            try {
                queryAll();

                // update the new version
                NetUtils.setNSBuildVersion(mContext, build);
            } catch (IOException ioe) {
                Log.e(TAG, "parseNSInfo failed: ", ioe);
            }
        }

        return strHash;
    }

    /**
     * Asks the server to list all of its APIs and passes the answer to WebAPI.setKnownAPIs. A null
     * answer is reported as an unknown error rather than an empty list.
     */
    private QueryVo queryAll() throws IOException {
        ApiInfo request = new ApiInfo(mContext);
        request.setApiName("SYNO.API.Info").setApiMethod(ApiInfo.Method.QUERY).setApiVersion(1).putParam("query", "all");
        QueryVo queryVo = request.call(QueryVo.class);
        if (queryVo == null) {
            throw new ErrorCodeException(ErrorCode.WEBAPI_ERR_UNKNOWN);
        }

        ErrorCodeVo errorCodeVo = queryVo.getError();
        if (errorCodeVo != null) {
            throw ErrorCode.fromErrorCode(errorCodeVo.getCode());
        }

        WebAPI.getInstance(mContext).setKnownAPIs(queryVo);
        return queryVo;
    }

    /**
     * Reads the server's encryption parameters for login. A null response throws IOException and a
     * reported error code throws its mapped exception.
     */
    private EncryptVo fetchEncryptInfo() throws IOException {
        ApiEncrypt request = new ApiEncrypt(mContext);
        request.setApiName("SYNO.API.Encryption").setApiMethod(ApiEncrypt.Method.GET_INFO).setApiVersion(1);
        EncryptVo encryptVo = request.call(EncryptVo.class);

        if (encryptVo == null) {
            throw new IOException("empty value object");
        }

        ErrorCodeVo errorCodeVo = encryptVo.getError();
        if (errorCodeVo != null) {
            throw ErrorCode.fromErrorCode(errorCodeVo.getCode());
        }

        return encryptVo;
    }

    /**
     * Builds an encrypted login request and returns the parsed response. It returns null only when
     * the encryption info or its data is missing. Null responses and server errors throw instead.
     */
    private LoginVo doLogin(EncryptVo encryptVo, String account, String passwd) throws IOException {
        if (encryptVo == null) {
            return null;
        }

        CipherDataVo cipherDataVo = encryptVo.getData();
        if (cipherDataVo == null) {
            return null;
        }

        // Only account and passwd are passed through CgiEncryption. The session name and client
        // time are added afterwards, so they are sent as plain parameters.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair(SZ_ACCOUNT, account));
        params.add(new BasicNameValuePair(SZ_PASSWD, passwd));

        CgiEncryption encrypt = new CgiEncryption();
        encrypt.setPublicKeyFromB64PKCS(cipherDataVo.getPublicKey());
        encrypt.setCipherText(cipherDataVo.getCipherKey());
        encrypt.setCipherToken(cipherDataVo.getCipherToken());
        // The bias is server seconds minus local seconds. For example, server time 1000 with a
        // local clock reading 990 gives a bias of 10.
        int timeBias = cipherDataVo.getServerTime() - (int) (System.currentTimeMillis() / 1000);
        encrypt.setTimeBias(timeBias);
        // encryptFromParamList returns a new list, and that list replaces params, so later
        // additions go onto the encrypted list.
        params = encrypt.encryptFromParamList(params);

        params.add(new BasicNameValuePair(SZ_SESSION, SZ_NOTE_STATION));

        // Client time is sent in whole seconds since the epoch, matching the unit used for the
        // time bias above.
        Long tsLong = System.currentTimeMillis() / 1000;
        String ts = tsLong.toString();
        params.add(new BasicNameValuePair(SZ_CLIENT_TIME, ts));

        ApiAuth request = new ApiAuth(mContext);
        request.setApiName("SYNO.API.Auth").setApiMethod(ApiAuth.Method.LOGIN).setApiVersion(1).addParams(params);
        LoginVo loginVo = request.call(LoginVo.class);

        if (loginVo == null) {
            throw new IOException("empty value object");
        }
        ErrorCodeVo errorCodeVo = loginVo.getError();
        if (errorCodeVo != null) {
            throw ErrorCode.fromErrorCode(errorCodeVo.getCode());
        }

        return loginVo;
    }

    /**
     * Uses version 2 of the notebook list with an archive filter set to false when the server
     * supports it. Otherwise it sends a plain version 1 request.
     */
    private JsonObject generateNotebookListJsonObject() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("api", "SYNO.NoteStation.Notebook");
        jsonObject.addProperty("method", ApiNSNotebook.Method.LIST.toString());
        if (NetUtils.supportApi(mContext, "SYNO.NoteStation.Notebook", 2)) {
            jsonObject.addProperty("version", 2);
            JsonObject param = new JsonObject();
            param.addProperty("archive", false);
            jsonObject.add("filter", param);
        } else {
            jsonObject.addProperty("version", 1);
        }
        return jsonObject;
    }

    /**
     * Mirrors the server notebook list into the notebooks table, keyed by remote_object_id, and
     * then stores the id of the linked user's preset notebook as the default. It returns early,
     * without deleting anything, when the list or its data is null.
     */
    private void parseNotebookList(NotebookListVo notebookListVo) {
        if (notebookListVo == null) {
            return;
        }

        NotebooksDataVo notebooksDataVo = notebookListVo.getData();
        if (notebooksDataVo == null) {
            return;
        }

        List<NotebookDataVo> notebooks = notebooksDataVo.getNotebooks();
        if (notebooks == null) {
            return;
        }

        // read from DB and put remote ID, title, acl, version, mtime, ctime, preset, stack, archive
        // to HashMap
        HashMap<String, NotebookInfo> remoteNotebookIdMap = new HashMap<>();
        // Every stored notebook is loaded into a map keyed by remote id. Entries are removed as
        // the server list is walked, so whatever is left at the end is absent on the server.
        Cursor c = mContext.getContentResolver().query(NoteProvider.CONTENT_URI_NOTEBOOKS, null, null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                NotebookInfo notebookInfo = new NotebookInfo();
                notebookInfo.remoteNotebookId = c.getString(c.getColumnIndex("remote_object_id"));
                notebookInfo.title = c.getString(c.getColumnIndex("title"));
                notebookInfo.acl = mGson.fromJson(c.getString(c.getColumnIndex("acl")), AclVo.class);
                notebookInfo.version = c.getString(c.getColumnIndex("version"));
                notebookInfo.mtime = c.getLong(c.getColumnIndex("mtime"));
                notebookInfo.ctime = c.getLong(c.getColumnIndex("ctime"));
                notebookInfo.preset = c.getInt(c.getColumnIndex("preset")) == 1;
                notebookInfo.stack = c.getString(c.getColumnIndex("stack"));
                notebookInfo.archive = c.getInt(c.getColumnIndex("archive")) == 1;
                remoteNotebookIdMap.put(notebookInfo.remoteNotebookId, notebookInfo);
            }
            c.close();
        }

        // insert, update or delete notebooks
        ArrayList<ContentProviderOperation> cpo = new ArrayList<>();
        for (NotebookDataVo notebookDataVo : notebooks) {
            String remoteNotebookId = notebookDataVo.getObjectId();
            ContentValues val = new ContentValues();

            // A remote id not present in the map means the notebook is new locally. A new notebook
            // gets its remote id as its local object_id too.
            boolean needToInsert = !remoteNotebookIdMap.containsKey(remoteNotebookId);
            if (needToInsert) {
                val.put("object_id", notebookDataVo.getObjectId());
                val.put("remote_object_id", notebookDataVo.getObjectId());
                val.put("title", notebookDataVo.getTitle());
                OwnerVo owner = notebookDataVo.getOwner();
                // Each newly inserted notebook also records its owner's uid and display name
                // through NetUtils.setOwner.
                NetUtils.setOwner(mContext, owner.getUID(), owner.getDisplayName());
                val.put("owner", owner.getUID());
                val.put("acl", mGson.toJson(notebookDataVo.getAcl()));
                val.put("version", notebookDataVo.getVer());
                val.put("mtime", notebookDataVo.getMtime());
                val.put("ctime", notebookDataVo.getCtime());
                val.put("preset", notebookDataVo.isPreset());
                val.put("stack", notebookDataVo.getStack());
                val.put("archive", notebookDataVo.isArchive());

                ContentProviderOperation newRecord = ContentProviderOperation.newInsert(NoteProvider.CONTENT_URI_NOTEBOOKS).withValues(val).build();
                cpo.add(newRecord);
            } else {
                NotebookInfo notebookInfo = remoteNotebookIdMap.get(remoteNotebookId);

                // Each field is written only when it differs. An empty stored title, version or
                // stack is always rewritten, and a stored acl that failed to parse as null is
                // always replaced.
                if (TextUtils.isEmpty(notebookInfo.title) || !notebookInfo.title.equals(notebookDataVo.getTitle())) {
                    val.put("title", notebookDataVo.getTitle());
                }
                if (notebookInfo.acl == null || !notebookInfo.acl.equals(notebookDataVo.getAcl())) {
                    val.put("acl", mGson.toJson(notebookDataVo.getAcl()));
                }
                if (TextUtils.isEmpty(notebookInfo.version) || !notebookInfo.version.equals(notebookDataVo.getVer())) {
                    val.put("version", notebookDataVo.getVer());
                }
                if (notebookInfo.mtime != notebookDataVo.getMtime()) {
                    val.put("mtime", notebookDataVo.getMtime());
                }
                if (notebookInfo.ctime != notebookDataVo.getCtime()) {
                    val.put("ctime", notebookDataVo.getCtime());
                }
                if (notebookInfo.preset != notebookDataVo.isPreset()) {
                    val.put("preset", notebookDataVo.isPreset());
                }
                if (TextUtils.isEmpty(notebookInfo.stack) || !notebookInfo.stack.equals(notebookDataVo.getStack())) {
                    val.put("stack", notebookDataVo.getStack());
                }
                if (notebookInfo.archive != notebookDataVo.isArchive()) {
                    val.put("archive", notebookDataVo.isArchive());
                }

                // No update operation is queued when every compared field already matches.
                if (val.size() > 0) {
                    ContentProviderOperation updateRecord = ContentProviderOperation.newUpdate(NoteProvider.CONTENT_URI_NOTEBOOKS)
                            .withValues(val)
                            .withSelection("remote_object_id = ?", new String[] {notebookDataVo.getObjectId()}).build();
                    cpo.add(updateRecord);
                }
            }
            // Removing the id, whether it was inserted or updated, keeps it out of the delete loop
            // below.
            remoteNotebookIdMap.remove(notebookDataVo.getObjectId());

            // Batches are flushed once they exceed the size limit. With a limit of N, a flush
            // happens when the list reaches N plus one operations, and the list is then reused.
            if (cpo.size() > Constants.MAX_CONTENT_PROVIDER_OPERATION_SIZE) {
                applyBatch("com.zalvono.dsnote.notedb", cpo);
                cpo.clear();
            }
        }

        // Remaining map entries are notebooks the server no longer lists, and each one is deleted
        // by remote id.
        for (Map.Entry<String, NotebookInfo> entry : remoteNotebookIdMap.entrySet()) {
            String remoteNotebookId = entry.getKey();
            ContentProviderOperation delRecord = ContentProviderOperation.newDelete(NoteProvider.CONTENT_URI_NOTEBOOKS)
                    .withSelection("remote_object_id = ?", new String[] {remoteNotebookId}).build();
            cpo.add(delRecord);
            if (cpo.size() > Constants.MAX_CONTENT_PROVIDER_OPERATION_SIZE) {
                applyBatch("com.zalvono.dsnote.notedb", cpo);
                cpo.clear();
            }
        }
        if (cpo.size() > 0) {
            applyBatch("com.zalvono.dsnote.notedb", cpo);
        }

        // update the default notebook
        long uid = NetUtils.getLinkedUID(mContext);
        // The first preset notebook owned by the linked uid becomes the default notebook id. If
        // none matches, the previous default is left unchanged.
        c = mContext.getContentResolver().query(NoteProvider.CONTENT_URI_NOTEBOOKS,
                new String[] { "object_id" },
                "preset = 1 and owner = ?",
                new String[] { Long.toString(uid) },
                null);
        if (c != null) {
            if (c.moveToFirst()) {
                String objectId = c.getString(c.getColumnIndex("object_id"));
                NetUtils.setDefaultNotebookId(mContext, objectId);
            }
            c.close();
        }
    }

    /**
     * Asks for the note list with the old parent id and both individual share flags included. The
     * old parent id is needed to place recycled notes.
     */
    private JsonObject generateNoteListJsonObject() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("api", "SYNO.NoteStation.Note");
        jsonObject.addProperty("method", ApiNSNote.Method.LIST.toString());
        jsonObject.addProperty("version", 1);

        JsonObject fieldParams = new JsonObject();
        fieldParams.addProperty(SZ_OLD_PARENT_ID, true);
        fieldParams.addProperty(SZ_INDIVIDUAL_JOINED, true);
        fieldParams.addProperty(SZ_INDIVIDUAL_SHARED, true);
        jsonObject.add(SZ_FIELD, fieldParams);
        return jsonObject;
    }

    /**
     * Mirrors the server note list into the notes table. New notes, and notes whose content must
     * be refreshed, are recorded in modifiedNotes. Version, content and attachments are written
     * later by parseNotes.
     */
    private void parseNoteList(NoteListVo noteListVo) {
        if (noteListVo == null) {
            return;
        }

        NotesDataVo notesDataVo = noteListVo.getData();
        if (notesDataVo == null) {
            return;
        }

        List<NoteDataVo> noteDataVos = notesDataVo.getNotes();
        if (noteDataVos == null) {
            return;
        }

        // read note info from DB
        HashMap<String, NoteInfo> remoteNoteIdMap = new HashMap<>();
        // Only the columns compared below are read. Notes are keyed by remote id, and each entry
        // keeps the local object_id needed to queue refetches.
        Cursor c = mContext.getContentResolver().query(NoteProvider.CONTENT_URI_NOTES, new String[]
                { "object_id",
                        "remote_object_id",
                        "acl",
                        "perm",
                        "mtime",
                        "ctime",
                        "parent_id",
                        "version" },
                null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                NoteInfo noteInfo = new NoteInfo();
                noteInfo.noteId = c.getString(c.getColumnIndex("object_id"));
                noteInfo.remoteNoteId = c.getString(c.getColumnIndex("remote_object_id"));
                noteInfo.acl = mGson.fromJson(c.getString(c.getColumnIndex("acl")), AclVo.class);
                noteInfo.perm = c.getString(c.getColumnIndex("perm"));
                noteInfo.mtime = c.getLong(c.getColumnIndex("mtime"));
                noteInfo.ctime = c.getLong(c.getColumnIndex("ctime"));
                noteInfo.parentId = c.getString(c.getColumnIndex("parent_id"));
                noteInfo.version = c.getString(c.getColumnIndex("version"));
                remoteNoteIdMap.put(noteInfo.remoteNoteId, noteInfo);
            }
            c.close();
        }

        // insert, update or delete notes
        ArrayList<ContentProviderOperation> cpo = new ArrayList<>();
        for (NoteDataVo noteDataVo : noteDataVos) {
            String remoteNoteId = noteDataVo.getObjectId();
            ContentValues val = new ContentValues();

            // A remote id with no stored note is inserted using the remote id as its local
            // object_id.
            boolean needToInsert = !remoteNoteIdMap.containsKey(remoteNoteId);
            if (needToInsert) {
                String noteId = noteDataVo.getObjectId();
                val.put("object_id", noteId);
                OwnerVo owner = noteDataVo.getOwner();
                NetUtils.setOwner(mContext, owner.getUID(), owner.getDisplayName());
                val.put("owner", owner.getUID());

                val.put("remote_object_id", remoteNoteId);
                val.put("title", noteDataVo.getTitle());
                val.put("desc", noteDataVo.getBrief());
                val.put("acl", mGson.toJson(noteDataVo.getAcl()));
                val.put("perm", noteDataVo.getPerm());
                val.put("mtime", noteDataVo.getMtime());
                val.put("ctime", noteDataVo.getCtime());
                val.put("recycle", noteDataVo.isRecycle());
                val.put("individual_joined", noteDataVo.isIndividualJoined() ? 1 : 0);
                val.put("individual_shared", noteDataVo.isIndividualShared() ? 1 : 0);
                // For a recycled note, the old parent id is used as the notebook. Otherwise the
                // current parent id is used.
                String parentId = noteDataVo.getParentId();
                if (noteDataVo.isRecycle()) {
                    // when a notes is in recycle, the OldParentId represents the notebook id to store it
                    parentId = noteDataVo.getOldParentId();
                }
                // The server parent id is translated to a local notebook id. When no local
                // notebook is found, the server value is stored unchanged.
                String notebookId = Utils.getNotebookId(mContext, parentId);
                if (notebookId != null) {
                    val.put("parent_id", notebookId);
                } else {
                    val.put("parent_id", parentId);
                }
                val.put("encrypt", noteDataVo.isEncrypt());

                ContentProviderOperation newRecord = ContentProviderOperation.newInsert(NoteProvider.CONTENT_URI_NOTES).withValues(val).build();
                cpo.add(newRecord);

                // A new note's content has not been fetched yet, so the note is created locally if
                // needed and marked for a full fetch.
                NoteUtils.createNoteIfNotExists(noteId);
                modifiedNotes.add(noteId);
            } else {
                NoteInfo noteInfo = remoteNoteIdMap.get(remoteNoteId);

                // Acl and perm are updated together, and only when a stored acl exists and
                // differs. A stored acl that parsed to null is left as it is.
                if (noteInfo.acl != null && !noteInfo.acl.equals(noteDataVo.getAcl())) {
                    val.put("acl", mGson.toJson(noteDataVo.getAcl()));
                    val.put("perm", noteDataVo.getPerm());
                }
                if (noteInfo.mtime != noteDataVo.getMtime()) {
                    val.put("mtime", noteDataVo.getMtime());
                }
                if (noteInfo.ctime != noteDataVo.getCtime()) {
                    val.put("ctime", noteDataVo.getCtime());
                }
                String parentId = noteDataVo.getParentId();
                if (noteDataVo.isRecycle()) {
                    // when a notes is in recycle, the OldParentId represents the notebook id to store it
                    parentId = noteDataVo.getOldParentId();
                }
                // Here the parent id is translated to a local notebook id. When no local notebook
                // matches it comes back empty and the parent is not changed.
                parentId = Utils.getNotebookId(mContext, parentId);
                if (!TextUtils.isEmpty(parentId) && !noteInfo.parentId.equals(parentId)) {
                    val.put("parent_id", parentId);
                }
                if (val.size() != 0) {
                    ContentProviderOperation updateRecord = ContentProviderOperation.newUpdate(NoteProvider.CONTENT_URI_NOTES)
                            .withValues(val)
                            .withSelection("remote_object_id = ?", new String[] { noteDataVo.getObjectId() }).build();
                    cpo.add(updateRecord);
                }

                // A refetch is queued on a first link, when no version is stored, or when the
                // version differs. The version column itself is written in parseNotes once the
                // content has arrived.
                if (mFirstLink || TextUtils.isEmpty(noteInfo.version) || !noteInfo.version.equals(noteDataVo.getVer())) {
                    modifiedNotes.add(noteInfo.noteId);
                }
            }
            // Removing the id keeps every listed note out of the delete loop below.
            remoteNoteIdMap.remove(noteDataVo.getObjectId());

            if (cpo.size() > Constants.MAX_CONTENT_PROVIDER_OPERATION_SIZE) {
                applyBatch("com.zalvono.dsnote.notedb", cpo);
                cpo.clear();
            }
        }

        // delete removed notes
        for (Map.Entry<String, NoteInfo> entry : remoteNoteIdMap.entrySet()) {
            // Notes still in the map are no longer listed by the server, and each one is deleted
            // by remote id.
            String remoteNoteId = entry.getKey();
            ContentProviderOperation oper = ContentProviderOperation.newDelete(NoteProvider.CONTENT_URI_NOTES)
                    .withSelection("remote_object_id = ?", new String[] {remoteNoteId}).build();
            cpo.add(oper);
            if (cpo.size() > Constants.MAX_CONTENT_PROVIDER_OPERATION_SIZE) {
                applyBatch("com.zalvono.dsnote.notedb", cpo);
                cpo.clear();
            }
        }
        if (cpo.size() > 0) {
            applyBatch("com.zalvono.dsnote.notedb", cpo);
        }
    }

    /**
     * Syncs one note's file rows with the attachment map from the server, keyed by remote file id.
     * A null map counts as empty, so every stored file of the note that has a remote id is
     * deleted.
     */
    private void parseAttachments(String noteId, HashMap<String, AttachmentVo> map) {
        if (map == null) {
            map = new HashMap<>();
        }

        ArrayList<ContentProviderOperation> cpo = new ArrayList<>();
        // Without a note id nothing is queried or written.
        if (TextUtils.isEmpty(noteId)) {
            return;
        }

        // remove non exist attachments
        Cursor c = mContext.getContentResolver().query(NoteProvider.CONTENT_URI_FILES, null, "parent_id = ?", new String[] { noteId }, null);
        // Stored rows whose remote file id is not in the server map have their file removed and
        // their row deleted. Rows that are still present are updated and dropped from the map, so
        // only new attachments remain for insertion.
        if (c != null) {
            while (c.moveToNext()) {
                String file_id = c.getString(c.getColumnIndex("remote_file_id"));
                String path = c.getString(c.getColumnIndex("path"));
                // A row with an empty remote file id is never deleted. It falls into the else
                // branch, where it finds no attachment and is left unchanged.
                if (!TextUtils.isEmpty(file_id) && !map.containsKey(file_id)) {
                    // remove in DB
                    NoteUtils.delete(path);
                    ContentProviderOperation delOper = ContentProviderOperation.newDelete(NoteProvider.CONTENT_URI_FILES)
                            .withSelection("remote_file_id = ? and parent_id = ?",
                                    new String[] { file_id, noteId }).build();
                    cpo.add(delOper);
                } else {
                    AttachmentVo attachmentVo = map.get(file_id);
                    if (attachmentVo != null) {
                        ContentValues val = new ContentValues();
                        val.put("md5", attachmentVo.getMD5());
                        val.put("filename", attachmentVo.getName());
                        val.put("size", attachmentVo.getSize());
                        val.put("type", attachmentVo.getType());
                        val.put("width", attachmentVo.getWidth());
                        val.put("height", attachmentVo.getHeight());
                        val.put("ctime", attachmentVo.getCtime());
                        val.put("ref", attachmentVo.getRef());

                        // update it
                        ContentProviderOperation updateOper = ContentProviderOperation.newUpdate(NoteProvider.CONTENT_URI_FILES)
                                .withValues(val)
                                .withSelection("remote_file_id = ? and parent_id = ?",
                                        new String[]{file_id, noteId}).build();
                        cpo.add(updateOper);
                    }
                    // Removing the handled id keeps the insert loop below from adding a second row
                    // for it.
                    map.remove(file_id);
                }
            }
            c.close();
        }

        // insert attachments
        for (Map.Entry<String, AttachmentVo> entry : map.entrySet()) {
            // Each remaining entry is new. It is inserted with the remote id used as both file_id
            // and remote_file_id, and linked to the note through parent_id.
            String file_id = entry.getKey();
            AttachmentVo attachmentVo = entry.getValue();
            ContentValues val = new ContentValues();
            val.put("file_id", file_id);
            val.put("remote_file_id", file_id);
            val.put("md5", attachmentVo.getMD5());
            val.put("filename", attachmentVo.getName());
            val.put("size", attachmentVo.getSize());
            val.put("type", attachmentVo.getType());
            val.put("width", attachmentVo.getWidth());
            val.put("height", attachmentVo.getHeight());
            val.put("ctime", attachmentVo.getCtime());
            val.put("ref", attachmentVo.getRef());
            val.put("parent_id", noteId);

            ContentProviderOperation newOper = ContentProviderOperation.newInsert(NoteProvider.CONTENT_URI_FILES).withValues(val).build();
            cpo.add(newOper);
        }
        // All file operations for the note go into a single batch with no size split. Unlike the
        // other parsers, the batch is applied even when it is empty.
        applyBatch("com.zalvono.dsnote.notedb", cpo);
    }

    /**
     * Builds the version 1 tag list entry of the compound request.
     */
    private JsonObject generateTagListJsonObject() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("api", "SYNO.NoteStation.Tag");
        jsonObject.addProperty("method", ApiNSTag.Method.LIST.toString());
        jsonObject.addProperty("version", 1);
        return jsonObject;
    }

    /**
     * Mirrors the server tag list into the tags table by tag_id. Every listed tag is written in
     * full, whether inserted or updated, and stored tags the server no longer lists are deleted. A
     * null tag list inside the data deletes every stored tag.
     */
    private void parseTagList(TagListVo tagListVo) {
        if (tagListVo == null) {
            return;
        }

        TagsDataVo tagsDataVo = tagListVo.getData();
        if (tagsDataVo == null) {
            return;
        }

        Set<String> tagIdSet = new TreeSet<>();
        // read tags from DB
        Cursor c = mContext.getContentResolver().query(NoteProvider.CONTENT_URI_TAGS, new String[] { "tag_id" }, null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                String tagId = c.getString(c.getColumnIndex("tag_id"));
                tagIdSet.add(tagId);
            }
            c.close();
        }

        // insert, update or delete tags
        ArrayList<ContentProviderOperation> cpo = new ArrayList<>();
        List<TagVo> tags = tagsDataVo.getTags();
        if (tags != null) {
            for (TagVo tag : tags) {
                // The same full set of values serves both the insert and the update, so an update
                // overwrites title, category and items even when nothing changed.
                boolean needToInsert = !tagIdSet.contains(tag.getTagId());

                // put tag object to content values
                ContentValues val = new ContentValues();
                val.put("tag_id", tag.getTagId());
                val.put("title", tag.getTitle());
                val.put("category", tag.getCategory());
                String items = mGson.toJson(tag.getItems());
                val.put("items", items);

                if (needToInsert) {
                    ContentProviderOperation newRecord = ContentProviderOperation.newInsert(NoteProvider.CONTENT_URI_TAGS).withValues(val).build();
                    cpo.add(newRecord);
                } else {
                    ContentProviderOperation updateRecord = ContentProviderOperation.newUpdate(NoteProvider.CONTENT_URI_TAGS)
                            .withValues(val)
                            .withSelection("tag_id = ? ", new String[]{ tag.getTagId() })
                            .build();
                    cpo.add(updateRecord);
                }
                // Removing each seen id leaves only tags that are no longer on the server in the
                // set.
                tagIdSet.remove(tag.getTagId());

                if (cpo.size() > Constants.MAX_CONTENT_PROVIDER_OPERATION_SIZE) {
                    applyBatch("com.zalvono.dsnote.notedb", cpo);
                    cpo.clear();
                }
            }
        }

        // delete removed tags
        for (String tagId : tagIdSet) {
            // Each leftover tag id is deleted, with the same flush rule as the other lists.
            ContentProviderOperation delRecord = ContentProviderOperation.newDelete(NoteProvider.CONTENT_URI_TAGS)
                    .withSelection("tag_id = ?", new String[] { tagId }).build();
            cpo.add(delRecord);
            if (cpo.size() > Constants.MAX_CONTENT_PROVIDER_OPERATION_SIZE) {
                applyBatch("com.zalvono.dsnote.notedb", cpo);
                cpo.clear();
            }
        }
        if (cpo.size() > 0) {
            applyBatch("com.zalvono.dsnote.notedb", cpo);
        }
    }

    private JsonObject generateShortcutListJsonObject() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("api", "SYNO.NoteStation.Shortcut");
        jsonObject.addProperty("method", ApiNSShortcut.Method.LIST.toString());
        jsonObject.addProperty("version", 1);
        return jsonObject;
    }

    /**
     * Shortcuts are only inserted or deleted, never updated. The set holds the ref_object_id
     * values already stored, and whatever remains after the server list is walked is deleted.
     */
    private void parseShortcutList(ShortcutListVo shortcutListVo) {
        if (shortcutListVo == null) {
            return;
        }

        ShortcutListVo.ShortcutsDataVo shortcutsDataVo = shortcutListVo.getData();
        if (shortcutsDataVo == null) {
            return;
        }

        Set<String> refObjIdSet = new TreeSet<>();
        // read shortcuts from DB
        Cursor c = mContext.getContentResolver().query(NoteProvider.CONTENT_URI_SHORTCUTS, new String[] { "ref_object_id" }, null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                String refObjId = c.getString(c.getColumnIndex("ref_object_id"));
                refObjIdSet.add(refObjId);
            }
            c.close();
        }

        // insert or delete shortcuts
        ArrayList<ContentProviderOperation> cpo = new ArrayList<>();
        List<ShortcutVo> shortcuts = shortcutsDataVo.getShortcuts();
        if (shortcuts != null) {
            for (ShortcutVo shortcut : shortcuts) {
                String remoteRefObjId = shortcut.getId();
                // The server category string selects the branch. Categories that reach the default
                // branch add nothing and remove nothing from the set.
                ShortcutDao.Category category = ShortcutDao.Category.fromType(shortcut.getCategory());
                switch (category) {
                    // A notebook shortcut needs its notebook row, looked up by remote id. If the
                    // notebook is not stored locally, the shortcut is skipped. The local object_id
                    // is what gets checked against and removed from the stored set.
                    case NOTEBOOK:
                        c = mContext.getContentResolver().query(NoteProvider.CONTENT_URI_NOTEBOOKS,
                                new String[]{"object_id"},
                                "remote_object_id = ?",
                                new String[] { remoteRefObjId },
                                null);
                        if (c != null) {
                            if (c.moveToFirst()) {
                                String objectId = c.getString(c.getColumnIndex("object_id"));
                                if (!refObjIdSet.contains(objectId)) {
                                    ContentProviderOperation newRecord = ContentProviderOperation.newInsert(NoteProvider.CONTENT_URI_SHORTCUTS)
                                            .withValue("ref_object_id", remoteRefObjId)
                                            .withValue("category", category.toString()).build();
                                    cpo.add(newRecord);
                                }
                                refObjIdSet.remove(objectId);
                            }
                            c.close();
                        }
                        break;
                    case NOTE:
                        c = mContext.getContentResolver().query(NoteProvider.CONTENT_URI_NOTES,
                                new String[]{"object_id"},
                                "remote_object_id = ?",
                                new String[] { remoteRefObjId },
                                null);
                        if (c != null) {
                            if (c.moveToFirst()) {
                                String objectId = c.getString(c.getColumnIndex("object_id"));
                                if (!refObjIdSet.contains(objectId)) {
                                    ContentProviderOperation newRecord = ContentProviderOperation.newInsert(NoteProvider.CONTENT_URI_SHORTCUTS)
                                            .withValue("ref_object_id", remoteRefObjId)
                                            .withValue("category", category.toString()).build();
                                    cpo.add(newRecord);
                                }
                                refObjIdSet.remove(objectId);
                            }
                            c.close();
                        }
                        break;
                    // Tag shortcuts are matched on the server id directly, without any table
                    // lookup.
                    case TAG:
                        if (!refObjIdSet.contains(remoteRefObjId)) {
                            ContentProviderOperation newRecord = ContentProviderOperation.newInsert(NoteProvider.CONTENT_URI_SHORTCUTS)
                                    .withValue("ref_object_id", remoteRefObjId)
                                    .withValue("category", category.toString()).build();
                            cpo.add(newRecord);
                        }
                        refObjIdSet.remove(remoteRefObjId);
                        break;
                    // Stack shortcuts are matched like tag shortcuts but also store the shortcut
                    // title.
                    case STACK:
                        if (!refObjIdSet.contains(remoteRefObjId)) {
                            ContentProviderOperation newRecord = ContentProviderOperation.newInsert(NoteProvider.CONTENT_URI_SHORTCUTS)
                                    .withValue("ref_object_id", remoteRefObjId)
                                    .withValue("category", category.toString())
                                    .withValue("title", shortcut.getTitle()).build();
                            cpo.add(newRecord);
                        }
                        refObjIdSet.remove(remoteRefObjId);
                        break;
                    default:
                        break;
                }

                if (cpo.size() > Constants.MAX_CONTENT_PROVIDER_OPERATION_SIZE) {
                    applyBatch("com.zalvono.dsnote.notedb", cpo);
                    cpo.clear();
                }
            }
        }

        // delete removed shortcuts
        for (String refObjId : refObjIdSet) {
            // Shortcuts still in the set were not matched to any server shortcut, and each one is
            // deleted by ref_object_id.
            ContentProviderOperation delRecord = ContentProviderOperation.newDelete(NoteProvider.CONTENT_URI_SHORTCUTS)
                    .withSelection("ref_object_id = ?", new String[] { refObjId }).build();
            cpo.add(delRecord);
            if (cpo.size() > Constants.MAX_CONTENT_PROVIDER_OPERATION_SIZE) {
                applyBatch("com.zalvono.dsnote.notedb", cpo);
                cpo.clear();
            }
        }
        if (cpo.size() > 0) {
            applyBatch("com.zalvono.dsnote.notedb", cpo);
        }
    }

    private JsonObject generateTodoListJsonObject() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("api", "SYNO.NoteStation.Todo");
        jsonObject.addProperty("method", ApiNSTodo.Method.LIST.toString());
        jsonObject.addProperty("version", 1);
        return jsonObject;
    }

    private void parseTodoList(TodoListVo todoListVo) {
        if (todoListVo == null) {
            return;
        }

        TodoListDataVo todoListDataVo = todoListVo.getData();
        if (todoListDataVo == null) {
            return;
        }

        Map<String, Triple<String, Long, Long>> remoteTodoIdMap = new HashMap<>();
        Set<Triple<String, Long, Long>> todoIdSet = new TreeSet<>();
        // read todos from DB
        Cursor c = mContext.getContentResolver().query(TodoProvider.CONTENT_URI_TODOS,
                new String[] { "object_id",
                        "remote_object_id",
                        "due_date",
                        "reminder_offset" },
                null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                String objectId = c.getString(c.getColumnIndex("object_id"));
                String remoteObjectId = c.getString(c.getColumnIndex("remote_object_id"));
                long dueDate = c.getLong(c.getColumnIndex("due_date"));
                long reminderOffset = c.getLong(c.getColumnIndex("reminder_offset"));
                if (!TextUtils.isEmpty(remoteObjectId)) {
                    Triple<String, Long, Long> triple = new Triple<>(objectId, dueDate, reminderOffset);
                    remoteTodoIdMap.put(remoteObjectId, triple);
                }
            }
            c.close();
        }

        // insert, update or delete todos
        ArrayList<ContentProviderOperation> cpo = new ArrayList<>();

        List<TodoDataVo> todos = todoListDataVo.getTodos();
        if (todos == null) {
            todos = new ArrayList<>();
        }

        for (TodoDataVo todo : todos) {
            String remoteObjectId = todo.getObjectId();
            boolean needToInsert = !remoteTodoIdMap.containsKey(remoteObjectId);

            // put todo object to content values
            ContentValues val = new ContentValues();
            // These values serve both insert and update. object_id is added only on insert, so an
            // update keeps the existing local id.
            val.put("remote_object_id", remoteObjectId);
            val.put("title", todo.getTitle());
            val.put("done", todo.isDone());
            val.put("due_date", todo.getDueDate());
            val.put("priority", todo.getPriority());
            val.put("reminder_offset", todo.getReminderOffset());
            String tmpRemoteNoteId = todo.getNoteId();
            if (!TextUtils.isEmpty(tmpRemoteNoteId)) {
                tmpRemoteNoteId = Utils.getNoteId(mContext, tmpRemoteNoteId);
                val.put("note_id", tmpRemoteNoteId);
            }


            Triple<String, Long, Long> triple;
            if (needToInsert) {
                String objectId = remoteObjectId;
                val.put("object_id", objectId);
                ContentProviderOperation newRecord = ContentProviderOperation.newInsert(TodoProvider.CONTENT_URI_TODOS).withValues(val).build();
                cpo.add(newRecord);

                triple = new Triple<>(objectId, todo.getDueDate(), todo.getReminderOffset());
            } else {
                ContentProviderOperation newRecord = ContentProviderOperation.newUpdate(TodoProvider.CONTENT_URI_TODOS)
                        .withValues(val)
                        .withSelection("remote_object_id = ? ", new String[]{ remoteObjectId })
                        .build();
                cpo.add(newRecord);

                String objectId = remoteTodoIdMap.get(remoteObjectId).getLeft();
                triple = new Triple<>(objectId, todo.getDueDate(), todo.getReminderOffset());
            }

            todoIdSet.add(triple);
            remoteTodoIdMap.remove(remoteObjectId);

            if (cpo.size() > Constants.MAX_CONTENT_PROVIDER_OPERATION_SIZE) {
                applyBatch("com.zalvono.dsnote.tododb", cpo);
                cpo.clear();
            }
        }

        if (cpo.size() > 0) {
            applyBatch("com.zalvono.dsnote.tododb", cpo);
            cpo.clear();
        }

        for (Triple<String, Long, Long> triple : todoIdSet) {
            String todoId = triple.getLeft();
            long dueTime = triple.getMiddle();
            long reminderOffset = triple.getRight();
            Utils.updateTodoNotification(mContext, todoId, dueTime, reminderOffset);
        }

        // delete removed todo
        for (Map.Entry<String, Triple<String, Long, Long>> triple : remoteTodoIdMap.entrySet()) {
            String remoteObjectId = triple.getKey();
            ContentProviderOperation delRecord = ContentProviderOperation.newDelete(TodoProvider.CONTENT_URI_TODOS)
                    .withSelection("remote_object_id = ?", new String[] { remoteObjectId })
                    .build();
            cpo.add(delRecord);
            if (cpo.size() > Constants.MAX_CONTENT_PROVIDER_OPERATION_SIZE) {
                applyBatch("com.zalvono.dsnote.tododb", cpo);
                cpo.clear();
            }
        }
        if (cpo.size() > 0) {
            applyBatch("com.zalvono.dsnote.tododb", cpo);
        }

        // cancel notification for removed todos
        for (Map.Entry<String, Triple<String, Long, Long>> triple : remoteTodoIdMap.entrySet()) {
            // Cancelling uses the local ids kept in the map, because the rows were already deleted
            // in the batch above.
            String todoId = triple.getValue().getLeft();
            Utils.cancelTodoNotification(mContext, todoId);
        }

        c = mContext.getContentResolver().query(TodoProvider.CONTENT_URI_TODOS,
                new String[] { "count(*) as count" },
                "done is 0 and cast(due_date as integer) != ? and cast(due_date as integer) < ? ",
                new String[] { Long.toString(-1L), Long.toString(Utils.getTodayTime()) },
                null);
        if (c != null) {
            if (c.moveToFirst()) {
                int count = c.getInt(0);
                Utils.updateBadgeIcon(mContext, count);
            }
            c.close();
        }
    }

    /**
     * Fetches one note's full data by local id. It returns null when the note has no remote id,
     * and throws on a null response or an error code.
     */
    private NoteVo fetchNote(String noteId) throws IOException {
        String remoteNoteId = Utils.getRemoteNoteId(mContext, noteId);
        if (TextUtils.isEmpty(remoteNoteId)) {
            return null;
        }

        ApiNSNote request = new ApiNSNote(mContext);
        request.setApiName("SYNO.NoteStation.Note").setApiMethod(ApiNSNote.Method.GET).setApiVersion(1);
        // The id is sent as a JSON string, so a remote id abc goes out as "abc" with the quotes.
        request.putParam(SZ_OBJECT_ID, mGson.toJson(remoteNoteId));
        NoteVo noteVo = request.call(NoteVo.class);

        if (noteVo == null) {
            throw new IOException("empty value object");
        }

        ErrorCodeVo errorCodeVo = noteVo.getError();
        if (errorCodeVo != null) {
            throw ErrorCode.fromErrorCode(errorCodeVo.getCode());
        }

        return noteVo;
    }

    /**
     * Writes fetched note data, keyed by local note id. Each note's content goes to note storage,
     * and its fields, attachments, thumbnail and search keys are updated. Null entries, and
     * entries without data, are skipped.
     */
    private void parseNotes(HashMap<String, NoteVo> map) {
        if (map == null) {
            return;
        }

        ArrayList<ContentProviderOperation> cpo = new ArrayList<>();
        for (Map.Entry<String, NoteVo> entry : map.entrySet()) {
            String noteId = entry.getKey();
            NoteVo noteVo = entry.getValue();
            if (noteVo == null) {
                continue;
            }

            NoteDataVo dataVo = noteVo.getData();
            if (dataVo == null) {
                continue;
            }

            String content = dataVo.getContent();

            // Content is stored before the search keys are built, because handleFullTextSearch
            // reads it back through NoteUtils.getContent.
            NoteUtils.setContent(noteId, content);

            ContentValues values = new ContentValues();
            values.put("title", dataVo.getTitle());
            values.put("desc", dataVo.getBrief());
            values.put("tags", mGson.toJson(dataVo.getTags()));
            values.put("version", dataVo.getVer());
            values.put("source_url", dataVo.getSourceURL());
            values.put("encrypt", dataVo.isEncrypt());
            values.put("recycle", dataVo.isRecycle());
            values.put("individual_joined", dataVo.isIndividualJoined() ? 1 : 0);
            values.put("individual_shared", dataVo.isIndividualShared() ? 1 : 0);

            values.put("latitude", dataVo.getLatitude());
            values.put("longitude", dataVo.getLongitude());
            values.put("location", dataVo.getLocation());

            // parse the attachments (files)
            parseAttachments(noteId, dataVo.getAttachment());

            // if the thumbnail needs to be updated...

            Cursor c = mContext.getContentResolver().query(NoteProvider.CONTENT_URI_NOTES,
                    new String[] {"title", "tags", "encrypt", "recycle", "thumb"},
                    "object_id = ?",
                    new String[] {noteId},
                    null);
            // The row update and the search entry are only produced when the note row exists.
            // Attachment rows and content have already been written above for every entry with
            // data.
            if (c != null) {
                if (c.moveToFirst()) {
                    ThumbVo oldThumbVo = mGson.fromJson(c.getString(c.getColumnIndex("thumb")), ThumbVo.class);
                    ThumbVo newThumbVo = dataVo.getThumb();
                    // There are three thumbnail cases. A new thumb with none stored is saved. A
                    // thumb with a different MD5 replaces the stored one and deletes the old
                    // thumbnail file. A removed thumb only deletes the file, and the thumb column
                    // is not rewritten in that case.
                    if (newThumbVo != null && oldThumbVo == null) {
                        // put the new thumbnail
                        values.put("thumb", mGson.toJson(newThumbVo));
                    }

                    if (newThumbVo != null && oldThumbVo != null) {
                        String newMD5 = newThumbVo.getMD5();
                        String oldMD5 = oldThumbVo.getMD5();
                        if (!TextUtils.equals(newMD5, oldMD5)) {
                            // delete the old thumbnail and put the new thumbnail
                            values.put("thumb", mGson.toJson(newThumbVo));
                            NoteUtils.deleteThumb(noteId);
                        }
                    }

                    if (newThumbVo == null && oldThumbVo != null) {
                        // delete the thumbnail
                        NoteUtils.deleteThumb(noteId);
                    }

                    // The update is queued and applied in a batch later, so the cursor passed on
                    // still holds the row as it was before this update.
                    ContentProviderOperation updateRecord = ContentProviderOperation.newUpdate(NoteProvider.CONTENT_URI_NOTES)
                            .withValues(values)
                            .withSelection("object_id = ?", new String[] { noteId }).build();
                    cpo.add(updateRecord);

                    // The search entry is built from the cursor's title, tags, encrypt and recycle
                    // columns and from the stored content.
                    handleFullTextSearch(noteId, c);
                }
                c.close();
            }

            if (cpo.size() > Constants.MAX_CONTENT_PROVIDER_OPERATION_SIZE) {
                applyBatch("com.zalvono.dsnote.notedb", cpo);
                cpo.clear();
            }
        }

        if (cpo.size() > 0) {
            applyBatch("com.zalvono.dsnote.notedb", cpo);
        }
    }

    /**
     * Builds the full text search keys for one note from the current cursor row and writes them to
     * the search table. Recycled notes get no write at all.
     */
    private void handleFullTextSearch(String noteId, Cursor c) {
        if (c.getInt(c.getColumnIndex("recycle")) != 1) {
            // The keys are built by appending a space and the parsed tokens for each part. For
            // example, tags a and b with title T give a space, the tokens of "a b", a space, then
            // the tokens of "T".
            String searchKeys = "";
            String rawTags = c.getString(c.getColumnIndex("tags"));
            if (!TextUtils.isEmpty(rawTags)) {
                // Tags are stored as a JSON array of strings, and they are joined with spaces
                // before being tokenised.
                Type type = new TypeToken<ArrayList<String>>(){}.getType();
                List<String> tags = mGson.fromJson(rawTags, type);
                if (tags != null) {
                    String name = TextUtils.join(" ", tags);
                    searchKeys += " "
                            + Utils.parseToken(name);
                }
            }

            String title = c.getString(c.getColumnIndex("title"));
            if (!TextUtils.isEmpty(title)) {
                searchKeys += " "
                        + Utils.parseToken(title);
            }

            // Content of encrypted notes is never added to the search keys. Only their title and
            // tags are.
            if (c.getInt(c.getColumnIndex("encrypt")) != 1) {
                String content = NoteUtils.getContent(noteId);
                if (!TextUtils.isEmpty(content)) {
                    Document doc = Jsoup.parse(content);
                    if (doc != null) {
                        // Script, style and elements with the hidden class are removed before
                        // taking the visible text, so their text does not become search keys.
                        doc.select("script, style, .hidden").remove();
                        searchKeys += " "
                                + Utils.parseToken(doc.text());
                    }
                }
            }

            ContentValues values = new ContentValues();
            values.put("ref_object_id", noteId);
            values.put("search_keys", searchKeys);
            // The row is updated first and inserted only when the update touched no rows, so each
            // note keeps a single search entry.
            int updateCount = mContext.getContentResolver().update(SearchProvider.CONTENT_URI_SEARCHES,
                    values,
                    "ref_object_id = ? ",
                    new String[] { noteId });
            if (updateCount < 1) {
                mContext.getContentResolver().insert(SearchProvider.CONTENT_URI_SEARCHES, values);
            }
        }
    }

    /**
     * Applies one batch to the given provider authority. Failures are logged and not rethrown, so
     * the operations in a failed batch are skipped and the sync carries on with the next step.
     */
    private void applyBatch(String authority, ArrayList<ContentProviderOperation> cpo) {
        try {
            mContext.getContentResolver().applyBatch(authority, cpo);
        } catch (OperationApplicationException oae) {
            Log.e(TAG, "applyBatch OperationApplicationException: ", oae);
        } catch (RemoteException re) {
            Log.e(TAG, "applyBatch RemoteException: ", re);
        }
    }
}
