/*
 * Pushes locally queued changes to the server one at a time. Each pass reads the oldest row of the
 * sync queue, dispatches it by its action name to a push-action class, and maps the returned
 * Result to a Response. That Response decides whether the row is removed, resolved as a conflict
 * and then removed, or kept after a one-minute pause. A permission error starts a fresh encrypted
 * login so the same row is retried on a later pass, and a refused connection may ask
 * ConnectionService to reconnect. Conflict handling recreates the affected note on the server,
 * retrying its create and save calls until they stop failing.
 */
package com.zalvono.dsnote.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.exceptions.ErrorCodeException;
import com.zalvono.dsnote.models.FileInfo;
import com.zalvono.dsnote.net.ApiAuth;
import com.zalvono.dsnote.net.ApiEncrypt;
import com.zalvono.dsnote.net.ApiRequest;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.providers.SyncProvider;
import com.zalvono.dsnote.services.ConnectionService;
import com.zalvono.dsnote.callables.operations.RequestEnum;
import com.zalvono.dsnote.tasks.pushactions.CopyNoteAction;
import com.zalvono.dsnote.tasks.pushactions.CreateNoteAction;
import com.zalvono.dsnote.tasks.pushactions.CreateNotebookAction;
import com.zalvono.dsnote.tasks.pushactions.CreateTodoAction;
import com.zalvono.dsnote.tasks.pushactions.DeleteNoteAction;
import com.zalvono.dsnote.tasks.pushactions.DeleteNotebookAction;
import com.zalvono.dsnote.tasks.pushactions.DeleteShortcutAction;
import com.zalvono.dsnote.tasks.pushactions.DeleteTagAction;
import com.zalvono.dsnote.tasks.pushactions.DeleteTodoAction;
import com.zalvono.dsnote.tasks.pushactions.ExitJoinedAction;
import com.zalvono.dsnote.tasks.pushactions.RestoreNoteAction;
import com.zalvono.dsnote.tasks.pushactions.SetNoteAction;
import com.zalvono.dsnote.tasks.pushactions.SetNotebookAction;
import com.zalvono.dsnote.tasks.pushactions.SetPaintingAction;
import com.zalvono.dsnote.tasks.pushactions.SetShortcutAction;
import com.zalvono.dsnote.tasks.pushactions.SetTagAction;
import com.zalvono.dsnote.tasks.pushactions.SetTodoAction;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.utils.NoteUtils;
import com.zalvono.dsnote.vos.api.BasicVo;
import com.zalvono.dsnote.vos.api.EncryptVo;
import com.zalvono.dsnote.vos.api.LoginVo;
import com.zalvono.sylib.utilities.util.NetworkUtil;
import com.zalvono.lib.relay.RelayManager;
import com.zalvono.lib.util.CgiEncryption;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * A SyncTask whose network step handles at most one queued change per call; any retry of a kept
 * row happens on a later call, except inside the conflict resolvers, which loop until the server
 * accepts.
 */
public class SyncPushTask extends SyncTask<Void, Void, Void> {
    private static final String TAG = SyncPushTask.class.getSimpleName();

    /**
     * Outcome of one push as chosen by handleResult. doNetworkAction maps each value to keeping or
     * deleting the queue row. CONTINUE means a re-login succeeded, so the row is kept and retried
     * without a pause.
     */
    private enum Response {
        SUCCESS,
        ERROR_BLOCK,
        ERROR_IGNORE,
        ERROR_SET_CONFLICT,
        ERROR_COPY_NO_DEST_NOTEBOOK,
        ERROR_COPY_NO_SOURCE,
        ERROR_MOVE,
        CONTINUE
    }

    /**
     * Form field names for the login request. The account and passwd pairs are encrypted; session
     * and client_time are appended in plain form after encryption.
     */
    private static final String SZ_ACCOUNT = "account";
    private static final String SZ_PASSWD = "passwd";
    private static final String SZ_SESSION = "session";
    private static final String SZ_NOTE_STATION = "NoteStation";
    private static final String SZ_CLIENT_TIME = "client_time";

    /**
     * Used for the content resolver, string resources and starting ConnectionService; mGson
     * converts every action payload between JSON and the action data classes.
     */
    private Context mContext;
    private Gson mGson;

    public SyncPushTask(Context context) {
        mContext = context;
        mGson = new Gson();
    }

