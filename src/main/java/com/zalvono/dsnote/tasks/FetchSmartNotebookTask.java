/*
 * Fetches one smart notebook's details from the server and saves its access-control list in the
 * local smart notebook table. doNetworkAction maps the local notebook id to the remote smart id,
 * then fetchNotebook sends the GET request. Error codes are turned into thrown exceptions, and the
 * ACL is written as JSON to the row whose object_id is the local id. The full reply is returned to
 * the caller.
 */
package com.zalvono.dsnote.tasks;

import android.content.ContentValues;
import android.content.Context;

import com.google.gson.Gson;
import com.zalvono.dsnote.net.ApiNSNotebook;
import com.zalvono.dsnote.net.ApiNSSmart;
import com.zalvono.dsnote.net.ApiRequest;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.utils.Utils;
import com.zalvono.dsnote.vos.api.AclVo;
import com.zalvono.dsnote.vos.api.BasicVo;
import com.zalvono.dsnote.vos.api.SmartVo;
import com.zalvono.lib.net.NetworkTask;

import java.io.IOException;

public class FetchSmartNotebookTask extends NetworkTask<Void, Void, SmartVo> {
    private final Context mContext;

    private String mNotebookId;

    private static final String SZ_OBJECT_ID = "object_id";

    public FetchSmartNotebookTask(Context context) {
        mContext = context;
    }

    public FetchSmartNotebookTask setNotebookId(String value) {
        mNotebookId = value;
        return this;
    }

    @Override
    protected SmartVo doNetworkAction() throws IOException {
        String id = Utils.getRemoteSmartId(mContext, mNotebookId);
        return fetchNotebook(id);
    }

    private SmartVo fetchNotebook(String smartId) throws IOException {
        ApiNSNotebook api = new ApiNSNotebook(mContext);
        api.setApiName("SYNO.NoteStation.Smart")
                .setApiMethod(ApiNSSmart.Method.GET)
                .setApiVersion(1);

        Gson gson = new Gson();
        // The id is sent as a JSON string literal, so it arrives quoted.
        api.putParam(SZ_OBJECT_ID, gson.toJson(smartId));

        SmartVo vo = api.call(SmartVo.class);
        if (vo == null) {
            throw new IOException("empty value object");
        }

        BasicVo.ErrorCodeVo errorVo = vo.getError();
        if (errorVo != null) {
            // The server's error code becomes a thrown exception, so a failed call never reaches
            // the local update below.
            throw ApiRequest.ErrorCode.fromErrorCode(errorVo.getCode());
        }

        SmartVo.SmartDataVo smartDataVo = vo.getData();
        if (smartDataVo == null) {
            throw new IOException("empty value object");
        }

        // update acl
        AclVo aclVo = smartDataVo.getAcl();
        ContentValues notebookValue = new ContentValues();
        // A missing ACL is stored as the JSON text null rather than being left unchanged.
        notebookValue.put("acl", gson.toJson(aclVo));
        mContext.getContentResolver().update(NoteProvider.CONTENT_URI_SMART_NOTEBOOKS,
                notebookValue, "object_id = ? ", new String[]{mNotebookId});

        return vo;
    }
}
