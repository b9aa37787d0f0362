/*
 * Fetches one notebook from the server and copies its ACL into the local notebooks table. The
 * local id from setNotebookId is mapped to the remote id for the request, and the local id is used
 * again to select the row to update.
 */
package com.zalvono.dsnote.tasks;

import android.content.ContentValues;
import android.content.Context;

import com.google.gson.Gson;
import com.zalvono.dsnote.net.ApiNSNotebook;
import com.zalvono.dsnote.net.ApiRequest;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.utils.Utils;
import com.zalvono.dsnote.vos.api.AclVo;
import com.zalvono.dsnote.vos.api.BasicVo;
import com.zalvono.dsnote.vos.api.NotebookVo;
import com.zalvono.lib.net.NetworkTask;

import java.io.IOException;

public class FetchNotebookTask extends NetworkTask<Void, Void, NotebookVo> {
    private static final String SZ_OBJECT_ID = "object_id";

    private final Context mContext;
    private String mNotebookId;

    public FetchNotebookTask(Context context) {
        mContext = context;
    }

    public FetchNotebookTask setNotebookId(String notebookId) {
        mNotebookId = notebookId;
        return this;
    }

    @Override
    protected NotebookVo doNetworkAction() throws IOException {
        String id = Utils.getRemoteNotebookId(mContext, mNotebookId);
        return fetchNotebook(id);
    }

    private NotebookVo fetchNotebook(String notebookId) throws IOException {
        ApiNSNotebook api = new ApiNSNotebook(mContext);
        api.setApiName("SYNO.NoteStation.Notebook")
                .setApiMethod(ApiNSNotebook.Method.GET)
                .setApiVersion(1);

        Gson gson = new Gson();
        // The id is sent as Gson JSON text, that is, as a quoted string.
        api.putParam(SZ_OBJECT_ID, gson.toJson(notebookId));

        NotebookVo res = api.call(NotebookVo.class);
        if (res == null) {
            throw new IOException("empty value object");
        }

        // check error code
        BasicVo.ErrorCodeVo error = res.getError();
        if (error != null) {
            throw ApiRequest.ErrorCode.fromErrorCode(error.getCode());
        }

        // check data
        NotebookVo.NotebookDataVo data = res.getData();
        // A missing response and missing data raise the same message, so the message alone does
        // not tell them apart.
        if (data == null) {
            throw new IOException("empty value object");
        }

        AclVo acl = data.getAcl();

        ContentValues contentValues = new ContentValues();
        // The ACL is stored as Gson JSON, so a null ACL is stored as the text null; the update
        // matches rows whose object_id equals the local id.
        contentValues.put("acl", gson.toJson(acl));
        mContext.getContentResolver().update(NoteProvider.CONTENT_URI_NOTEBOOKS,
                contentValues,
                "object_id = ?",
                new String[] { mNotebookId });

        return res;
    }
}
