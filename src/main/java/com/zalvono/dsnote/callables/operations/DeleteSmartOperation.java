/*
 * Deletes a smart notebook on the server using the remote id that the factory passes directly as
 * the key. A null response or a server error is turned into an IOException by assertErrorCodeVo.
 */
package com.zalvono.dsnote.callables.operations;

import android.content.Context;

import com.zalvono.dsnote.net.ApiNSSmart;
import com.zalvono.dsnote.vos.api.BasicVo;

import java.io.IOException;

public class DeleteSmartOperation extends Operation {
    private static final String SZ_OBJECT_ID = "object_id";

    private final Context mContext;
    private final String  mRemoteSmartId;

    public DeleteSmartOperation(Context context, String remoteSmartId) {
        mContext = context;
        mRemoteSmartId = remoteSmartId;
    }

    @Override
    public BasicVo perform() throws IOException {
        return deleteSmart();
    }

    private BasicVo deleteSmart() throws IOException {
        ApiNSSmart request = new ApiNSSmart(mContext);
        request.setApiName("SYNO.NoteStation.Smart")
                .setApiMethod(ApiNSSmart.Method.DELETE)
                .setApiVersion(1);

        // The remote id is sent as a JSON string, for example abc as "abc".
        request.putParam(SZ_OBJECT_ID, sGson.toJson(mRemoteSmartId));

        BasicVo vo = request.call(BasicVo.class);
        assertErrorCodeVo(vo);

        return vo;
    }
}
