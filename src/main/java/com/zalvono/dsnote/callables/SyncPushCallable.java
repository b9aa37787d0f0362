/*
 * Drains the local queue of pending sync requests, pushing each one to the note server in ctime
 * order. call() repeatedly takes the oldest row from the syncs provider, refreshes server info
 * through fetchNSInfo and parseNSInfo, and hands the row to doRequest. doRequest runs the matching
 * Operation and turns the server's reply into one of three outcomes: drop the row, keep it for
 * retry, or abort the push. Server-side conflicts are settled by recreating or moving the note
 * under a renamed title through createNote and setNote. A permission or missing-session error
 * triggers a re-login, and mReauthenticated keeps a second failure of the same row from logging in
 * again.
 */
package com.zalvono.dsnote.callables;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.reflect.TypeToken;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.callables.operations.CopyNoteOperation;
import com.zalvono.dsnote.callables.operations.CreateNoteOperation;
import com.zalvono.dsnote.callables.operations.Operation;
import com.zalvono.dsnote.callables.operations.RequestEnum;
import com.zalvono.dsnote.callables.operations.ResponseEnum;
import com.zalvono.dsnote.callables.operations.SetNoteOperation;
import com.zalvono.dsnote.callables.operations.SetNoteOperationV2;
import com.zalvono.dsnote.exceptions.ErrorCodeException;
import com.zalvono.dsnote.models.FileInfo;
import com.zalvono.dsnote.net.ApiInfo;
import com.zalvono.dsnote.net.ApiNSInfo;
import com.zalvono.dsnote.net.ApiRequest;
import com.zalvono.dsnote.net.WebAPI;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.providers.SyncProvider;
import com.zalvono.dsnote.services.SyncService;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.utils.NoteUtils;
import com.zalvono.dsnote.utils.Utils;
import com.zalvono.dsnote.vos.api.ApiQueryVo;
import com.zalvono.dsnote.vos.api.BasicVo;
import com.zalvono.dsnote.vos.api.EncryptVo;
import com.zalvono.dsnote.vos.api.NoteSetVo;
import com.zalvono.dsnote.vos.api.NsInfoVo;
import com.zalvono.sylib.utilities.util.NetworkUtil;
import com.zalvono.sylib.util.IOUtils;
import com.zalvono.sylibx.applog.core.SyLog;
import com.zalvono.sylibx.syhttp3.relay.RelayRecordKey;
import com.zalvono.sylibx.syhttp3.relay.utils.RelayUtil;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Relies on the inherited mContext and mGson. call() returns true when the queue was emptied and
 * false when the loop stopped because no linked user id remained.
 */
public class SyncPushCallable extends SyncCallable {

    private static final String TAG = SyncPushCallable.class.getSimpleName();

    /**
     * Set after a re-login caused by a permission or missing-session error, and cleared after the
     * next successful request. A row that still fails the same way after logging in therefore does
     * not log in again but falls through to the error-code ranges in doRequest. It is shared
     * across all rows handled by one instance.
     */
    private boolean mReauthenticated = false;

    public SyncPushCallable(Context context) {
        super(context);
    }

    /**
     * Posts push progress on the default EventBus as a percentage, so a fraction of 0.25 is sent
     * as 25.
     */
    private void updateProcess(float percent) {
        EventBus.getDefault().post(new SyncService.SyncProcessEvent(SyncService.SyncProcessEvent.Type.PUSH, percent * 100));
    }

    /**
     * Counts queued sync rows once, before the loop, to scale progress. An empty queue reports 1,
     * so the division in call() never divides by zero. With 4 rows, each handled row adds 0.25 to
     * the fraction.
     */
    private int getTotalPushCount() {
        Cursor cursor = null;
        try {
            ContentResolver cr = mContext.getContentResolver();
            Uri uri = SyncProvider.CONTENT_URI_SYNCS;
            String[] projection = {
                    "_id"
            };
            cursor = cr.query(uri, projection, null, null, null);
            int count = 0;
            if (cursor != null) {
                count = cursor.getCount();
            }
            return count == 0 ? 1 : count;
        } finally {
            IOUtils.closeSilently(cursor);
        }
    }

