/*
 * Deletes a notebook on the server by its remote object id, which the factory passes straight in
 * as the key with no local lookup. The response is checked with assertErrorCodeVo, so a null
 * response or a server error becomes an IOException.
 */
package com.zalvono.dsnote.callables.operations;

import android.content.Context;

import com.zalvono.dsnote.net.ApiNSNotebook;
import com.zalvono.dsnote.vos.api.BasicVo;

import java.io.IOException;

public class DeleteNotebookOperation extends Operation {
    private static final String SZ_OBJECT_ID = "object_id";

    private final Context mContext;
    private final String  mRemoteObjId;

    public DeleteNotebookOperation(Context context, String remoteObjId) {
        mContext = context;
        mRemoteObjId = remoteObjId;
    }

    @Override
    public BasicVo perform() throws IOException {
        return deleteNotebook();
    }

    private BasicVo deleteNotebook() throws IOException {
        ApiNSNotebook request = new ApiNSNotebook(mContext);
        request.setApiName("SYNO.NoteStation.Notebook")
                .setApiMethod(ApiNSNotebook.Method.DELETE)
                .setApiVersion(1);
        // The id goes out as a JSON string, so abc is sent as "abc".
        request.putParam(SZ_OBJECT_ID, sGson.toJson(mRemoteObjId));

        BasicVo vo = request.call(BasicVo.class);
        assertErrorCodeVo(vo);

        return vo;
    }
}
