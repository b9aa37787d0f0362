/*
 * Pushes a notebook's new title and stack to the server and stores the server's returned version
 * and times locally. The constructor parses the queued JSON payload into Data. perform maps the
 * local notebook id to its remote id, and setNotebook builds and sends the request. parseNotebook
 * then writes version, ctime and mtime into the local notebooks row that has that remote id.
 * Failures come back as a Result carrying the IOException.
 */
package com.zalvono.dsnote.tasks.pushactions;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.zalvono.dsnote.exceptions.ErrorCodeException;
import com.zalvono.dsnote.loaders.Result;
import com.zalvono.dsnote.net.ApiNSNotebook;
import com.zalvono.dsnote.net.ApiRequest;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.utils.Utils;
import com.zalvono.dsnote.vos.api.BasicVo;
import com.zalvono.dsnote.vos.api.NotebookSetVo;

import java.io.IOException;

public class SetNotebookAction {
    private static final String TAG = SetNotebookAction.class.getSimpleName();
    private static final String SZ_OBJECT_ID = "object_id";
    private static final String SZ_TITLE = "title";
    private static final String SZ_STACK = "stack";
    private Context mContext;
    private String mNotebookId;
    /**
     * Title and stack to send, parsed once in the constructor and read in perform.
     */
    private Data mData;

    public SetNotebookAction(Context context, String notebookId, String data) {
        mContext = context;
        mNotebookId = notebookId;

        Gson gson = new Gson();
        mData = gson.fromJson(data, Data.class);
    }

    public Result<NotebookSetVo> perform() {
        NotebookSetVo notebookSetVo = null;
        Result<NotebookSetVo> result;
        String remoteNotebookId = Utils.getRemoteNotebookId(mContext, mNotebookId);
        String newTitle = mData.getTitle();
        String stack = mData.getStack();
        // With no remote id nothing is sent, and the action reports success with an empty
        // NotebookSetVo.
        if (remoteNotebookId == null) {
            result = new Result<NotebookSetVo>(new NotebookSetVo());
        } else {
            try {
                notebookSetVo = setNotebook(remoteNotebookId, newTitle, stack);
                // The local row is updated only after setNotebook returns without throwing, so a
                // failed call leaves the stored version as it was.
                parseNotebook(remoteNotebookId, notebookSetVo);
                result = new Result<NotebookSetVo>(notebookSetVo);
            } catch (IOException ioe) {
                Log.e(TAG, "SetNotebookAction: ", ioe);
                result = new Result<NotebookSetVo>(ioe);
            }
        }

        return result;
    }

    private NotebookSetVo setNotebook(String remoteNotebookId, String newTitle, String stack)
        throws IOException {
        NotebookSetVo notebookSetVo = null;
        ApiNSNotebook request = new ApiNSNotebook(mContext);

        request.setApiName("SYNO.NoteStation.Notebook")
               .setApiMethod(ApiNSNotebook.Method.SET);
        // Version 2 is requested only when NetUtils.supportApi reports that the server supports
        // it; otherwise the call uses version 1.
        if (NetUtils.supportApi(mContext, "SYNO.NoteStation.Notebook", 2)) {
            request.setApiVersion(2);
        }
        else {
            request.setApiVersion(1);
        }

        Gson gson = new Gson();
        request.putParam(SZ_OBJECT_ID, gson.toJson(remoteNotebookId));

        // An empty or null title leaves the title parameter out, but the stack is always sent. If
        // the payload has no stack key, the no-argument Data default applies and the empty string
        // goes out as "" in JSON.
        if (!TextUtils.isEmpty(newTitle)) {
            request.putParam(SZ_TITLE, gson.toJson(newTitle));
        }

        request.putParam(SZ_STACK, gson.toJson(stack));
        notebookSetVo = request.call(NotebookSetVo.class);

        if (notebookSetVo == null) {
            // A null response is reported as an unknown web API error code rather than as a plain
            // IOException.
            throw new ErrorCodeException(ApiRequest.ErrorCode.WEBAPI_ERR_UNKNOWN);
        }

        BasicVo.ErrorCodeVo errorCodeVo = notebookSetVo.getError();
        if (errorCodeVo != null) {
            int err = errorCodeVo.getCode();
            Log.e(TAG, "setNotebook: " + err);
            throw ApiRequest.ErrorCode.fromErrorCode(err);
        }

        return notebookSetVo;
    }

    private void parseNotebook(String remoteNotebookId, NotebookSetVo notebookSetVo) {
        if (notebookSetVo != null) {
            NotebookSetVo.NotebookSetDataVo data = notebookSetVo.getData();
            if (data != null) {
                ContentValues values = new ContentValues();
                // Copies only the version and the two timestamps; title and stack are not written
                // back here.
                values.put("version", data.getVer());
                values.put("ctime", Long.valueOf(data.getCtime()));
                values.put("mtime", Long.valueOf(data.getMtime()));

                // Matches rows on remote_object_id, the id the request was sent with; if no row
                // matches, the table is left as it was.
                mContext.getContentResolver().update(
                                          NoteProvider.CONTENT_URI_NOTEBOOKS,
                                          values,
                                          "remote_object_id = ? ",
                                          new String[] {remoteNotebookId});
            }
        }
    }

    /**
     * Gson target for the queued payload. The no-argument constructor sets both fields to empty
     * strings, so keys missing from the JSON stay empty instead of null.
     */
    public static class Data {
        private String title;
        private String stack;

        public String getTitle() {
            return title;
        }

        public String getStack() {
            return stack;
        }

        public void setStack(String stack) {
            this.stack = stack;
        }

        public Data(String title) {
            this.title = title;
            this.stack = "";
        }

        public Data() {
            this.title = "";
            this.stack = "";
        }
    }
}