    /**
     * Fails at once with IOException when offline. Otherwise it loops while a stored linked user
     * id above zero exists, handling one row per pass; parseNSInfo rewrites that id on every pass,
     * so it can change inside the loop. Exceptions thrown by doRequest are not caught here and end
     * the whole push.
     */
    @Override
    public Boolean call() throws Exception {
        if (!NetworkUtil.isNetworkConnected(mContext)) {
            throw new IOException("No network");
        }

        int currentPushCount = 0;
        int totalPushCount = getTotalPushCount();
        long timeStart;
        timeStart = System.currentTimeMillis();
        SyLog.i("Push start : " + totalPushCount);
        while (NetUtils.getLinkedUID(mContext) > 0) {
            // A failed info refresh is swallowed so the queued request is still tried with the
            // cached session and settings.
            try {
                // refresh NoteStation info before each request
                parseNSInfo(fetchNSInfo());
            } catch (Exception ignored) {
            }
            Cursor cursor = null;
            try {
                // The sort clause carries the limit, so only the oldest row by ctime is fetched. A
                // row left in place after a false result is therefore fetched again on the next
                // pass, before any newer row.
                cursor = mContext.getContentResolver().query(SyncProvider.CONTENT_URI_SYNCS, null, null, null, "ctime asc limit 1");
                if (cursor != null && cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        int rowId = cursor.getInt(cursor.getColumnIndex("_id"));
                        String source = cursor.getString(cursor.getColumnIndex("source"));
                        String content = cursor.getString(cursor.getColumnIndex("data"));
                        String requestAction = cursor.getString(cursor.getColumnIndex("action"));
                        // True means the request is settled, either done or deliberately ignored,
                        // so its row is deleted by id. If deleteRelatedEntries already removed
                        // this row, the delete simply matches nothing.
                        if (doRequest(RequestEnum.fromName(requestAction), source, content)) {
                            mContext.getContentResolver().delete(SyncProvider.CONTENT_URI_SYNCS, "_id = ? ", new String[]{
                                    Integer.toString(rowId)
                            });
                        } else {
                            // The row stays queued and is retried on the next pass, for example
                            // after a re-login or after the 60-second block in handleNSError.
                            SyLog.w("- request fail : " + requestAction + "[" + rowId + "]");
                        }
                    }
                    // Counts attempts, including repeated tries of the same row, against the total
                    // taken before the loop.
                    currentPushCount++;
                    updateProcess((float) currentPushCount / (float) totalPushCount);
                } else {
                    // Queue empty: the only path that returns true.
                    Log.w(TAG, "no push request found, skip.");
                    SyLog.i("- push finished : " + (System.currentTimeMillis() - timeStart) + " ms");
                    return true;
                }
            } finally {
                IOUtils.closeSilently(cursor);
            }
        }
        // Reached when no linked user id remains; any unsent rows stay in the queue.
        return false;
    }

    /**
     * Asks for the highest Info API version the server advertises: 3 if supported, else 2, else 1.
     * A null reply or an error object becomes an exception, so the caller gets either a populated
     * value or a throw.
     */
    private NsInfoVo fetchNSInfo() throws IOException {
        int apiVersion = NetUtils.supportApi(mContext, "SYNO.NoteStation.Info", 3) ? 3
                : (NetUtils.supportApi(mContext, "SYNO.NoteStation.Info", 2) ? 2 : 1);
        ApiNSInfo apiNSInfo = new ApiNSInfo(mContext);
        apiNSInfo.setApiName("SYNO.NoteStation.Info").setApiMethod(ApiNSInfo.Method.GET).setApiVersion(apiVersion);
        NsInfoVo nsInfo = apiNSInfo.call(NsInfoVo.class);
        if (nsInfo == null) {
            throw new IOException("empty value object");
        }
        BasicVo.ErrorCodeVo errorCodeVo = nsInfo.getError();
        if (errorCodeVo != null) {
            throw ApiRequest.ErrorCode.fromErrorCode(errorCodeVo.getCode());
        }
        return nsInfo;
    }

    /**
     * Validates the reply level by level, throwing IOException for a missing object, data, hash or
     * version. A hash that differs from the cached one is only broadcast locally; the cached hash
     * is not written here. User id, owner, admin flag and precise-search support are stored before
     * the version check, so they are saved even when the version part is missing.
     */
    private String parseNSInfo(NsInfoVo nsInfo) throws IOException {
        if (nsInfo == null) {
            throw new IOException("empty value object");
        }

        NsInfoVo.NsInfoDataVo nsInfoData = nsInfo.getData();
        if (nsInfoData == null) {
            throw new IOException("empty data value object");
        }

        String newHash = nsInfoData.getHash();
        if (TextUtils.isEmpty(newHash)) {
            throw new IOException("hash is empty");
        }

        // compare NSHash, and send broadcast if it's different from cached
        if (!newHash.equals(NetUtils.getNSHash(mContext))) {
            Intent intent = new Intent("com.zalvono.dsnote.INVALID_NSHASH");
            intent.putExtra("hash", newHash);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }

        long linkedUid = nsInfoData.getUid();
        String linkedUserName = nsInfoData.getUsername();

        boolean isAdmin = nsInfoData.isAdmin();
        boolean isSupportSearchPrecisely = nsInfoData.isSupportSearchPrecisely();
        NetUtils.setLinkedUID(mContext, linkedUid);
        NetUtils.setOwner(mContext, linkedUid, linkedUserName);
        NetUtils.setIsAdmin(mContext, isAdmin);
        NetUtils.setIsSupportPreciseSearch(mContext, isSupportSearchPrecisely);

        NsInfoVo.VersionVo newVersion = nsInfoData.getVersion();
        if (newVersion == null) {
            throw new IOException("empty version value object");
        }
        String newBuild = newVersion.getBuild();
        // An empty or changed build triggers a full API list refresh, and an empty build refreshes
        // on every pass. The new version is stored only after that refresh succeeds, so a failed
        // refresh keeps the old build and is tried again on the next pass.
        if (TextUtils.isEmpty(newBuild) || !newBuild.equals(NetUtils.getNSBuildVersion(mContext))) {
            try {
                queryAll();
                NetUtils.setNSFullVersion(mContext, newVersion);
            } catch (IOException e) {
                Log.e(TAG, "parseNSInfo failed: ", e);
            }
        }

        return newHash;
    }

    /**
     * Requests the full list of server APIs and registers it on the shared WebAPI instance. An
     * error object throws before anything is registered.
     */
    private ApiQueryVo queryAll() throws IOException {
        ApiInfo apiInfo = new ApiInfo(mContext);
        apiInfo.setApiName("SYNO.API.Info").setApiMethod(ApiInfo.Method.QUERY).setApiVersion(1).putParam("query", "all");
        ApiQueryVo value = apiInfo.call(ApiQueryVo.class);
        if (value == null) {
            throw new IOException("empty value object");
        }

        BasicVo.ErrorCodeVo errorCodeVo = value.getError();
        if (errorCodeVo != null) {
            throw ApiRequest.ErrorCode.fromErrorCode(errorCodeVo.getCode());
        } else {
            WebAPI.getInstance(mContext).setKnownAPIs(value);
        }

        return value;
    }

    /**
     * Return contract used by call(): true deletes the row, false keeps it for retry, and a thrown
     * exception aborts the push. A null result from handleRequest fails assertErrorCodeVo with an
     * IOException and so goes to the generic catch below.
     */
    private boolean doRequest(RequestEnum requestEnum, String source, String content) throws IOException {
        try {
            BasicVo basicVo = handleRequest(requestEnum, source, content);
            assertErrorCodeVo(basicVo);
            // Success ends the re-login state, so a later permission error on another row may log
            // in again.
            mReauthenticated = false;

        } catch (ErrorCodeException e) {
            ApiRequest.ErrorCode errorCode = e.getCode();
            int errCode = errorCode.getCode();
            // On a permission or missing-session error, log in again and return false so the same
            // row is retried once with the new session instead of being dropped.
            if (!mReauthenticated && (errorCode == ApiRequest.ErrorCode.WEBAPI_ERR_NO_PERMISSION || errorCode == ApiRequest.ErrorCode.WEBAPI_ERR_SID_NOT_FOUND)) {
                // Encryption parameters are fetched and checked before the stored credentials and
                // OTP code are sent. Any failure in this re-login path is thrown straight out of
                // doRequest, because an exception raised inside one catch clause is not caught by
                // the sibling catch (Exception) below.
                final EncryptVo encryptVo = fetchEncrypt();
                assertErrorCodeVo(encryptVo);

                String account = NetUtils.getAccount(mContext);
                String password = NetUtils.getPassword(mContext);
                String code = NetUtils.getOTPCode(mContext);
                boolean isTrustDevice = NetUtils.isTrustDevice(mContext);
                SyLog.i("- re-authentication");
                parseAuth(auth(encryptVo, account, password, code, isTrustDevice));
                mReauthenticated = true;

                return false;
            } else if (errCode >= 900 && errCode <= 902) {
                SyLog.e("- fail", e);
                throw e;
            } else if (errCode == 114 || errCode >= 1000) {
                return handleNSError(errorCode, requestEnum, source, content);
            } else {
                SyLog.e("- fail", e);
                throw e;
            }
        } catch (Exception e) {
            String id = NetUtils.getAddress(mContext);
            if (RelayUtil.isQuickConnectId(id)) {
                boolean isHttps = NetUtils.isHttps(mContext);
                final RelayRecordKey key = RelayRecordKey.getInstance(id, isHttps);
                final int connectivity = RelayUtil.getConnectivity(key);
                if (connectivity != 1 && connectivity != 0) {
                    SyLog.i("- reconnect QuickConnect");
                    Intent intent = new Intent("com.zalvono.sylib.syhttp3.UPDATE_RELAY");
                    intent.setPackage(mContext.getPackageName());
                    mContext.sendBroadcast(intent);
                }
            }
            SyLog.e("- fail", e);
            throw e;
        }
        return true;
    }

    /**
     * Builds the operation for the action. An action with no operation yields null, which
     * doRequest treats as an empty reply.
     */
    private BasicVo handleRequest(RequestEnum requestEnum, String source, String content) throws IOException {
        Operation operation = Operation.newOperation(mContext, requestEnum, source, content);
        if (operation != null) {
            return operation.perform();
        }
        return null;
    }

    /**
     * Maps a server note error to a ResponseEnum and chooses the outcome. SUCCESS and ERROR_IGNORE
     * drop the row, the conflict values are resolved by recreating or moving the note, and
     * CONTINUE keeps the row. Any other value falls through to a one-minute wait before the row is
     * kept.
     */
    private boolean handleNSError(ApiRequest.ErrorCode errorCode, RequestEnum requestEnum, String source, String content) throws IOException {
        // A missing notebook first refreshes the remote default notebook id; the returned id is
        // only logged here.
        if (errorCode == ApiRequest.ErrorCode.SYNONS_ERR_NOTEBOOK_NOT_EXIST) {
            final String notebookId = Utils.fetchRemoteDefaultNotebookId(mContext);
            Log.d(TAG, "New remote default notebookId: " + notebookId);
        }
        ResponseEnum result = Operation.handleNoteStationError(requestEnum, errorCode);
        switch (result) {
            case SUCCESS:
                return true;
            case ERROR_IGNORE:
                return true;
            case ERROR_SET_CONFLICT:
                return resolveSetConflict(result, requestEnum, source, content);
            case ERROR_COPY_NO_DEST_NOTEBOOK:
            case ERROR_COPY_NO_SOURCE:
                return resolveCopyConflict(result, requestEnum, source, content);
            case ERROR_MOVE:
                return resolveMoveConflict(result, requestEnum, source, content);
            case CONTINUE:
                return false;
        }

        // Block the sync for a while before the request is retried
        Log.e(TAG, "Push sync blocked, requestEnum: " + requestEnum + ", source: " + source);
        // Sleeps on the push thread, so the whole queue waits 60000 ms before the same row is
        // fetched again.
        try {
            Thread.sleep(60000, 0);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Drops the note's other queued edits, moves, saves and attachment changes, since setNote
     * later sends the note's full current content and attachments. It then recreates the note
     * under the same id, using the password from the queued set data.
     */
    private boolean resolveSetConflict(ResponseEnum result, RequestEnum requestEnum, String source, String
            content) {
        deleteRelatedEntries(source);
        SetNoteOperation.Data data = mGson.fromJson(content, SetNoteOperation.Data.class);
        String password = data.getPassword();
        return resolveConflict(result, requestEnum, source, password);
    }

    /**
     * Does the same cleanup keyed on the source note, but recreates under the copy's new note id
     * and new password taken from the queued copy data.
     */
    private boolean resolveCopyConflict(ResponseEnum result, RequestEnum requestEnum, String source, String
            content) {
        deleteRelatedEntries(source);
        CopyNoteOperation.Data data = mGson.fromJson(content, CopyNoteOperation.Data.class);
        String newId = data.getNewNoteId();
        String password = data.getNewPassword();
        return resolveConflict(result, requestEnum, newId, password);
    }

    /**
     * Keeps other queued rows. The queued move data is read with the copy data layout to get the
     * password and new note id. When the source note exists locally, it is only renamed and moved
     * to the default notebook with one set call, and that call's success is the result; an
     * IOException gives false and keeps the row.
     */
    private boolean resolveMoveConflict(ResponseEnum result, RequestEnum requestEnum, String source, String
            content) {
        CopyNoteOperation.Data data = mGson.fromJson(content, CopyNoteOperation.Data.class);
        String password = data.getNewPassword();
        Cursor cursor = null;
        try {
            Uri uri = Uri.parse(NoteProvider.CONTENT_URI_NOTES + "/" + source);
            cursor = mContext.getContentResolver().query(uri, null, null,
                    null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String title = cursor.getString(cursor.getColumnIndex("title"));
                    // Example: the title Groceries becomes "Groceries - <device model> -
                    // <localized conflict label>".
                    title += " - " + Build.MODEL + " - " + mContext.getString(R.string.conflict);
                    String parentId = NetUtils.getDefaultNotebookId(mContext);
                    SetNoteOperation.Data.Builder dataBuilder = new SetNoteOperation.Data.Builder();
                    dataBuilder.setTitle(title).setParentId(parentId).setPassword(password);
                    SetNoteOperation.Data paramData = dataBuilder.create();
                    BasicVo setNoteResult = null;
                    try {
                        // ATTACHMENT_MODIFY rows go through the V2 set operation and every other
                        // action uses the original one; setNote makes the same choice.
                        if (requestEnum == RequestEnum.ATTACHMENT_MODIFY) {
                            SetNoteOperationV2 setNoteOperation = new SetNoteOperationV2(mContext, source, mGson.toJson(paramData));
                            setNoteResult = setNoteOperation.perform();
                        } else {
                            SetNoteOperation setNoteOperation = new SetNoteOperation(mContext, source, mGson.toJson(paramData));
                            setNoteResult = setNoteOperation.perform();
                        }
                        return setNoteResult != null && setNoteResult.isSuccess();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return false;
                }
            }
        } finally {
            IOUtils.closeSilently(cursor);
        }
        // The source note is missing locally, so this falls back to recreating under the new note
        // id.
        return resolveConflict(result, requestEnum, data.getNewNoteId(), password);
    }

    /**
     * Recreates a note on the server from its local row in three steps: create it with title,
     * notebook and encryption, save the possibly changed title locally, then send the full
     * content, metadata, tags and attachments. A failure in either server step returns false and
     * keeps the queued row. A note that no longer exists locally returns true, so its row is
     * dropped.
     */
    private boolean resolveConflict(ResponseEnum result, RequestEnum requestEnum, String source, String
            password) {
        Cursor cursor = null;
        try {
            Uri uri = Uri.parse(NoteProvider.CONTENT_URI_NOTES + "/" + source);
            cursor = mContext.getContentResolver().query(uri, null, null,
                    null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    Log.i(TAG, "handle conflict create note!");
                    String title = cursor.getString(cursor.getColumnIndex("title"));
                    String parentId = cursor.getString(cursor.getColumnIndex("parent_id"));
                    boolean isEncrypt = cursor.getInt(cursor.getColumnIndex("encrypt")) == 1;
                    // Only set conflicts and copies without a destination notebook are renamed and
                    // moved to the default notebook; other results keep the local title and
                    // parent.
                    switch (result) {
                        case ERROR_SET_CONFLICT:
                        case ERROR_COPY_NO_DEST_NOTEBOOK:
                            title += " - " + Build.MODEL + " - " + mContext.getString(R.string.conflict);
                            parentId = NetUtils.getDefaultNotebookId(mContext);
                            break;
                    }
                    if (!createNote(source, title, parentId, isEncrypt, password)) {
                        return false;
                    }

                    // The local title is updated only after the server create succeeded, so a
                    // failed create leaves the local note unchanged.
                    ContentValues updateContent = new ContentValues();
                    updateContent.put("title", title);
                    mContext.getContentResolver().update(uri, updateContent, null, null);

                    Log.i(TAG, "handle conflict set note!");
                    String brief = cursor.getString(cursor.getColumnIndex("desc"));
                    double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
                    double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
                    String location = cursor.getString(cursor.getColumnIndex("location"));
                    String sourceUrl = cursor.getString(cursor.getColumnIndex("source_url"));
                    Type type = new TypeToken<ArrayList<String>>() {
                    }.getType();
                    // Tags are stored in the note row as a JSON array of strings.
                    List<String> tags = mGson.fromJson(cursor.getString(cursor.getColumnIndex("tags")), type);
                    if (!setNote(requestEnum, source, title, parentId, isEncrypt, password, brief, latitude, longitude, location, sourceUrl, tags)) {
                        return false;
                    }
                    return true;
                }
            }
        } finally {
            IOUtils.closeSilently(cursor);
        }
        return true;
    }

    /**
     * Creates the note on the server with the local note's creation time as its ctime. The encrypt
     * flag and password are set only for encrypted notes. A null or unsuccessful reply, or an
     * IOException, returns false.
     */
    private boolean createNote(String source, String title, String parentId, boolean isEncrypt, String
            password) {
        long timestamp = NoteUtils.getNoteCreateTime(mContext, source);
        CreateNoteOperation.Data.Builder dataBuilder = new CreateNoteOperation.Data.Builder();
        dataBuilder.setTitle(title).setNotebookId(parentId).setCtime(timestamp);
        if (isEncrypt) {
            dataBuilder.setEncrypt(true).setPassword(password);
        }
        CreateNoteOperation.Data data = dataBuilder.create();
        try {
            CreateNoteOperation createNoteOperation = new CreateNoteOperation(mContext, source, data);
            NoteSetVo result = (NoteSetVo) createNoteOperation.perform();
            return result != null && result.isSuccess();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Collects every file row whose parent_id is the note id and sends each one as a create entry
     * with its local path. A row with a non-empty ref is sent as an image, otherwise as binary.
     * The file list is attached only when at least one file exists.
     */
    private boolean setNote(RequestEnum requestEnum, String source, String title, String parentId, Boolean
            isEncrypt, String password, String brief, double latitude, double longitude, String location, String
            sourceUrl, List<String> tags) {
        String content = NoteUtils.getContent(source);
        SetNoteOperation.Data.Builder dataBuilder = new SetNoteOperation.Data.Builder().setTitle(title)
                .setParentId(parentId).setBrief(brief).setContent(content).setLatitude(latitude).setLongitude
                        (longitude)
                .setLocation(location).setSourceURL(sourceUrl).setTags(tags);
        // The flag is boxed, so null counts as not encrypted.
        if (isEncrypt != null && isEncrypt) {
            dataBuilder.setEncrypt(true).setPassword(password);
        }
        List<FileInfo> fileInfos = new ArrayList<>();
        Cursor cursor = null;
        try {
            ContentResolver cr = mContext.getContentResolver();
            Uri uri = NoteProvider.CONTENT_URI_FILES;
            cursor = cr.query(uri, null, "parent_id = ? ", new String[]{
                    source
            }, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String fileId = cursor.getString(cursor.getColumnIndex("file_id"));
                    String filename = cursor.getString(cursor.getColumnIndex("filename"));
                    String ref = cursor.getString(cursor.getColumnIndex("ref"));
                    String format = TextUtils.isEmpty(ref) ? "binary" : "image";
                    String path = NoteUtils.getFilePath(source, fileId, filename);
                    FileInfo fileInfo = new FileInfo();
                    fileInfo.action = "create";
                    fileInfo.fileId = fileId;
                    fileInfo.filename = filename;
                    fileInfo.format = format;
                    fileInfo.setFilePath(path);
                    fileInfo.ref = ref;
                    fileInfos.add(fileInfo);
                }
            }
        } finally {
            IOUtils.closeSilently(cursor);
        }

        if (!fileInfos.isEmpty()) {
            dataBuilder.setFileInfos(fileInfos);
        }
        SetNoteOperation.Data data = dataBuilder.create();
        try {
            BasicVo result = null;
            if (requestEnum == RequestEnum.ATTACHMENT_MODIFY) {
                SetNoteOperationV2 setNoteOperation = new SetNoteOperationV2(mContext, source, mGson.toJson(data));
                result = setNoteOperation.perform();
            } else {
                SetNoteOperation setNoteOperation = new SetNoteOperation(mContext, source, mGson.toJson(data));
                result = setNoteOperation.perform();
            }
            return result != null && result.isSuccess();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Deletes queued rows for this note whose action is one of seven edit, move, save or
     * attachment actions. concatenateWhere joins the two clauses as (source = ?) AND (...). The
     * source is put first in the argument list so the eight arguments line up with the eight
     * placeholders; adding an action needs another "or action = ?" as well.
     */
    private void deleteRelatedEntries(String source) {
        List<String> actions = new ArrayList<>();
        actions.add(RequestEnum.NOTE_EDIT.toString());
        actions.add(RequestEnum.NOTE_EDIT_TAG.toString());
        actions.add(RequestEnum.NOTE_MOVE.toString());
        actions.add(RequestEnum.NOTE_SAVE.toString());
        actions.add(RequestEnum.ATTACHMENT_CREATE.toString());
        actions.add(RequestEnum.ATTACHMENT_MODIFY.toString());
        actions.add(RequestEnum.ATTACHMENT_DELETE.toString());
        String selection = DatabaseUtils.concatenateWhere(
                "source = ? ",
                "action = ? or action = ? or action = ? or action = ? or action = ? or action = ? or action = ? ");
        actions.add(0, source);
        String[] selectionArgs = actions.toArray(new String[actions.size()]);
        mContext.getContentResolver().delete(SyncProvider.CONTENT_URI_SYNCS, selection, selectionArgs);
    }

    /**
     * Turns a null reply into IOException, and a reply carrying an error object into the exception
     * for its code; a reply without an error passes silently. It is also used on the encryption
     * reply during re-login.
     */
    public <T extends BasicVo> void assertErrorCodeVo(T vo) throws IOException {
        if (vo == null) {
            throw new IOException("empty value object");
        }
        BasicVo.ErrorCodeVo errorCodeVo = vo.getError();
        if (errorCodeVo != null) {
            throw ApiRequest.ErrorCode.fromErrorCode(errorCodeVo.getCode());
        }
    }
}