    @Override
    protected Void doNetworkAction() throws IOException {
        // Offline: wait one minute and return without reading the queue, so nothing is pushed
        // until a later call finds a connection.
        if ( !NetworkUtil.isNetworkConnected(mContext) ) {
            try {
                Thread.sleep(60000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            String id = null;
            String source = null;
            String data = null;
            RequestEnum pAction = null;
            com.zalvono.dsnote.loaders.Result<?> result = null;
            // The sort clause "ctime asc limit 1" returns only the oldest queued change, so
            // changes are pushed in the order they were recorded.
            Cursor cursor = mContext.getContentResolver().query(
                    SyncProvider.CONTENT_URI_SYNCS, null, null, null, "ctime asc limit 1");
            if ( cursor != null ) {
                if ( cursor.moveToFirst() ) {
                    id = cursor.getString(cursor.getColumnIndex("_id"));
                    source = cursor.getString(cursor.getColumnIndex("source"));
                    data = cursor.getString(cursor.getColumnIndex("data"));
                    String action = cursor.getString(cursor.getColumnIndex("action"));
                    // The stored action string is turned back into the RequestEnum used for both
                    // dispatch and error mapping.
                    pAction = RequestEnum.fromName(action);

                    Response resp;

                    // The same pAction is used for the push and for interpreting its result,
                    // because handleResult maps operation errors per action.
                    result = handlePushAction(pAction, source, data);
                    resp = handleResult(pAction, result);

                    switch(resp) {
                        // CONTINUE leaves the row in the queue, so the next call picks up the same
                        // oldest row with the renewed login.
                        case CONTINUE:
                            break;
                        // The conflict copy is built before the queue row is deleted; the row is
                        // then deleted whatever the resolver achieved, as long as it returns
                        // normally.
                        case ERROR_COPY_NO_DEST_NOTEBOOK:
                        case ERROR_COPY_NO_SOURCE:
                            resolveCopyConflict(resp, pAction, source, data);
                            mContext.getContentResolver().delete(SyncProvider.CONTENT_URI_SYNCS, "_id = ? ",
                                    new String[] { id });
                            break;

                        // ERROR_IGNORE drops the row exactly like SUCCESS, so an operation error
                        // on those actions discards the change instead of retrying it.
                        case ERROR_IGNORE:
                        case SUCCESS:
                            mContext.getContentResolver().delete(SyncProvider.CONTENT_URI_SYNCS, "_id = ? ",
                                    new String[] { id });
                            break;

                        case ERROR_SET_CONFLICT:
                            resolveSetConflict(resp, pAction, source, data);
                            mContext.getContentResolver().delete(SyncProvider.CONTENT_URI_SYNCS, "_id = ? ",
                                    new String[] { id });
                            break;

                        case ERROR_MOVE:
                            resolveMoveConflict(resp, pAction, source, data);
                            mContext.getContentResolver().delete(SyncProvider.CONTENT_URI_SYNCS, "_id = ? ",
                                    new String[] { id });
                            break;

                        // The row stays queued, so after the pause the same change is attempted
                        // again on the next call.
                        case ERROR_BLOCK:
                            try {
                                Thread.sleep(60000);     // block sync service for a while
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            break;
                    }
                }
                // Closed whether or not the queue had a row.
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Maps each action to its push-action class, passing source (the object the queued change
     * refers to) and the JSON data. Several note edits share SetNoteAction. An action missing from
     * the switch leaves result null, which handleResult turns into ERROR_BLOCK.
     */
    private com.zalvono.dsnote.loaders.Result<?> handlePushAction(RequestEnum pAction, String source, String data) {
        com.zalvono.dsnote.loaders.Result<?> result = null;

        switch (pAction) {
            case NOTE_CREATE:
                CreateNoteAction cnAction = new CreateNoteAction(mContext, source, data);
                result = cnAction.perform();
                break;
            case NOTE_COPY:
                CopyNoteAction cnAction2 = new CopyNoteAction(mContext, source, data);
                result = cnAction2.perform();
                break;
            case NOTE_MOVE:
            case NOTE_EDIT:
            case NOTE_EDIT_TAG:
            case NOTE_SAVE:
            case ATTACHMENT_CREATE:
            case ATTACHMENT_DELETE:
                SetNoteAction snAction = new SetNoteAction(mContext, source, data);
                result = snAction.perform();
                break;
            case ATTACHMENT_MODIFY:
                SetPaintingAction spAction = new SetPaintingAction(mContext, source, data);
                result = spAction.perform();
                break;
            case NOTE_DELETE:
            case NOTE_MOVE_TO_TRASH:
                DeleteNoteAction dnAction = new DeleteNoteAction(mContext, source, data);
                result = dnAction.perform();
                break;
            case NOTE_RESTORE:
                // Restore, notebook delete and tag delete use only the source id; their data is
                // not passed on.
                RestoreNoteAction rnAction = new RestoreNoteAction(mContext, source);
                result = rnAction.perform();
                break;
            case NOTEBOOK_CREATE:
                CreateNotebookAction cnbAction = new CreateNotebookAction(mContext, source, data);
                result = cnbAction.perform();
                break;
            case NOTEBOOK_ADD_TO_STACK:
            case NOTEBOOK_REMOVE_FROM_STACK:
            case NOTEBOOK_RENAME:
                SetNotebookAction snbAction = new SetNotebookAction(mContext, source, data);
                result = snbAction.perform();
                break;
            case NOTEBOOK_DELETE:
                DeleteNotebookAction dnbAction = new DeleteNotebookAction(mContext, source);
                result = dnbAction.perform();
                break;
            case JOINED_EXIT:
                ExitJoinedAction ejAction = new ExitJoinedAction(mContext, source, data);
                result = ejAction.perform();
                break;
            case SHORTCUT_CREATE:
                SetShortcutAction ssAction = new SetShortcutAction(mContext, source, data);
                result = ssAction.perform();
                break;
            case SHORTCUT_DELETE:
                DeleteShortcutAction dsAction = new DeleteShortcutAction(mContext, source, data);
                result = dsAction.perform();
                break;
            case TAG_RENAME:
                SetTagAction stAction = new SetTagAction(mContext, source, data);
                result = stAction.perform();
                break;
            case TAG_DELETE:
                DeleteTagAction dtAction = new DeleteTagAction(mContext, source);
                result = dtAction.perform();
                break;
            case TODO_CREATE:
                CreateTodoAction ctAction = new CreateTodoAction(mContext, source, data);
                result = ctAction.perform();
                break;
            case TODO_SET:
                SetTodoAction stoAction = new SetTodoAction(mContext, source, data);
                result = stoAction.perform();
                break;
            case TODO_DELETE:
                DeleteTodoAction dtoAction = new DeleteTodoAction(mContext, source, data);
                result = dtoAction.perform();
                break;
        }
        return result;
    }

    /**
     * Starts from SUCCESS. A null or failed result becomes ERROR_BLOCK unless its exception
     * narrows it. Only ErrorCodeException and ConnectException are inspected; any other exception
     * stays ERROR_BLOCK. IOExceptions thrown by the re-login calls escape this method instead of
     * becoming a Response.
     */
    private Response handleResult(RequestEnum pAction, com.zalvono.dsnote.loaders.Result<?> result) throws IOException {
        Response response = Response.SUCCESS;

        if ( result == null || !result.isSuccess() ) {
            response = Response.ERROR_BLOCK;
            if ( result != null && result.hasException() ) {
                Exception ex = result.getException();

                if ( ex instanceof ErrorCodeException ) {
                    ApiRequest.ErrorCode ec = ((ErrorCodeException) ex).getCode();

                    // A permission error triggers a new login with the stored account and
                    // password. Success yields CONTINUE so the caller retries the change; any
                    // failed step yields ERROR_BLOCK.
                    if ( ec == ApiRequest.ErrorCode.WEBAPI_ERR_NO_PERMISSION ) {
                        // fetchEncryptInfo throws on an empty or error reply, so those cases leave
                        // handleResult as exceptions rather than reaching the null and isSuccess
                        // checks.
                        EncryptVo encryptVo = fetchEncryptInfo();
                        if ( encryptVo == null || !encryptVo.isSuccess() ) {
                            response = Response.ERROR_BLOCK;
                        } else {
                            String account = NetUtils.getAccount(mContext);
                            String password = NetUtils.getPassword(mContext);
                            LoginVo loginVo = doLogin(encryptVo, account, password);
                            if ( loginVo == null || !loginVo.isSuccess() ) {
                                response = Response.ERROR_BLOCK;
                            } else {
                                response = Response.CONTINUE;
                            }
                        }
                    } else if ( ec.ordinal() >= ApiRequest.ErrorCode.SYNONS_ERR_OP_FAILED.ordinal() ) {
                        // Actions not named here, such as ATTACHMENT_MODIFY and the notebook stack
                        // changes, keep ERROR_BLOCK and are retried.
                        switch(pAction) {
                            case NOTE_CREATE:
                                // A failed create is never dropped; it blocks and retries, because
                                // later edits of the note depend on it existing.
                                response = Response.ERROR_BLOCK;
                                break;
                            case NOTE_EDIT:
                            case NOTE_EDIT_TAG:
                            case NOTE_SAVE:
                            case ATTACHMENT_CREATE:
                            case ATTACHMENT_DELETE:
                                response = Response.ERROR_SET_CONFLICT;
                                break;
                            case NOTE_COPY:
                                // A copy whose destination notebook is missing is told apart from
                                // every other copy failure, which is treated as a missing source.
                                // resolveConflict renames and re-parents the copy only in the
                                // first case.
                                if ( ec == ApiRequest.ErrorCode.SYNONS_ERR_NOTEBOOK_NOT_EXIST )
                                    response = Response.ERROR_COPY_NO_DEST_NOTEBOOK;
                                else
                                    response = Response.ERROR_COPY_NO_SOURCE;
                                break;
                            case NOTE_MOVE:
                                response = Response.ERROR_MOVE;
                                break;
                            case JOINED_EXIT:
                            case SHORTCUT_CREATE:
                            case SHORTCUT_DELETE:
                            case TAG_RENAME:
                            case TAG_DELETE:
                            case TODO_CREATE:
                            case TODO_SET:
                            case TODO_DELETE:
                            case NOTEBOOK_CREATE:
                            case NOTEBOOK_RENAME:
                            case NOTEBOOK_DELETE:
                            case NOTE_MOVE_TO_TRASH:
                            case NOTE_DELETE:
                            case NOTE_RESTORE:
                                response = Response.ERROR_IGNORE;
                        }
                    }
                } else if ( ex instanceof ConnectException ) {
                    // Asks ConnectionService for a quick reconnect unless the relay reports a
                    // direct IP/DDNS link or no connection at all. The result is ERROR_BLOCK in
                    // every case.
                    RelayManager relayMan = RelayManager.getInstance(mContext);
                    RelayManager.Connectivity connectivity = relayMan.getConnectivity();
                    if ( connectivity != RelayManager.Connectivity.FROM_IP_DDNS &&
                            connectivity != RelayManager.Connectivity.NOT_CONNECTED ) {
                        Intent intent = new Intent(mContext, ConnectionService.class);
                        intent.setAction("action_quick_connect");
                        mContext.startService(intent);
                    }
                    response = Response.ERROR_BLOCK;
                }
            }
        }
        return response;
    }

    /**
     * First removes every queued edit, tag edit, move, save and attachment-create for this note,
     * so they are not pushed on top of the conflicting server copy. It then recreates the note
     * from local data through resolveConflict. The caller deletes the current row afterwards.
     */
    private void resolveSetConflict(Response resp, RequestEnum pAction, String noteId, String data)
            throws IOException {
        mContext.getContentResolver().delete(SyncProvider.CONTENT_URI_SYNCS,
                "source = ? and (" +
                        "action = ? or " +
                        "action = ? or " +
                        "action = ? or " +
                        "action = ? or " +
                        "action = ?" +
                        ")",
                new String[]{ noteId,
                        RequestEnum.NOTE_EDIT.toString(),
                        RequestEnum.NOTE_EDIT_TAG.toString(),
                        RequestEnum.NOTE_MOVE.toString(),
                        RequestEnum.NOTE_SAVE.toString(),
                        RequestEnum.ATTACHMENT_CREATE.toString() });

        // The note password from the failed change is reused so the recreated note keeps the same
        // protection.
        SetNoteAction.Data dataVo = mGson.fromJson(data, SetNoteAction.Data.class);
        String password = dataVo.getPassword();
        resolveConflict(resp, pAction, noteId, password);
    }

    /**
     * Purges the same pending note edits, keyed by the copy's source id. It then recreates the
     * copy's destination note with the new password stored in the copy data.
     */
    private void resolveCopyConflict(Response resp, RequestEnum pAction, String noteId, String data)
            throws IOException {
        mContext.getContentResolver().delete(SyncProvider.CONTENT_URI_SYNCS,
                "source = ? and (" +
                        "action = ? or " +
                        "action = ? or " +
                        "action = ? or " +
                        "action = ? or " +
                        "action = ?" +
                        ")",
                new String[]{ noteId,
                        RequestEnum.NOTE_EDIT.toString(),
                        RequestEnum.NOTE_EDIT_TAG.toString(),
                        RequestEnum.NOTE_MOVE.toString(),
                        RequestEnum.NOTE_SAVE.toString(),
                        RequestEnum.ATTACHMENT_CREATE.toString() });

        CopyNoteAction.Data dataVo = mGson.fromJson(data, CopyNoteAction.Data.class);
        String destNoteId = dataVo.getDestNoteId();
        String password = dataVo.getNewPassword();
        resolveConflict(resp, pAction, destNoteId, password);
    }

    /**
     * Reads the new password from the data as CopyNoteAction.Data. It then saves the local note
     * under a conflict title into the default notebook with a NOTE_SAVE carrying only title,
     * parent and password. Unlike the other resolvers, it does not purge queued rows.
     */
    private void resolveMoveConflict(Response resp, RequestEnum pAction, String noteId, String data)
            throws IOException {
        CopyNoteAction.Data dataVo = mGson.fromJson(data, CopyNoteAction.Data.class);
        String password = dataVo.getNewPassword();

        Cursor cursor = mContext.getContentResolver().query(
                NoteProvider.CONTENT_URI_NOTES, null, "object_id = ?", new String[]{noteId}, null );
        if ( cursor != null) {
            if (cursor.moveToFirst()) {
                String title = cursor.getString(cursor.getColumnIndex("title"));
                // Example: a local title "Plan" on a device whose Build.MODEL is "ModelX" becomes
                // "Plan - ModelX - " followed by the localized conflict string.
                title = title + " - " + Build.MODEL + " - " + mContext.getString(R.string.conflict);
                String parentId = NetUtils.getDefaultNotebookId(mContext);

                SetNoteAction.Data sData = new SetNoteAction.Data();
                sData.setTitle(title);
                sData.setParentId(parentId);
                sData.setPassword(password);

                // CONTINUE retries at once, each error response waits a minute before retrying,
                // and any other response ends the loop. handleResult gets the original action, so
                // an operation error here maps to ERROR_MOVE and keeps waiting.
                while (true) {
                    com.zalvono.dsnote.loaders.Result<?> result = handlePushAction(RequestEnum.NOTE_SAVE, noteId, mGson.toJson(sData));
                    Response response = handleResult(pAction, result);
                    if ( response == Response.CONTINUE ) continue;

                    if ( response == Response.ERROR_BLOCK ||
                            response == Response.ERROR_COPY_NO_DEST_NOTEBOOK ||
                            response == Response.ERROR_COPY_NO_SOURCE ||
                            response == Response.ERROR_MOVE ||
                            response == Response.ERROR_SET_CONFLICT )
                    try {
                        Thread.sleep(60000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    else
                        break;
                }
            }
            cursor.close();
        }

    }

    /**
     * Recreates a note on the server from its local row. Set conflicts and missing-destination
     * copies get the conflict suffix and move to the default notebook; other cases keep title and
     * parent. A minimal NOTE_CREATE runs first. Only after that stops failing does a full
     * NOTE_SAVE carry body, location, tags and attachments. Both steps loop: CONTINUE retries,
     * error responses wait a minute, and anything else moves on.
     */
    private void resolveConflict(Response resp, RequestEnum pAction, String noteId, String password)
            throws IOException {
        Cursor cursor = mContext.getContentResolver().query(
                NoteProvider.CONTENT_URI_NOTES, null, "object_id = ?", new String[] { noteId }, null );
        if ( cursor != null) {
            if ( cursor.moveToFirst() ) {
                Log.i(TAG, "handle conflict create note!");
                String title = cursor.getString(cursor.getColumnIndex("title"));
                String parentId = cursor.getString(cursor.getColumnIndex("parent_id"));
                if (resp == Response.ERROR_SET_CONFLICT || resp == Response.ERROR_COPY_NO_DEST_NOTEBOOK) {
                    title = title + " - " + Build.MODEL + " - " + mContext.getString(R.string.conflict);
                    parentId = NetUtils.getDefaultNotebookId(mContext);
                }
                int encrypt = cursor.getInt( cursor.getColumnIndex("encrypt") );
                // Seconds since the epoch; the same value goes into both the create and the save
                // payload.
                long ctime = System.currentTimeMillis() / 1000;

                CreateNoteAction.Data cData = new CreateNoteAction.Data(
                        title, ctime,
                        parentId, (encrypt == 1), password);

                while(true) {
                    // Errors are interpreted with the original action. For example, a NOTE_EDIT
                    // operation error maps to ERROR_SET_CONFLICT, which is in the wait list below,
                    // so the loop sleeps rather than recursing into another conflict.
                    com.zalvono.dsnote.loaders.Result<?> result = handlePushAction(RequestEnum.NOTE_CREATE, noteId, mGson.toJson(cData));
                    Response response = handleResult(pAction, result);
                    if ( response == Response.CONTINUE ) continue;

                    if ( response == Response.ERROR_BLOCK ||
                            response == Response.ERROR_COPY_NO_DEST_NOTEBOOK ||
                            response == Response.ERROR_COPY_NO_SOURCE ||
                            response == Response.ERROR_MOVE ||
                            response == Response.ERROR_SET_CONFLICT )
                        try {
                            Thread.sleep(60000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    else {
                        // The local row takes the possibly suffixed title, so it matches the copy
                        // now on the server.
                        ContentValues cv = new ContentValues();
                        cv.put("title", title);
                        mContext.getContentResolver().update(NoteProvider.CONTENT_URI_NOTES, cv, "object_id = ?", new String[] { noteId });

                        Log.i(TAG, "handle conflict set note!");
                        SetNoteAction.Data sData = new SetNoteAction.Data();
                        String brief = cursor.getString(cursor.getColumnIndex("desc"));
                        sData.setBrief(brief);
                        // The body is read by note id from local storage rather than from the
                        // queue data.
                        String content = NoteUtils.getContent(noteId);
                        sData.setContent(content);
                        sData.setCtime(ctime);
                        sData.setEncrypt(encrypt == 1);
                        double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
                        sData.setLatitude(latitude);
                        double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
                        sData.setLongitude(longitude);
                        String location = cursor.getString(cursor.getColumnIndex("location"));
                        sData.setLocation(location);
                        sData.setParentId(parentId);
                        String sourceURL = cursor.getString(cursor.getColumnIndex("source_url"));
                        sData.setSourceURL(sourceURL);
                        // The tags column holds a JSON array of strings, parsed here into a list.
                        Type listType = new TypeToken<ArrayList<String>>() {}.getType();
                        List<String> tags = mGson.fromJson(cursor.getString(cursor.getColumnIndex("tags")), listType);
                        sData.setTags(tags);
                        sData.setTitle(title);
                        sData.setPassword(password);

                        List<FileInfo> fileInfos = new ArrayList<FileInfo>();
                        // Each local file of the note becomes a FileInfo with action "create", so
                        // the attachments are uploaded again into the recreated note. A file with
                        // an empty or null ref is sent as "binary"; a file with any ref is sent as
                        // "image".
                        Cursor c2 = mContext.getContentResolver().query(NoteProvider.CONTENT_URI_FILES, null, "parent_id = ?", new String[] { noteId }, null);
                        if ( c2 != null ) {
                            while( c2.moveToNext() ) {
                                String fileId = c2.getString(c2.getColumnIndex("file_id"));
                                String filename = c2.getString(c2.getColumnIndex("filename"));
                                String ref = c2.getString(c2.getColumnIndex("ref"));
                                String s = (TextUtils.isEmpty(ref)) ? "binary" : "image";
                                String filePath = NoteUtils.getFilePath(noteId, fileId, filename);

                                FileInfo fileInfo = new FileInfo();
                                fileInfo.action = "create";
                                fileInfo.fileId = fileId;
                                fileInfo.filename = filename;
                                fileInfo.format = s;
                                fileInfo.filePath = filePath;
                                fileInfo.ref = ref;
                                fileInfos.add(fileInfo);
                            }
                            c2.close();
                        }
                        // File infos are attached only when the note has at least one file.
                        if ( fileInfos.size() > 0 ) {
                            sData.setFileInfos(fileInfos);
                        }

                        while (true) {
                            com.zalvono.dsnote.loaders.Result<?> r = handlePushAction(RequestEnum.NOTE_SAVE, noteId, mGson.toJson(sData));
                            Response rsp = handleResult(pAction, r);
                            if ( rsp == Response.CONTINUE ) continue;

                            if ( rsp == Response.ERROR_BLOCK ||
                                    rsp == Response.ERROR_COPY_NO_DEST_NOTEBOOK ||
                                    rsp == Response.ERROR_COPY_NO_SOURCE ||
                                    rsp == Response.ERROR_MOVE ||
                                    rsp == Response.ERROR_SET_CONFLICT )
                                try {
                                    Thread.sleep(60000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            else {
                                break;
                            }
                        }
                        // Leaves the create loop once the full save has finished.
                        break;
                    }
                }
            }
            // Closed after both push loops, since the save step still reads columns from this
            // cursor.
            cursor.close();
        }
    }

    /**
     * Requests the server's encryption parameters (GET_INFO, version 1) used by doLogin. An empty
     * reply throws IOException; a reply carrying an error code throws the exception built from
     * that code. It therefore returns only replies without an error field.
     */
    private EncryptVo fetchEncryptInfo() throws IOException {
        ApiEncrypt request = new ApiEncrypt(mContext);
        request.setApiName("SYNO.API.Encryption")
                .setApiMethod(ApiEncrypt.Method.GET_INFO)
                .setApiVersion(1);
        EncryptVo encryptVo = request.call(EncryptVo.class);
        if (encryptVo == null)
            throw new IOException("empty value object");

        BasicVo.ErrorCodeVo errorCodeVo = encryptVo.getError();

        if (errorCodeVo != null)
            throw ApiRequest.ErrorCode.fromErrorCode(errorCodeVo.getCode());

        return encryptVo;
    }

    /**
     * Builds a login request. The account and passwd pairs are encrypted by CgiEncryption, set up
     * from the server's public key, cipher key, cipher token and clock offset. Session and
     * client_time are added in plain form afterwards. It returns null when the encryption info or
     * its data is missing, and throws on an empty or error reply.
     */
    private LoginVo doLogin(EncryptVo encryptVo, String account, String passwd) throws IOException {
        if ( encryptVo == null ) return null;

        EncryptVo.CipherDataVo cipherDataVo = encryptVo.getData();
        if ( cipherDataVo == null ) return null;

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair(SZ_ACCOUNT, account));
        params.add(new BasicNameValuePair(SZ_PASSWD, passwd));

        CgiEncryption encrypt = new CgiEncryption();
        encrypt.setPublicKeyFromB64PKCS(cipherDataVo.getPublicKey());
        encrypt.setCipherText(cipherDataVo.getCipherKey());
        encrypt.setCipherToken(cipherDataVo.getCipherToken());
        // The clock offset is server time minus device time, in seconds. Example: server 5000 and
        // device 4940 give a bias of 60.
        int timeBias = cipherDataVo.getServerTime() - (int)(System.currentTimeMillis() / 1000);
        encrypt.setTimeBias(timeBias);
        params = encrypt.encryptFromParamList(params);
        params.add(new BasicNameValuePair(SZ_SESSION, SZ_NOTE_STATION));
        // The client time is sent as whole seconds since the epoch, in decimal text.
        Long tsLong = System.currentTimeMillis()/1000;
        String ts = tsLong.toString();
        params.add(new BasicNameValuePair(SZ_CLIENT_TIME, ts));

        ApiAuth request = new ApiAuth(mContext);
        request.setApiName("SYNO.API.Auth")
                .setApiMethod(ApiAuth.Method.LOGIN)
                .setApiVersion(1)
                .addParams(params);

        LoginVo loginVo = request.call(LoginVo.class);
        if (loginVo == null)
            throw new IOException("empty value object");

        BasicVo.ErrorCodeVo errorCodeVo = loginVo.getError();

        if (errorCodeVo != null)
            throw ApiRequest.ErrorCode.fromErrorCode(errorCodeVo.getCode());

        return loginVo;
    }
}
