/*
 * Creates a notebook on the server for a locally created notebook and records the server's id,
 * version and ctime on the local notebook row. perform reads title and ctime from the JSON data,
 * sends them through createNotebook, then passes the reply to parseResponse. Any IOException from
 * either step becomes an error Result instead of being thrown.
 */
package com.zalvono.dsnote.tasks.pushactions;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.zalvono.dsnote.loaders.Result;
import com.zalvono.dsnote.net.ApiNSNotebook;
import com.zalvono.dsnote.net.ApiRequest;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.vos.api.BasicVo;
import com.zalvono.dsnote.vos.api.NotebookSetVo;

import java.io.IOException;

public class CreateNotebookAction {
    private static final String TAG = CreateNotebookAction.class.getSimpleName();
    private static final String SZ_TITLE = "title";
    private static final String SZ_CTIME = "ctime";

    private Context mContext;
    private String mNotebookId;
    /**
     * Built by Gson from the constructor's JSON; its keys must match the field names title and
     * ctime.
     */
    private Data mData;

    public static class Data {
        private String title;
        private long ctime;

        public String getTitle() {
            return title;
        }

        public long getCtime() {
            return ctime;
        }

        public Data(String title, long ctime) {
            this.title = title;
            this.ctime = ctime;
        }
    }

    public CreateNotebookAction(Context context, String notebookId, String data) {
        mContext = context;
        mNotebookId = notebookId;
        Gson gson = new Gson();
        mData = gson.fromJson(data, Data.class);
    }

    /**
     * Unlike note creation, there is no remote-id lookup here, so the request is always sent.
     */
    public Result<NotebookSetVo> perform() {
        NotebookSetVo setVo;

        final String title = mData.getTitle();
        final long ctime = mData.getCtime();

        try {
            setVo = createNotebook(title, ctime);
            parseResponse(mNotebookId, setVo);
        } catch (IOException ioe) {
            // Returned without logging here; createNotebook already logs any server error code
            // before throwing.
            return new Result<>(ioe);
        }

        return new Result<>(setVo);
    }

    /**
     * Sends title and ctime as JSON values and returns the reply. It throws on an empty reply or
     * on a server error code.
     */
    private NotebookSetVo createNotebook(String title, long ctime) throws IOException {
        ApiNSNotebook request = new ApiNSNotebook(mContext);
        request.setApiName("SYNO.NoteStation.Notebook")
                .setApiMethod(ApiNSNotebook.Method.CREATE)
                .setApiVersion(1);

        Gson gson = new Gson();

        request.putParam(SZ_TITLE, gson.toJson(title));
        request.putParam(SZ_CTIME, gson.toJson(ctime));

        NotebookSetVo setVo = request.call(NotebookSetVo.class);
        if (setVo == null) {
            throw new IOException("empty value object");
        }

        BasicVo.ErrorCodeVo errorCodeVo = setVo.getError();
        if (errorCodeVo != null) {
            int err = errorCodeVo.getCode();
            Log.e(TAG, "createNotebook: " + err);

            throw ApiRequest.ErrorCode.fromErrorCode(err);
        } else {
            return setVo;
        }
    }

    /**
     * Updates the notebooks row whose object_id is notebookId with the server's object id, version
     * and ctime; no mtime is stored. It returns the server object id, or an empty string when the
     * response or its data is missing, and in that case it writes nothing.
     */
    private String parseResponse(String notebookId, NotebookSetVo setVo) throws IOException {
        if (setVo == null) {
            return "";
        } else {
            NotebookSetVo.NotebookSetDataVo dataVo = setVo.getData();
            if (dataVo == null) {
                return "";
            } else {
                ContentValues cv = new ContentValues();
                cv.put("remote_object_id", dataVo.getObjectId());
                cv.put("version", dataVo.getVer());
                cv.put("ctime", dataVo.getCtime());
                mContext.getContentResolver().update(NoteProvider.CONTENT_URI_NOTEBOOKS, cv,
                        "object_id = ? ", new String[]{notebookId});

                return dataVo.getObjectId();
            }
        }
    }

}
